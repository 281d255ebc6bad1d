/*
 * Applies receivable-specific follow-up steps after the generic settlement write-back on
 * receivable bills. afterDoWriteBack reloads the written bills with the field list from
 * getWBSelector and runs three steps in order, sharing the inherited scheme throughout. First it
 * builds core-bill parameters from each settlement record, marking receipt entries that are
 * confirmed against a sales order or matched to a sale. Next it hands the records and bills to the
 * supply-chain helper. Then it syncs bad-debt reserve bills for period bills and adds an operation
 * log entry named settle or unsettle.
 */
package kd.fi.arapcommon.service.settle.writeback;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.SettleEntryEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.PaySettle4ScmcHelper;
import kd.fi.arapcommon.helper.Settle4ScmcHelper;
import kd.fi.arapcommon.service.helper.OpLogServiceHelper;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.writeback.settle.FinArSettleWBService;

public class FinArSettleWriteBacker extends FinSettleWriteBacker {
    @Override
    protected void beforeDoWriteBack(DynamicObject[] bills, List<SettleRecordVO> settleRecordVOList) {
        // Only the parent's preparation runs; this class adds nothing before write-back.
        super.beforeDoWriteBack(bills, settleRecordVOList);
    }

    @Override
    protected void afterDoWriteBack(DynamicObject[] wbAfterBills, List<SettleRecordVO> settleRecordVOList) {
        // Collecting ids into a set removes duplicates before they go into the "in" filter.
        Set<Long> billIds = Arrays.stream(wbAfterBills).map(bill -> bill.getLong("id")).collect(Collectors.toSet());
        // The bills are loaded again by id with exactly the fields from getWBSelector, so the
        // steps below can read any head, detail-entry or plan-entry field listed there.
        DynamicObject[] wbBeforeBills = BusinessDataServiceHelper.load(super.entityName, String.join(",", getWBSelector()), new QFilter[]{new QFilter("id", "in", billIds)});
        logger.info("FinArSettleWriteBacker.afterDoWriteBack invokeCoreBillExtractScmc start");
        //处理上游单据结算回写数据抽取适配
        invokeCoreBillExtractScmc(settleRecordVOList, wbBeforeBills);
        logger.info("FinArSettleWriteBacker.afterDoWriteBack invokeCoreBillExtractScmc end");

        logger.info("FinArSettleWriteBacker.afterDoWriteBack invokePurAndConBill start");
        // Receives the records, the bills written in this pass, the current scheme and the
        // reloaded bills together.
        Settle4ScmcHelper.newWriteBackPurAndCon(settleRecordVOList, wbAfterBills, scheme, wbBeforeBills);
        logger.info("FinArSettleWriteBacker.afterDoWriteBack invokePurAndConBill end");

        logger.info("FinArSettleWriteBacker.afterDoWriteBack resolveReserveBill start");
        resolveReserveBill(wbAfterBills);
        logger.info("FinArSettleWriteBacker.afterDoWriteBack resolveReserveBill end");

        // The log operation is "settle" or "unsettle" according to the scheme direction, with the
        // scheme's text as its description.
        OpLogServiceHelper.addLog(scheme.isSettle() ? "settle" : "unsettle", scheme.toString(), wbAfterBills, Boolean.FALSE);
    }

