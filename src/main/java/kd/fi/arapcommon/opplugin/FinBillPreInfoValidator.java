/*
 * Checks the prepayment info rows (preentry) on financial receivable or payable bills during the
 * submit and audit operations. On submit, each non-history bill is checked for a zero total with
 * linked rows, for the sign of each linked amount against the bill total, and for a settle-amount
 * sum within the total minus the premium amount. Bills are then grouped by org, and the org's
 * submit-settle parameter decides when the unsettled balance of each linked prepayment bill is
 * checked. For orgs with the parameter true, that check runs on submit; for all other orgs it runs
 * on audit. History bills are collected into a shared list that the unsettled-balance check skips.
 */
package kd.fi.arapcommon.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.ArApRecOrPayBillHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * @description 预收/付信息校验：
 * 1. 提交时，财务应收/付单金额为0时不允许关联预收/付款单；预收/付信息行关联的预收/付款单金额及本次结算金额须与整单金额方向相同；
 * 本次结算金额汇总值需≤可结算金额（应收/付金额-质保金金额）。
 * 2. 结算参数“提交结算”开启时在提交时，否则在审核时，校验预收/付款单未结算金额是否足够。
 */
public class FinBillPreInfoValidator extends AbstractValidator {

    /**
     * True selects receivable fields and parameter keys; false, the default, selects payable ones.
     */
    private boolean isAr;

    public FinBillPreInfoValidator() {
    }

