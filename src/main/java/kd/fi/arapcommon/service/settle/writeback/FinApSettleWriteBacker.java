/*
 * Completes a payable settlement or unsettlement once the amounts have been written back to the
 * payable bills. The stored copies of the written-back bills are reloaded with the getWBSelector
 * fields, and their detail entries are indexed by id, so each entry's in-memory settled amount can
 * be compared with the stored one. The change is then pushed to core bills, purchase and contract
 * bills and fee bills; an operation log is added and the aftersettle operation runs. On
 * unsettlement, afterSaveBills passes the saved bills' ids to UnSettleFreezeService, and each step
 * reads the inherited scheme to tell settle from unsettle.
 */
package kd.fi.arapcommon.service.settle.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.PaySettle4ScmcHelper;
import kd.fi.arapcommon.helper.Settle4ScmcHelper;
import kd.fi.arapcommon.service.freeze.AbstractFinApPrePayFreezeService;
import kd.fi.arapcommon.service.freeze.UnSettleFreezeService;
import kd.fi.arapcommon.service.helper.OpLogServiceHelper;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * 结算回写-应付
 */
public class FinApSettleWriteBacker extends FinSettleWriteBacker {

    @Override
    protected void afterDoWriteBack(DynamicObject[] wbAfterBills, List<SettleRecordVO> settleRecordVOList) {
        // Ids of the bills just written back; the reload below is limited to these ids.
        Set<Long> billIds = Arrays.stream(wbAfterBills).map(bill -> bill.getLong("id")).collect(Collectors.toSet());
        // Loads from the database with only the getWBSelector fields. These stored copies serve as
        // the before state, while wbAfterBills hold the written-back values in memory, and both
        // sets go to the purchase and contract writeback below.
        DynamicObject[] wbBeforeBills = BusinessDataServiceHelper.load(entityName,
                String.join(",", getWBSelector()),
                new QFilter[]{new QFilter("id", "in", billIds)});

        // Maps each detail entry id to its stored entry across all reloaded bills;
        // invokeCoreBillExtractScmc looks up each in-memory entry here by its own id to get the
        // previous settled amount.
        Map<Long, DynamicObject> wbBeforeBillDetailEntry = new HashMap<>(64);
        for (DynamicObject wbBeforeBill : wbBeforeBills) {
            DynamicObjectCollection entries = wbBeforeBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject entry : entries) {
                wbBeforeBillDetailEntry.put(entry.getLong("id"), entry);
            }
        }

        // 回写核心单据
        logger.info("FinApSettleWriteBacker.afterDoWriteBack invokeCoreBillExtractScmc start");
        // The steps run in a fixed order with no handler around them, so an exception here or in
        // the writebacks after it stops the remaining steps; only wbAfterExt catches its own
        // errors.
        invokeCoreBillExtractScmc(wbAfterBills, wbBeforeBillDetailEntry);
        logger.info("FinApSettleWriteBacker.afterDoWriteBack invokeCoreBillExtractScmc end");

        // 回写采购、合同单据
        logger.info("FinApSettleWriteBacker.afterDoWriteBack invokePurAndConBill start");
        Settle4ScmcHelper.newWriteBackPurAndCon(settleRecordVOList, wbAfterBills, scheme, wbBeforeBills);
        logger.info("FinApSettleWriteBacker.afterDoWriteBack invokePurAndConBill end");

        // 费用单状态更新、费用分摊单状态更新
        logger.info("FinApSettleWriteBacker.afterDoWriteBack invokeFeeBill start");
        invokeFeeBill(wbAfterBills);
        logger.info("FinApSettleWriteBacker.afterDoWriteBack invokeFeeBill end");

        // Logs the run as settle or unsettle, with the scheme's text form, once the three
        // writebacks above have returned.
        OpLogServiceHelper.addLog(scheme.isSettle() ? "settle" : "unsettle", scheme.toString(), wbAfterBills, false);