    /**
     * 同步坏账准备单（若存在）的未结算金额、未结算本位币金额及参考比率
     */
    private void resolveReserveBill(DynamicObject[] wbAfterBills) {
        // Only bills whose isperiod flag is true are kept, keyed by bill id, so each reserve bill
        // can find its source bill by sourcebillid.
        Map<Long, DynamicObject> needReverseBillMap = new HashMap<>(1);
        for(DynamicObject wbAfterBill : wbAfterBills){
            if(wbAfterBill.getBoolean("isperiod")){
                needReverseBillMap.put(wbAfterBill.getLong("id"),wbAfterBill);
            }
        }
        // With no period bills there is nothing to sync, and the reserve query is skipped.
        if(needReverseBillMap.size()==0){
            return;
        }
        QFilter qFilter = new QFilter("sourcebillid", "in", needReverseBillMap.keySet());
        // Only the reserve fields that are read or rewritten below are loaded.
        DynamicObject[] initReserves = BusinessDataServiceHelper.load("ar_baddebtreservebill",
                "id, sourcebillid, unsettleamt, unsettlelocalamt, baddebtreserveamt, referencerate",
                new QFilter[]{qFilter});

        for(DynamicObject initReserve : initReserves){
            long finArBillId = initReserve.getLong("sourcebillid");

            DynamicObject bill = needReverseBillMap.get(finArBillId);
            // The reserve's unsettled amounts are copied from the source bill as it stands after
            // write-back.
            initReserve.set("unsettleamt",bill.getBigDecimal("unsettleamount"));
            BigDecimal unSettleLocAmt = bill.getBigDecimal("unsettlelocalamt");
            initReserve.set("unsettlelocalamt",unSettleLocAmt);
            // The rate keeps as many decimals as the bill's exchange rate. For example, reserve
            // 50, unsettled local 200 and an exchange-rate scale of 4 give 50/200 = 0.250000 at
            // scale 6, times 100 is 25.000000, rounded to 25.0000.
            int precision = bill.getBigDecimal("exchangerate").scale();
            // The divisor is the reserve's unsettlelocalamt, which was just set from the bill
            // above, so those assignments must come first. A zero balance gives a rate of zero
            // instead of dividing by zero.
            if(unSettleLocAmt.compareTo(BigDecimal.ZERO)!=0){
                initReserve.set("referencerate", initReserve.getBigDecimal("baddebtreserveamt")
                        .divide(initReserve.getBigDecimal("unsettlelocalamt"), 2+precision, RoundingMode.HALF_UP)
                        .multiply(new BigDecimal("100"))
                        .setScale(precision,RoundingMode.HALF_UP));
            }else{
                initReserve.set("referencerate",BigDecimal.ZERO);
            }
        }
        // All reserve bills loaded above are saved in one call, including any whose values did not
        // change.
        SaveServiceHelper.save(initReserves);
    }