    public FinBillPreInfoValidator(boolean isAr) {
        this.isAr = isAr;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The localized character is substituted into every message so one template serves both
        // receivables and payables.
        String sign = isAr ? ResManager.loadKDString("收", "FinBillPreInfoValidator_0", "fi-arapcommon", new Object[0]) : ResManager
                .loadKDString("付", "FinBillPreInfoValidator_1", "fi-arapcommon", new Object[0]);

        String operateKey = getOperateKey();
        // Filled on submit and on audit, so history bills are exempt from the unsettled-amount
        // check at either step.
        List<DynamicObject> historyBills = new ArrayList<>(10);
        if ("submit".equals(operateKey)) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();
                boolean isHistory = ArApRecOrPayBillHelper.isHistoryPreEntryBill(bill);
                if (isHistory) {
                    historyBills.add(bill);
                } else {
                    // 提交时检查
                    DynamicObjectCollection entry = bill.getDynamicObjectCollection("preentry");
                    BigDecimal priceTaxTotal = bill.getBigDecimal(isAr ? "recamount" : "pricetaxtotal");
                    // A zero total with any linked row stops this bill's remaining submit checks
                    // through continue.
                    if (priceTaxTotal.compareTo(BigDecimal.ZERO) == 0 && !ObjectUtils.isEmpty(entry)) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("财务应%1$s单应%1$s金额为0，不允许关联预%1$s款单。", "FinBillPreInfoValidator_2", "fi-arapcommon", new Object[0]), sign));
                        continue;
                    }
                    for (DynamicObject row : entry) {
                        long preBillId = row.getLong("y_billid");
                        BigDecimal amount = row.getBigDecimal("y_amount");
                        // 未关联预收/付款单的行不校验
                        if (preBillId != 0L && priceTaxTotal.multiply(amount).compareTo(BigDecimal.ZERO) < 0) {
                            // Example: total 100 with row amount -20 gives -2000, which is below
                            // zero, so the row is reported.
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("预%1$s信息第%2$s行关联的预%1$s款单应%1$s金额与财务应%1$s单整单应%1$s金额方向不同，请修改。", "FinBillPreInfoValidator_3", "fi-arapcommon", new Object[0]), sign, row.getInt("seq")));
                        }
                        BigDecimal settleAmt = row.getBigDecimal("y_settleamt");
                        if (preBillId != 0L && priceTaxTotal.multiply(settleAmt).compareTo(BigDecimal.ZERO) < 0) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("预%1$s信息第%2$s行的本次结算金额与财务应%1$s单整单应%1$s金额方向不同，请修改。", "FinBillPreInfoValidator_4", "fi-arapcommon", new Object[0]), sign, row.getInt("seq")));
                        }
                    }
                    BigDecimal premiumAmt = bill.getBigDecimal("premiumamt");
                    // Settleable amount is the total minus the premium amount. Example: total 1000
                    // and premium 100 give 900, and settle amounts 500 and 450 sum to 950, which
                    // exceeds 900, so an error is added. The sum includes rows without a linked
                    // bill, and absolute values are compared, so negative bills work the same way.
                    priceTaxTotal = priceTaxTotal.subtract(premiumAmt);
                    BigDecimal settleAmtSum = BigDecimal.ZERO;
                    for (DynamicObject row : entry) {
                        settleAmtSum = settleAmtSum.add(row.getBigDecimal("y_settleamt"));
                    }
                    if (priceTaxTotal.abs().compareTo(settleAmtSum.abs()) < 0) {
                        String message = ResManager.loadKDString("预付信息的本次结算金额汇总值不能超过可结算金额（应付金额减去质保金金额），请修改。", "FinBillPreInfoValidator_5", "fi-arapcommon", new Object[0]);
                        if (isAr) {
                            message = ResManager.loadKDString("预收信息的本次结算金额汇总值不能超过可结算金额（应收金额减去质保金金额），请修改。", "FinBillPreInfoValidator_6", "fi-arapcommon", new Object[0]);
                        }
                        addErrorMessage(dataEntity, message);
                    }
                }
            }
        }
        // Groups the batch by org id, so the parameter lookup below is made once for all orgs.
        Map<Long, List<ExtendedDataEntity>> map = new HashMap<>(4);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            long orgId = bill.getLong("org.id");
            List<ExtendedDataEntity> entities = map.get(orgId);
            if (entities == null) {
                entities = new ArrayList<>(10);
            }
            entities.add(dataEntity);
            map.put(orgId, entities);
        }

        List<ExtendedDataEntity> submitSettleDatas = new ArrayList<>(10);
        // 批量获取结算参数是否开启提交结算
        Map<Long, Object> paramMap = SystemParameterHelper.batchGetAppParameter(isAr, new ArrayList<>(map.keySet()), isAr ? "ar_016" : "ap_016");
        for (Map.Entry<Long, Object> entry : paramMap.entrySet()) {
            Long orgId = entry.getKey();
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            if (((Boolean) value).booleanValue()) {
                List<ExtendedDataEntity> entities = map.get(orgId);
                if (entities != null) {
                    submitSettleDatas.addAll(entities);
                }
            }
        }

        // On submit, only bills from orgs with submit-settle on are checked for unsettled amounts.
        if (!ObjectUtils.isEmpty(submitSettleDatas) && "submit".equals(operateKey)) {
            this.validateUnsettleAmt(submitSettleDatas, sign, historyBills);
        }
        // On audit, the submit block did not run, so history bills are gathered here. Bills from
        // submit-settle orgs are removed because their check belongs to submit.
        if ("audit".equals(operateKey)) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();
                if (ArApRecOrPayBillHelper.isHistoryPreEntryBill(bill)) {
                    historyBills.add(bill);
                }
            }
            List<ExtendedDataEntity> entities = new ArrayList<>(Arrays.asList(dataEntities));
            if (!ObjectUtils.isEmpty(submitSettleDatas)) {
                entities.removeAll(submitSettleDatas);
            }
            if (!ObjectUtils.isEmpty(entities)) {
                this.validateUnsettleAmt(entities, sign, historyBills);
            }
        }
    }

    /**
     * 校验预收/付款单未结算金额是否足够
     */
    private void validateUnsettleAmt(List<ExtendedDataEntity> entities, String sign, List<DynamicObject> historyBills) {
        // For each linked row, loads the prepayment bill by id and sums e_unsettledamt over its
        // entry rows whose settle org equals this bill's org. Rows with no linked bill are
        // skipped, and a missing prepayment bill is reported by its number.
        for (ExtendedDataEntity entity : entities) {
            DynamicObject bill = entity.getDataEntity();
            if (historyBills.contains(bill)) {
                continue; // 历史预收信息不需要校验预收款单未结算金额是否足够
            }
            Long orgId = bill.getLong("org.id");
            DynamicObjectCollection preEntry = bill.getDynamicObjectCollection("preentry");
            long settleOrgId = 0L;
            for (DynamicObject preRow : preEntry) {
                String preBillType = preRow.getString("y_billtype");
                long preBillId = preRow.getLong("y_billid");
                if (0L == preBillId) {
                    continue;
                }
                BigDecimal settleAmt = preRow.getBigDecimal("y_settleamt");
                BigDecimal unsettleAmt = BigDecimal.ZERO;
                DynamicObject[] preBills = BusinessDataServiceHelper.load(preBillType, String.join(",", getSelectors(preBillType)), new QFilter[]{new QFilter("id", "=", preBillId)});
                if (ObjectUtils.isEmpty(preBills)) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("没有可参与结算的预%1$s款单%2$s，请修改。", "FinBillPreInfoValidator_7", "fi-arapcommon", new Object[0]), sign, preRow.getString("y_billno")));
                } else {
                    DynamicObject preBill = preBills[0];
                    // The header org is the default settle org. For cas_ bill types it is replaced
                    // per row by the row's settle org, and only rows whose payment or receiving
                    // type has the biztype code fixed for that bill type are counted.
                    settleOrgId = preBill.getLong("org.id");
                    for (DynamicObject row : preBill.getDynamicObjectCollection("entry")) {
                        if (preBillType.startsWith("cas_")) {
                            DynamicObject paymentType = row.getDynamicObject("cas_paybill".equals(preBillType) ? "e_paymenttype" : "e_receivingtype");
                            if (ObjectUtils.isEmpty(paymentType) || !("cas_paybill".equals(preBillType) ? "202" : "101").equals(paymentType.getString("biztype"))) {
                                continue;
                            }
                            settleOrgId = row.getLong("cas_paybill".equals(preBillType) ? "settleorg.id" : "e_settleorg.id");
                        }
                        if (orgId.equals(settleOrgId)) {
                            unsettleAmt = unsettleAmt.add(row.getBigDecimal("e_unsettledamt"));
                        }
                    }
                    // Absolute values are compared. Example: settle amount 300 against unsettled
                    // rows of 200 and 50, totalling 250, is reported as insufficient.
                    if (settleAmt.abs().compareTo(unsettleAmt.abs()) > 0) {
                        addErrorMessage(entity, String.format(ResManager.loadKDString("预%1$s信息第%2$s行，预%1$s款单%3$s未结算金额不足，请修改。", "FinBillPreInfoValidator_8", "fi-arapcommon", new Object[0]), sign, preRow.getInt("seq"), preRow.getString("y_billno")));
                    }
                }
            }
        }
    }

    /**
     * Builds the field list passed to the load above. It covers exactly the fields the summing
     * loop reads: the unsettled amount and org for every type, plus row settle org and type for
     * cas_paybill and cas_recbill.
     */
    private List<String> getSelectors(String preBillType) {
        List<String> selectors = new ArrayList<>(4);
        selectors.add("entry.e_unsettledamt");
        selectors.add("org");
        if ("cas_paybill".equals(preBillType)) {
            selectors.add("entry.settleorg");
            selectors.add("entry.e_paymenttype");
        } else if ("cas_recbill".equals(preBillType)) {
            selectors.add("entry.e_settleorg");
            selectors.add("entry.e_receivingtype");
        }
        return selectors;
    }
}
