/*
 * Checks payment apply bills drawn straight from financial AR or AP bills for over-application,
 * but only when at least one of two exec-control switches is enabled. For each source side, it
 * sums the approved amounts of the bills being validated with the amounts of other apply rows
 * already pushed down from the same source rows. It then compares the sums with the source bill's
 * price-tax total, the entry total, or the plan total, depending on the org's settlement mode.
 * Each apply bill that exceeds a limit gets at most one error, and an entry-level hit takes
 * precedence over a bill-level hit.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.helper.BOTPNewHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.util.EmptyUtils;

public class PayApplyExcessValidator extends AbstractExecControlValidator {

    private static final Log logger = LogFactory.getLog(PayApplyExcessValidator.class);

    /**
     * Number of the exec-control record that switches on the bill-level comparison;
     * initValidateLevel looks it up.
     */
    private static final String validateBillBillNo = "SZJK-PRE-0064";
    /**
     * Number of the exec-control record that switches on the row-level comparison.
     */
    private static final String validateEntryBillNo = "SZJK-PRE-0019";
    /**
     * initValidateLevel only ever sets these flags to true, and downTarExcessValidator reads them
     * to decide which sums are compared.
     */
    private boolean isValidateBill = false;
    private boolean isValidateEntry = false;

    /**
     * Declares the apply-bill fields that validate and its helpers read: the source type, the
     * approved amount per entry, the entry sequence for messages, and the link rows that give the
     * source bill and source row ids.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> selector = new HashSet<>(64);
        selector.add("sourcebilltype");
        selector.add("e_approvedseleamt");
        selector.add("entry.seq");
        selector.add("entry_lk");
        selector.add("entry_lk_sbillid");
        selector.add("entry_lk_sid");
        return selector;
    }

    /**
     * Sets the check level, keeps only apply bills whose source type is a financial AR or AP bill,
     * and runs the AP pass and then the AR pass. Each pass filters its own subset again, so a bill
     * is checked by exactly one pass.
     */
    @Override
    public void validate() {

        initValidateLevel();

        logger.info("PayApplyExcessValidator validate isValidateEntry is【 " + isValidateEntry + " 】，isValidateBill【 " + isValidateBill + "】");

        if (!isValidateBill && !isValidateEntry) {
            return;
        }

        List<ExtendedDataEntity> directArApBills = new ArrayList<>(64);

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject applyBill = dataEntity.getDataEntity();
            String sourceBillType = applyBill.getString("sourcebilltype");
            if ("ap_finapbill".equals(sourceBillType) || "ar_finarbill".equals(sourceBillType)) {
                directArApBills.add(dataEntity);
            }
        }

        if (directArApBills.isEmpty()) {
            return;
        }

        downTarExcessValidator(directArApBills, false);
        downTarExcessValidator(directArApBills, true);
    }

    private void initValidateLevel() {
        // 查询配置
        QFilter filter = new QFilter("number", "in", Arrays.asList(validateBillBillNo, validateEntryBillNo));
        Map<Object, DynamicObject> execControlMap = BusinessDataServiceHelper.loadFromCache("arap_execcontrol", "number,enable", new QFilter[]{filter});
        // If no matching record exists, both flags stay as they were, and validate returns early
        // unless they were already set.
        if (ObjectUtils.isEmpty(execControlMap)) {
            return;
        }
        for (Map.Entry<Object, DynamicObject> mapEntry : execControlMap.entrySet()) {
            DynamicObject execControl = mapEntry.getValue();
            // Disabled records are skipped, so a bill-level record that is present but disabled
            // leaves the bill-level check off.
            if (execControl.getBoolean("enable") == false) {
                continue;
            }
            String number = execControl.getString("number");
            if (validateBillBillNo.equals(number)) {
                isValidateBill = true;
                continue;
            }
            if (validateEntryBillNo.equals(number)) {
                isValidateEntry = true;
            }
        }
    }

    /**
     * Runs the check for one side; isAr picks the financial bill entity, the settlement-mode
     * parameter and the error text. The steps are: collect the source ids, load the source totals,
     * pick the source rows by settlement mode, find their pushed-down apply rows, add up the
     * amounts, compare them, and report.
     */
    private void downTarExcessValidator(List<ExtendedDataEntity> directArApBills, boolean isAr) {

        logger.info("PayApplyExcessValidator downTarExcessValidator begin . isAr :" + isAr);

        String entityKey = isAr ? "ar_finarbill" : "ap_finapbill";

        List<ExtendedDataEntity> applyBills = directArApBills.stream()
                .filter(entity -> entityKey.equals(entity.getDataEntity().getString("sourcebilltype")))
                .collect(Collectors.toList());

        if (ObjectUtils.isEmpty(applyBills)) {
            return;
        }

        logger.info("PayApplyExcessValidator downTarExcessValidator applyBills :" + applyBills.size());

        Set<Long> srcBillIds = new HashSet<>(64);
        for (ExtendedDataEntity entity : applyBills) {
            DynamicObject applyBill = entity.getDataEntity();
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
            for (DynamicObject applyRow : entry) {
                DynamicObjectCollection entryLk = applyRow.getDynamicObjectCollection("entry_lk");
                if (EmptyUtils.isEmpty(entryLk)) {
                    continue;
                }
                // Only the first link row of each apply entry is used to find the source bill.
                long srcBillId = entryLk.get(0).getLong("entry_lk_sbillid");
                srcBillIds.add(srcBillId);
            }
        }

        if (srcBillIds.isEmpty()) {
            return;
        }

        BillModel billModel = BillModelFactory.getModel(entityKey);
        // The entry total is given an alias equal to its own field name, so each row can read it
        // by that field key.
        List<String> detailSelectors = Arrays.asList("id", billModel.HEAD_ORG,
                billModel.ENTRY + "." + billModel.E_PRICETAXTOTAL + " " + billModel.E_PRICETAXTOTAL, billModel.ENTRY_PK, billModel.HEAD_PRICETAXTOTAL, billModel.HEAD_BILLNO);
        List<String> planSelectors = Arrays.asList("id", billModel.HEAD_ORG, billModel.P_ENTRY_PK,
                billModel.P_ENTRY + "." + billModel.P_PLANPRICETAX + " " + billModel.P_PLANPRICETAX);

        DataSet detailBills = QueryServiceHelper.queryDataSet("downTarExcessValidator", entityKey, String.join(",", detailSelectors),
                new QFilter[]{new QFilter("id", "in", srcBillIds)}, null);
        // With no source bill found, there is nothing to compare and no message is added.
        if (detailBills.isEmpty()) {
            return;
        }

        DataSet planBills = QueryServiceHelper.queryDataSet("downTarExcessValidator", entityKey, String.join(",", planSelectors),
                new QFilter[]{new QFilter("id", "in", srcBillIds)}, null);

        // 按组织获取结算模式
        List<Long> orgIds = new ArrayList<>(64);
        // The org ids are read from a copy, which leaves detailBills for the loop below; orgIds
        // gets one value per detail row, so it can hold repeats.
        DataSet orgInfo = detailBills.copy();
        for (Row info : orgInfo) {
            orgIds.add(info.getLong(billModel.HEAD_ORG));
        }

        String settleModelKey = isAr ? "ar_003" : "ap_003";
        // Maps each org to its settlement-mode parameter; the loops below treat "1" as detail
        // settlement and "2" as plan settlement.
        Map<Long, Object> settleModelMap = SystemParameterHelper.batchGetAppParameter(isAr, orgIds, settleModelKey);

        // 按结算模式、来源单据单据取价税合计
        Map<Long, BigDecimal> finBillAmountMap = new HashMap<>(64);
        Map<Long, BigDecimal> finRowAmountMap = new HashMap<>(64);

        Map<Long, Set<Long>> finEntryIdMap = new HashMap<>(64);
        Set<Long> detailRowIds = new HashSet<>(64);
        Set<Long> planRowIds = new HashSet<>(64);
        Map<Long, String> billNoMap = new HashMap<>(64);

        for (Row bill : detailBills) {
            finBillAmountMap.put(bill.getLong("id"), bill.getBigDecimal(billModel.HEAD_PRICETAXTOTAL));
            finRowAmountMap.put(bill.getLong(billModel.ENTRY_PK), bill.getBigDecimal(billModel.E_PRICETAXTOTAL));

            long billId = bill.getLong("id");
            Set<Long> entryIds = finEntryIdMap.getOrDefault(billId, new HashSet<>(64));
            entryIds.add(bill.getLong(billModel.ENTRY_PK));
            finEntryIdMap.put(billId, entryIds);

            // 明细结算
            Object settleMode = settleModelMap.get(bill.getLong(billModel.HEAD_ORG));
            // Only rows of orgs in detail-settlement mode are searched for pushed-down apply rows
            // through the detail entry.
            if ("1".equals(settleMode)) {
                detailRowIds.add(bill.getLong(billModel.ENTRY_PK));
            }
            billNoMap.put(billId, bill.getString(billModel.HEAD_BILLNO));
        }

        for (Row bill : planBills) {
            // Plan rows share finRowAmountMap with detail rows, so the row-level limit for a plan
            // row is its planned price-tax amount.
            finRowAmountMap.put(bill.getLong(billModel.P_ENTRY_PK), bill.getBigDecimal(billModel.P_PLANPRICETAX));

            long billId = bill.getLong("id");
            Set<Long> entryIds = finEntryIdMap.getOrDefault(billId, new HashSet<>(64));
            entryIds.add(bill.getLong(billModel.P_ENTRY_PK));
            finEntryIdMap.put(billId, entryIds);

            // 计划结算
            Object settleMode = settleModelMap.get(bill.getLong(billModel.HEAD_ORG));
            // Plan rows are searched for pushed-down apply rows only when the org settles by plan,
            // so at most one of the two lookups below finds targets for a given org.
            if ("2".equals(settleMode)) {
                planRowIds.add(bill.getLong(billModel.P_ENTRY_PK));
            }
        }

        //  按结算模式获取已下推单据
        Map<Long, Set<Long>> targetRowIdsMap = new HashMap<>(64);
        // targetRowIdsMap ends up keyed by source row id, with the ids of its target rows in
        // ap_payapply; target entities of any other type are ignored.
        if (!detailRowIds.isEmpty()) {
            Map<Long, Map<String, List<Long>>> allTargetRowIds = BOTPNewHelper.loadAllTargetRowIds(
                    entityKey, billModel.ENTRY, finBillAmountMap.keySet().toArray(new Long[0]), detailRowIds.toArray(new Long[0]));
            for (Map.Entry<Long, Map<String, List<Long>>> mapEntry : allTargetRowIds.entrySet()) {
                List<Long> applyBillIds = mapEntry.getValue().get("ap_payapply");
                if (ObjectUtils.isEmpty(applyBillIds)) {
                    continue;
                }
                targetRowIdsMap.put(mapEntry.getKey(), new HashSet<>(applyBillIds));
            }
        }
        if (!planRowIds.isEmpty()) {
            Map<Long, Map<String, List<Long>>> allTargetRowIds = BOTPNewHelper.loadAllTargetRowIds(
                    entityKey, billModel.P_ENTRY, finBillAmountMap.keySet().toArray(new Long[0]), planRowIds.toArray(new Long[0]));
            for (Map.Entry<Long, Map<String, List<Long>>> mapEntry : allTargetRowIds.entrySet()) {
                List<Long> applyBillIds = mapEntry.getValue().get("ap_payapply");
                if (ObjectUtils.isEmpty(applyBillIds)) {
                    continue;
                }
                targetRowIdsMap.put(mapEntry.getKey(), new HashSet<>(applyBillIds));
            }
        }

        logger.info("PayApplyExcessValidator downTarExcessValidator targetRowIdsMap :" + targetRowIdsMap);

        // 汇总当前付款申请单金额
        Map<Long, BigDecimal> srcBillAmountMap = new HashMap<>(64);
        Map<Long, BigDecimal> srcRowAmountMap = new HashMap<>(64);

        Set<Long> operateApplyIds = new HashSet<>(64);

        // Adds the approved amount of every linked entry in the bills being validated. For
        // example, two entries of 30 and 40 linked to one source row give that row 70, and they
        // add 70 to its bill as well.
        for (ExtendedDataEntity entity : applyBills) {
            DynamicObject applyBill = entity.getDataEntity();
            operateApplyIds.add(applyBill.getLong("id"));
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
            for (DynamicObject applyRow : entry) {
                DynamicObjectCollection entryLk = applyRow.getDynamicObjectCollection("entry_lk");
                if (EmptyUtils.isEmpty(entryLk)) {
                    continue;
                }
                long srcBillId = entryLk.get(0).getLong("entry_lk_sbillid");
                long srcRowId = entryLk.get(0).getLong("entry_lk_sid");
                BigDecimal eApprovedseleAmt = applyRow.getBigDecimal("e_approvedseleamt");

                BigDecimal srcBillAmount = srcBillAmountMap.getOrDefault(srcBillId, BigDecimal.ZERO);
                srcBillAmount = srcBillAmount.add(eApprovedseleAmt);
                srcBillAmountMap.put(srcBillId, srcBillAmount);

                BigDecimal srcRowAmount = srcRowAmountMap.getOrDefault(srcRowId, BigDecimal.ZERO);
                srcRowAmount = srcRowAmount.add(eApprovedseleAmt);
                srcRowAmountMap.put(srcRowId, srcRowAmount);
            }
        }

        Set<Long> applyRowIds = new HashSet<>(64);
        for (Map.Entry<Long, Set<Long>> mapEntry : targetRowIdsMap.entrySet()) {
            applyRowIds.addAll(mapEntry.getValue());
        }
        // Amounts from earlier apply bills are added only when some source row already has
        // pushed-down apply rows.
        if (!applyRowIds.isEmpty()) {
            String applySelectors = "id,settleorg,entry.id,entry.e_approvedseleamt,billstatus,entry.e_paidamt,entry.e_closestatus";
            QFilter filter = new QFilter("settleorg", "in", orgIds);
            filter.and(new QFilter("entry.id", "in", applyRowIds));

            DataSet applyData = QueryServiceHelper.queryDataSet("query_apply_bills", "ap_payapply", applySelectors, new QFilter[]{filter}, "");

            Map<Long, BigDecimal> applyRowAmtMap = new HashMap<>(64);

            for (Row applyRow : applyData) {
                // 使用风险不考虑当前操作的付款申请单
                if (operateApplyIds.contains(applyRow.getLong("id"))) {
                    continue;
                }
                // 已关闭分录取已付金额，否则取核准金额
                BigDecimal amount;
                // The entry close status "B" is the closed case, so its paid amount is counted.
                // For example, a closed row approved at 50 but paid 20 adds only 20.
                if ("B".equals(applyRow.getString("entry.e_closestatus"))) {
                    amount = applyRow.getBigDecimal("entry.e_paidamt");
                } else {
                    amount = applyRow.getBigDecimal("entry.e_approvedseleamt");
                }
                applyRowAmtMap.put(applyRow.getLong("entry.id"), amount);
            }

            // Adds each source row's existing apply-row amounts to both that row's sum and its
            // bill's sum. For example, a source row of total 100 with 70 from the current bills
            // and 50 from an open earlier apply row reaches 120, which is over the limit.
            for (Map.Entry<Long, Set<Long>> mapEntry : finEntryIdMap.entrySet()) {
                Long finBillId = mapEntry.getKey();
                Set<Long> finRowIds = mapEntry.getValue();
                BigDecimal srcBillAmount = srcBillAmountMap.getOrDefault(finBillId, BigDecimal.ZERO);
                for (Long finRowId : finRowIds) {
                    BigDecimal srcRowAmount = srcRowAmountMap.getOrDefault(finRowId, BigDecimal.ZERO);
                    Set<Long> tarRowIds = targetRowIdsMap.get(finRowId);
                    if (ObjectUtils.isEmpty(tarRowIds)) {
                        continue;
                    }
                    for (Long tarRowId : tarRowIds) {
                        BigDecimal applyRowAmount = applyRowAmtMap.getOrDefault(tarRowId, BigDecimal.ZERO);
                        srcRowAmount = srcRowAmount.add(applyRowAmount);
                        srcBillAmount = srcBillAmount.add(applyRowAmount);
                    }
                    srcRowAmountMap.put(finRowId, srcRowAmount);
                }
                // Every source bill gets an entry here, even one with no current or earlier
                // amount, so the bill-level check below also covers bills that sum to zero.
                srcBillAmountMap.put(finBillId, srcBillAmount);
            }
        }

        // Bill ids and row ids go into one set; showErrorMessage tells them apart by checking
        // source row ids first and then source bill ids.
        Set<Long> excessFinIds = new HashSet<>(64);

        // Bill-level check: the summed applied amount per source bill is compared with that bill's
        // head price-tax total.
        if (isValidateBill) {
            for (Map.Entry<Long, BigDecimal> mapEntry : srcBillAmountMap.entrySet()) {
                Long finBillId = mapEntry.getKey();
                BigDecimal srcBillAmount = mapEntry.getValue();
                BigDecimal finBillAmount = finBillAmountMap.get(finBillId);

                boolean isExcess = isExcessPay(srcBillAmount, finBillAmount, isAr);

                if (isExcess) {
                    excessFinIds.add(finBillId);
                }

            }
        }

        // Row-level check: only source rows that received a current amount or an earlier apply
        // amount are compared, each with its own entry or plan total.
        if (isValidateEntry) {
            for (Map.Entry<Long, BigDecimal> mapEntry : srcRowAmountMap.entrySet()) {
                Long finRowId = mapEntry.getKey();
                BigDecimal srcRowAmount = mapEntry.getValue();
                BigDecimal finRowAmount = finRowAmountMap.get(finRowId);
                boolean isExcess = isExcessPay(srcRowAmount, finRowAmount, isAr);

                if (isExcess) {
                    excessFinIds.add(finRowId);
                }
            }
        }

        showErrorMessage(applyBills, excessFinIds, billNoMap, isAr);
    }

    /**
     * Adds at most one message per apply bill. It reports the first entry whose source row is over
     * its limit, or, if there is none, the first entry whose source bill is over its limit.
     */
    private void showErrorMessage(List<ExtendedDataEntity> applyBills, Set<Long> excessFinIds, Map<Long, String> billNoMap, boolean isAr) {
        logger.info("PayApplyExcessValidator showErrorMessage excessFinIds :" + excessFinIds);

        if (ObjectUtils.isEmpty(excessFinIds)) {
            return;
        }

        // The first placeholder takes the apply entry's sequence number and the second takes the
        // source bill number from billNoMap.
        String errorMessage = isAr ?
                ResManager.loadKDString("存在超额付款风险，分录第%1$s行上游财务应收单%2$s所关联的付款申请单核准金额折结算币总和大于财务应收单的应收金额，请检查。",
                        "PayApplyExcessValidator_1", "fi-arapcommon", new Object[0]) :
                ResManager.loadKDString("存在超额付款风险，分录第%1$s行上游财务应付单%2$s所关联的付款申请单核准金额折结算币总和大于财务应付单的应付金额，请检查。",
                        "PayApplyExcessValidator_0", "fi-arapcommon", new Object[0]);

        for (ExtendedDataEntity entity : applyBills) {
            DynamicObject applyBill = entity.getDataEntity();
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");

            // Stays true only when no entry-level hit was reported, so that bill-level messages do
            // not repeat for the same bill.
            boolean isGoOn = true;
            for (DynamicObject applyRow : entry) {
                DynamicObjectCollection entryLk = applyRow.getDynamicObjectCollection("entry_lk");
                if (EmptyUtils.isEmpty(entryLk)) {
                    continue;
                }
                long srcBillId = entryLk.get(0).getLong("entry_lk_sbillid");
                long srcRowId = entryLk.get(0).getLong("entry_lk_sid");

                // 分录级错误
                if (excessFinIds.contains(srcRowId)) {
                    addMessage(entity, String.format(errorMessage, new Object[]{applyRow.getInt("seq"), billNoMap.get(srcBillId)}));
                    isGoOn = false;
                    break;
                }
            }
            if (isGoOn) {
                for (DynamicObject applyRow : entry) {
                    DynamicObjectCollection entryLk = applyRow.getDynamicObjectCollection("entry_lk");
                    if (EmptyUtils.isEmpty(entryLk)) {
                        continue;
                    }
                    long srcBillId = entryLk.get(0).getLong("entry_lk_sbillid");

                    // 单据级错误
                    if (excessFinIds.contains(srcBillId)) {
                        addMessage(entity, String.format(errorMessage, new Object[]{applyRow.getInt("seq"), billNoMap.get(srcBillId)}));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Decides whether an applied sum breaks a source total. A zero total allows only a zero sum,
     * and an absolute sum above the absolute total fails. For example, a total of 100 fails with
     * 120 and passes with 100, and a total of -100 passes with -80.
     */
    private boolean isExcessPay(BigDecimal applyPayAmt, BigDecimal priceTaxTotal, boolean isAr) {
        // 价税合计为零时不允许申请付款
        if (priceTaxTotal.signum() == 0 && applyPayAmt.signum() != 0) {
            return true;
        }
        if (priceTaxTotal.signum() != 0 && applyPayAmt.abs().compareTo(priceTaxTotal.abs()) > 0) {
            return true;
        }
        // 应收单不校验金额方向
        if (!isAr && applyPayAmt.signum() != 0 && applyPayAmt.signum() != priceTaxTotal.signum()) {
            return true;
        }
        return false;
    }


}