        // Runs last, so the aftersettle operation receives bills on which every writeback above
        // has completed.
        wbAfterExt(wbAfterBills);
    }

    /**
     * Does nothing on settlement; on unsettlement it passes the ids of all given bills to
     * UnSettleFreezeService with the flag true.
     */
    @Override
    protected void afterSaveBills(DynamicObject[] bills) {
        // 反结算时，处理应付单的暂付款冻结
        if(!scheme.isSettle()){
            Set<Long> apBillIds = Arrays.stream(bills).map(v->v.getLong("id")).collect(Collectors.toSet());
            AbstractFinApPrePayFreezeService service = new UnSettleFreezeService();
            service.freeze(apBillIds, true);
        }
    }

    /**
     * 按分录已结算金额的变化回写核心单据
     */
    private void invokeCoreBillExtractScmc(DynamicObject[] wbAfterBills, Map<Long, DynamicObject> wbBeforeBillDetailEntry) {
        String settleRelation = scheme.getSettleRelation();
        // Returns early unless the settle relation is APPAYSETTLE or APRECSETTLE; an empty
        // relation also returns, so no core bill is touched for any other relation type.
        if (ObjectUtils.isEmpty(settleRelation)
                || !(SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)
                || SettleRelationEnum.APRECSETTLE.getValue().equals(settleRelation))) {
            // 仅 APPAYSETTLE、APRECSETTLE 两种结算关系需要处理
            return;
        }

        List<Map<String, Object>> paramList = new ArrayList<>(64);
        for (DynamicObject wbAfterBill : wbAfterBills) {
            DynamicObjectCollection wbAfterEntries = wbAfterBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject wbAfterEntry : wbAfterEntries) {
                long entryId = wbAfterEntry.getLong("id");
                DynamicObject wbBeforeEntry = wbBeforeBillDetailEntry.get(entryId);

                BigDecimal wbAfterSettledAmt = wbAfterEntry.getBigDecimal("settledamt");
                BigDecimal wbBeforeSettledAmt = wbBeforeEntry.getBigDecimal("settledamt");
                // The change is pushed, not the total: an entry stored with 100 settled and now
                // holding 160 sends 60, and on unsettlement 100 falling to 40 sends -60, so the
                // sign follows the direction of the writeback.
                BigDecimal needWbSettleAmt = wbAfterSettledAmt.subtract(wbBeforeSettledAmt);
                if (needWbSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                    // 分录已结算金额没有变化，不需要回写
                    continue;
                }

                String corebillType = wbAfterEntry.getString("corebilltype");
                String corebillNo = wbAfterEntry.getString("corebillno");
                long corebillId = wbAfterEntry.getLong("corebillid");
                // Rows without a core bill id, type or number have no target to write back to, and
                // are left out even when their settled amount changed.
                if(corebillId == 0L || ObjectUtils.isEmpty(corebillType) || ObjectUtils.isEmpty(corebillNo)){
                    continue;
                }

                // One row per changed detail entry, carrying the core bill keys, the payable bill
                // and entry ids, currency, org and settle party, with the change as paidamount.
                Map<String, Object> row = new HashMap<>();
                row.put("mainbilltype", corebillType);
                row.put("mainbillid", corebillId);
                row.put("mainbillentryid", wbAfterEntry.getLong("corebillentryid"));
                row.put("apbillid", wbAfterBill.getLong("id"));
                row.put("apbillentryid", entryId);
                row.put("currencyid", wbAfterBill.getDynamicObject("currency").getLong("id"));
                row.put("orgid", wbAfterBill.getLong("org.id"));
                row.put("asstactid", wbAfterBill.getLong("asstact.id"));
                row.put("asstacttype", wbAfterBill.getString("asstacttype"));
                row.put("paidamount", needWbSettleAmt);
                paramList.add(row);
            }
        }

        // The helper is called only when at least one entry qualified, and the scheme's settle
        // flag tells it the direction of the amounts.
        if (!paramList.isEmpty()) {
            PaySettle4ScmcHelper.disposeCoreBillExceptScmc(paramList, scheme.isSettle());
        }
    }

    /**
     * 费用单已结算金额、已冻结金额、分摊单结算状态
     */
    private void invokeFeeBill(DynamicObject[] wbAfterBills) {
        boolean settle = scheme.isSettle();
        // Every written-back bill is passed, whether or not its amounts changed, together with the
        // settle flag.
        PaySettle4ScmcHelper.disposeFeeBill(Arrays.stream(wbAfterBills).collect(Collectors.toList()), settle);
    }

    /**
     * 应付结算回写后，执行 aftersettle 操作做后续处理
     */
    private void wbAfterExt(DynamicObject[] wbAfterBills) {
        // Any exception, whether thrown by the operation or raised by assertResult, is only
        // logged, so the settlement already written back stands even if aftersettle fails.
        try {
            OperateOption option = OperateOption.create();
            // The scheme is passed as JSON under the option variable settlescheme, so the
            // ap_finapbill operation receives the same scheme as this writeback.
            option.setVariableValue("settlescheme", SerializationUtils.toJsonString(scheme));
            OperationResult afterSettleResut = OperationServiceHelper.executeOperate("aftersettle", "ap_finapbill", wbAfterBills, option);
            OperationHelper.assertResult(afterSettleResut);
        } catch (Exception e) {
            logger.error("aftersettle Exception:" + e);
        }
    }

    @Override
    protected List<String> getWBSelector() {
        // Lists the fields that afterDoWriteBack reloads. They cover head amounts and status,
        // detail entry amounts, source, core and contract links, plan entry amounts and lock
        // fields. Any field that afterDoWriteBack reads from the reloaded bills has to be in this
        // list.
        List<String> selector = new ArrayList<>(50);
        selector.add("id");
        selector.add("org");
        selector.add("billno");
        selector.add("asstacttype");
        selector.add("asstact");
        selector.add("settlestatus");
        selector.add("currency");
        selector.add("pricetaxtotal");
        selector.add("pricetaxtotalbase");
        selector.add("settleamount");
        selector.add("settleamountbase");
        selector.add("unsettleamount");
        selector.add("unsettleamountbase");
        selector.add("exchangerate");
        selector.add("premiumamt");
        selector.add("basecurrency");
        selector.add("quotation");
        selector.add("settleversion");

        // Detail entry fields; invokeCoreBillExtractScmc reads settledamt and the corebill fields
        // from the reloaded entries.
        selector.add("e_pricetaxtotal");
        selector.add("e_pricetaxtotalbase");
        selector.add("settledamt");
        selector.add("settledamtbase");
        selector.add("unsettleamt");
        selector.add("unsettleamtbase");
        selector.add("lockedamt");
        selector.add("unlockamt");
        selector.add("sourcebilltype");
        selector.add("e_sourcebillid");
        selector.add("e_sourcebillentryid");
        selector.add("corebilltype");
        selector.add("corebillno");
        selector.add("corebillid");
        selector.add("corebillentryid");

        selector.add("planpricetax");
        selector.add("planpricetaxloc");
        selector.add("unplansettleamt");
        selector.add("unplansettlelocamt");
        selector.add("plansettledamt");
        selector.add("plansettledlocamt");
        selector.add("planlockedamt");
        selector.add("unplanlockamt");

        selector.add("e_baseunitqty");
        selector.add("quantity");
        selector.add("e_conbillentity");
        selector.add("e_conbillid");
        selector.add("e_conbillentryid");
        selector.add("ispresent");
        selector.add("istanspay");
        selector.add("e_fixlockedamt");
        selector.add("e_fixsettleedamt");
        selector.add("p_sourcebillid");
        selector.add("p_sourcebillentryid");
        selector.add("e_splitdimensionid");
        selector.add("p_splitdimensionid");
        selector.add("e_expensebillids_tag");
        return selector;
    }

}