    /**
     * 根据结算记录组装核心单据回写参数，并回写供应链以外的核心单据
     */
    private void invokeCoreBillExtractScmc(List<SettleRecordVO> settleRecordVOList, DynamicObject[] wbBeforeBills) {
        Map<Long, DynamicObject> arBillMap = new HashMap<>(64);
        Map<Long, DynamicObject> arBillEntryMap = new HashMap<>(64);
        // The granularity is taken from the first record only, so an empty list fails here, and
        // all records are treated as sharing that granularity.
        boolean isSettleByMaterial = SettleEntryEnum.DETAIL.getValue() == settleRecordVOList.get(0).getSettleEntry();
        //按结算维度缓存明细分录或计划行
        for (DynamicObject arBill : wbBeforeBills) {
            arBillMap.put(arBill.getLong("id"), arBill);
            if (isSettleByMaterial) {
                DynamicObjectCollection entries = arBill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    arBillEntryMap.put(entry.getLong("id"), entry);
                }
            } else {
                DynamicObjectCollection entries = arBill.getDynamicObjectCollection("planentity");
                for (DynamicObject entry : entries) {
                    arBillEntryMap.put(entry.getLong("id"), entry);
                }
            }
        }
        // Computed once for the whole list and passed to every processCoreBillParam call.
        Set<Long> recEntryIdSet = getConfirmRecSet(settleRecordVOList);
        FinArSettleWBService service = new FinArSettleWBService();
        List<Map<String, Object>> paramList = new ArrayList<>(64);
        for (SettleRecordVO result : settleRecordVOList) {
            long mainBillId = result.getMainBillId();
            long mainBillEntryId = result.getMainBillEntryId();
            DynamicObject bill = arBillMap.get(mainBillId);
            DynamicObject entry = arBillEntryMap.get(mainBillEntryId);
            BigDecimal settleAmt = result.getTotalSettleAmt();
            if (!result.getEntrys().isEmpty()) {
                // The shared scheme's counterpart bill id and entity are overwritten for each
                // record with its first entry. Each call below sees the current record's values,
                // and the last record's values stay on the scheme afterwards.
                scheme.setAsstBillId(result.getEntrys().get(0).getBillId());
                scheme.setAsstEntity(result.getEntrys().get(0).getBillEntity());
            }
            if (!scheme.isSettle()) {
                // When unsettling, the amount is negated so the core bills are written back in the
                // opposite direction.
                settleAmt = settleAmt.negate();
            }
            service.processCoreBillParam(paramList, bill, settleAmt, entry, scheme, result, recEntryIdSet);
        }
        // The helper is called only when at least one parameter was produced.
        if (!paramList.isEmpty()) {
            PaySettle4ScmcHelper.disposeCoreBillExceptScmc(paramList, scheme.isSettle());
        }
    }

    /**
     * 收款结算时，取已确认或已匹配销售的收款单分录ID
     */
    private Set<Long> getConfirmRecSet(List<SettleRecordVO> voList) {
        Set<Long> idSet = new HashSet<>(64);
        String settleRela = voList.get(0).getSettleRela();
        // Only receipt settlement collects ids. Any other relation returns an empty set.
        if (SettleRelationEnum.RECSETTLE.getValue().equals(settleRela)) {
            for (SettleRecordVO result : voList) {
                List<SettleRecordEntryVO> entrys = result.getEntrys();
                for (SettleRecordEntryVO entry : entrys) {
                    // At first the set holds counterpart bill ids, which are used as the
                    // receipt-bill filter below.
                    idSet.add(entry.getBillId());
                }
            }
            // First query: receipt-bill entries on confirmed bills whose core bill type is a sales
            // order.
            DynamicObjectCollection recColl = QueryServiceHelper.query("cas_recbill", "entry.id", new QFilter[]{
                    new QFilter("id", "in", idSet),
                    new QFilter("confirmlogo", "=", Boolean.TRUE),
                    new QFilter("entry.e_corebilltype", "=", "sm_salorder")
            });

            // Second query: receipt-bill entries flagged as matched to a sale, whatever their
            // confirmation.
            DynamicObjectCollection recScmColl = QueryServiceHelper.query("cas_recbill", "entry.id", new QFilter[]{
                    new QFilter("id", "in", idSet),
                    new QFilter("entry.e_matchselltag", "=", Boolean.TRUE)
            });
            recColl.addAll(recScmColl);
            // The set is reused. Bill ids are cleared and replaced with entry ids from both
            // queries, and an entry found by both queries is stored once.
            idSet.clear();
            for (DynamicObject rec : recColl) {
                idSet.add(rec.getLong("entry.id"));
                logger.info("getConfirmRecSet idSet:" + rec.getLong("entry.id"));
            }
        }
        return idSet;
    }

    @Override
    protected List<String> getWBSelector() {
        // These fields are joined with commas into the load selector in afterDoWriteBack. The head
        // fields come first, followed by detail-entry fields prefixed e_ and plan-entry fields
        // named plan* or prefixed p_.
        List<String> selector = new ArrayList<>(64);
        selector.add("id");
        selector.add("org");
        selector.add("billno");
        selector.add("settlestatus");
        selector.add("currency");
        selector.add("billtype");
        selector.add("sourcebillid");
        selector.add("basecurrency");
        selector.add("quotation");
        selector.add("exchangerate");
        selector.add("asstacttype");
        selector.add("istransfer");
        selector.add("asstact");
        //反写字段
        selector.add("recamount");
        selector.add("reclocalamt");
        selector.add("unsettleamount");
        selector.add("unsettlelocalamt");
        selector.add("settleamount");
        selector.add("settlelocalamt");
        selector.add("isperiod");
        selector.add("isbaddebt");
        selector.add("e_recamount");
        selector.add("e_reclocalamt");
        selector.add("e_unlockamt");
        selector.add("e_lockedamt");
        selector.add("e_unsettleamt");
        selector.add("e_unsettlelocalamt");
        selector.add("e_settledamt");
        selector.add("e_settledlocalamt");
        selector.add("e_corebilltype");
        selector.add("e_corebillno");
        selector.add("corebillid");
        selector.add("corebillentryid");
        selector.add("planpricetax");
        selector.add("planpricetaxloc");
        selector.add("unplanlockamt");
        selector.add("planlockedamt");
        selector.add("unplansettleamt");
        selector.add("unplansettlelocamt");
        selector.add("plansettledamt");
        selector.add("plansettledlocamt");
        selector.add("e_conbillentity");
        selector.add("e_conbillid");
        selector.add("e_conbillentryid");
        selector.add("e_ispresent");
        selector.add("e_fixlockedamt");
        selector.add("e_fixsettleedamt");
        selector.add("p_sourcebillid");
        selector.add("p_sourcebillentryid");
        selector.add("e_splitdimensionid");
        selector.add("p_splitdimensionid");
        selector.add("settleversion");
        return selector;
    }
}
