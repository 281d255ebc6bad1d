/*
 * Handles a business event whose source is a JSON list of maps, each naming an entity and its bill
 * ids, and re-decides the prepayment freeze state of those bills. For each of the three handled
 * entities, a query sums, per bill, the payment-plan amounts flagged as prepaid.
 * loadPayedPreBillAmt then sums what pay bills in three given statuses have paid against the same
 * bills. finApBillFreeze compares the two sums and hands the bills to a freeze service in at most
 * one freeze call and one unfreeze call. The three per-entity methods differ only in the entity
 * and field names they read.
 */
package kd.fi.arapcommon.service.event;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.freeze.AbstractFinApPrePayFreezeService;
import kd.fi.arapcommon.service.freeze.ConmBillPrePayChangeFreeze;
import kd.fi.arapcommon.service.freeze.PurorderBillPrePayChangeFreeze;
import kd.fi.arapcommon.service.freeze.SctmBillPrePayChangeFreeze;

/**
 * 采购单、合同、委外订单的预付信息变更时，重新计算冻结或解冻。
 */
public class FinApFreezeByPreChange implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(FinApFreezeByPreChange.class);

    @Override
    public Object handleEvent(KDBizEvent e) {
        String source = e.getSource();
        String eventNumber = e.getEventNumber();
        logger.info("采购变更预付：事件编码==>{}，事件参数==>{}", eventNumber, source);

        List<Map<String, Object>> params = SerializationUtils.fromJsonStringToList(e.getSource(), Map.class);
        // Only a null parse result ends handling early. The method returns null on every path.
        if (params == null) {
            logger.info("params is null");
            return null;
        }

        for (Map<String, Object> param : params) {
            // 实体编码
            String entityNo = (String) param.get("entityno");
            // Maps whose entityno matches none of the three entities are skipped without a log
            // line.
            if ("pm_purorderbill".equals(entityNo)) {
                // 采购单变更
                freezeByPurChange(param);
            } else if ("conm_purcontract".equals(entityNo)) {
                // 合同变更
                freezeByConmChange(param);
            } else if ("sctm_scpo".equals(entityNo)) {
                freezeBySctmChange(param);
            }
        }
        return null;
    }

    /**
     * 根据委外订单变更信息重新计算冻结
     */
    private void freezeBySctmChange(Map<String, Object> param) {
        Map<Long, BigDecimal> coreBillPrePayAmt = new HashMap<>(16);
        // 委外订单id
        List<Long> sctmBillIds = SerializationUtils.fromJsonStringToList((String) param.get("billids"), Long.class);
        // The ids come from billids, which must be a String holding a JSON array. The same list
        // feeds both the plan query here and the pay-bill query below.
        QFilter filter = new QFilter("id", "in", sctmBillIds);
        // 查询付款计划的预付金额
        try (DataSet conDataSet = QueryServiceHelper.queryDataSet("finapfreeze", "sctm_scpo",
                "id,billentry_pay.payamount,billentry_pay.isprepay",
                new QFilter[]{filter}, null)) {
        // The query returns one row per payment-plan entry, so a bill repeats once for each entry,
        // and amounts accumulate per bill id. Example: entries of 30 prepaid, 50 not prepaid and
        // 20 prepaid give 50. A bill whose entries are all not prepaid still gets a zero entry,
        // which later unfreezes it.
        for (Row row : conDataSet) {
            Long conBillId = row.getLong("id");
            BigDecimal sumConmPerAmt = coreBillPrePayAmt.get(conBillId);
            // 是否支持预付
            BigDecimal curPreAmt = row.getBoolean("billentry_pay.isprepay") ? row.getBigDecimal("billentry_pay.payamount") : BigDecimal.ZERO;
            if (null == sumConmPerAmt){
                coreBillPrePayAmt.put(conBillId, curPreAmt);
            } else {
                coreBillPrePayAmt.put(conBillId, sumConmPerAmt.add(curPreAmt));
            }
        }
        }
        // 汇总已付款的预付金额
        Map<Long, BigDecimal> coreBillSumPrePayMap = this.loadPayedPreBillAmt(sctmBillIds);
        // 调用freeze方法 进行冻结或者解冻
        finApBillFreeze("sctm_scpo", coreBillPrePayAmt, coreBillSumPrePayMap);
    }

    /**
     * 根据合同变更信息重新计算冻结
     */
    private void freezeByConmChange(Map<String, Object> param) {
        Map<Long, BigDecimal> coreBillPrePayAmt = new HashMap<>(16);
        // 合同id
        List<Long> conBillIds = SerializationUtils.fromJsonStringToList((String) param.get("billids"), Long.class);
        // Same steps as freezeBySctmChange, reading the payentry fields of conm_purcontract.
        QFilter filter = new QFilter("id", "in", conBillIds);
        // 查询付款计划的预付金额
        try (DataSet conDataSet = QueryServiceHelper.queryDataSet("finapfreeze", "conm_purcontract",
                "id,payentry.payamount,payentry.isprepay",
                new QFilter[]{filter}, null)) {
        for (Row row : conDataSet) {
            Long conBillId = row.getLong("id");
            BigDecimal sumConmPerAmt = coreBillPrePayAmt.get(conBillId);
            // 是否支持预付
            BigDecimal curPreAmt = row.getBoolean("payentry.isprepay") ? row.getBigDecimal("payentry.payamount") : BigDecimal.ZERO;
            if (null == sumConmPerAmt){
                coreBillPrePayAmt.put(conBillId, curPreAmt);
            } else {
                coreBillPrePayAmt.put(conBillId, sumConmPerAmt.add(curPreAmt));
            }
        }
        }
        // 汇总已付款的预付金额
        Map<Long, BigDecimal> coreBillSumPrePayMap = this.loadPayedPreBillAmt(conBillIds);
        // 调用freeze方法 进行冻结或者解冻
        finApBillFreeze("conm_purcontract", coreBillPrePayAmt, coreBillSumPrePayMap);
    }

    /**
     * 根据采购单变更信息重新计算冻结
     */
    private void freezeByPurChange(Map<String, Object> param) {
        Map<Long, BigDecimal> coreBillPrePayAmt = new HashMap<>(16);
        // 采购单据id
        List<Long> purOrderBillIds = SerializationUtils.fromJsonStringToList((String) param.get("billids"), Long.class);
        // Same steps again, reading the purbillentry_pay fields of pm_purorderbill.
        QFilter filter = new QFilter("id", "in", purOrderBillIds);
        // 查询付款计划的预付金额
        try (DataSet purDataSet = QueryServiceHelper.queryDataSet("finapfreeze", "pm_purorderbill",
                "id,purbillentry_pay.payamount,purbillentry_pay.isprepay",
                new QFilter[]{filter}, null)) {
        for (Row row : purDataSet) {
            Long purBillId = row.getLong("id");
            BigDecimal sumPurPerAmt = coreBillPrePayAmt.get(purBillId);
            // 是否支持预付
            BigDecimal curPreAmt = row.getBoolean("purbillentry_pay.isprepay") ? row.getBigDecimal("purbillentry_pay.payamount") : BigDecimal.ZERO;
            if (null == sumPurPerAmt) {
                coreBillPrePayAmt.put(purBillId, curPreAmt);
            } else {
                coreBillPrePayAmt.put(purBillId, sumPurPerAmt.add(curPreAmt));
            }
        }
        }
        // 汇总已付款的预付金额
        Map<Long, BigDecimal> coreBillSumPrePayMap = this.loadPayedPreBillAmt(purOrderBillIds);
        // 调用freeze方法 进行冻结或者解冻
        finApBillFreeze("pm_purorderbill", coreBillPrePayAmt, coreBillSumPrePayMap);
    }

    /**
     * 调用freeze方法 进行冻结或者解冻
     *
     * @param billEntity         单据编码
     * @param coreBillPrePayAmt  单据id（采购单、合同、委外）及其预付金额
     * @param coreBillSumPrePayMap 单据id（采购单、合同、委外）的已付预付金额之和
     */
    private void finApBillFreeze(String billEntity, Map<Long, BigDecimal> coreBillPrePayAmt,
                                 Map<Long, BigDecimal> coreBillSumPrePayMap) {
        Set<Long> freezeCoreBillIds = new HashSet<>(16);
        Set<Long> unFreezeCoreBillIds = new HashSet<>(16);
        // Only bills the plan query returned are decided. An id in the event with no matching row
        // is neither frozen nor unfrozen.
        for (Map.Entry<Long, BigDecimal> entry : coreBillPrePayAmt.entrySet()) {
            Long coreBillId = entry.getKey();
            BigDecimal coreBillPre = entry.getValue();
            // Decision trace: prepaid 100 with 60 paid freezes; 100 or 120 paid unfreezes; no pay
            // bill at all freezes; prepaid 0 unfreezes whatever was paid.
            if (coreBillPre == null || coreBillPre.compareTo(BigDecimal.ZERO) == 0) {
                // 没有预付金额则解冻
                unFreezeCoreBillIds.add(coreBillId);
            } else {
                BigDecimal coreSumPrePayAmt = coreBillSumPrePayMap.get(coreBillId);
                if (coreSumPrePayAmt == null) {
                    // 没有已付金额则冻结
                    freezeCoreBillIds.add(coreBillId);
                } else if (coreSumPrePayAmt.compareTo(coreBillPre) < 0) {
                    // 实付金额小于预付金额冻结
                    freezeCoreBillIds.add(coreBillId);
                } else {
                    // 实付金额不小于预付金额解冻
                    unFreezeCoreBillIds.add(coreBillId);
                }
            }
        }
        // Any entity other than the two named here gets SctmBillPrePayChangeFreeze. The three
        // callers pass only the three matching keys.
        AbstractFinApPrePayFreezeService service = "pm_purorderbill".equals(billEntity)
                ? new PurorderBillPrePayChangeFreeze() : "conm_purcontract".equals(billEntity)
                ? new ConmBillPrePayChangeFreeze() : new SctmBillPrePayChangeFreeze();

        // An empty set skips its service call, so there are at most two calls, with freeze made
        // before unfreeze.
        if (freezeCoreBillIds.size() > 0) {
            service.freeze(freezeCoreBillIds, true);
        }
        if (unFreezeCoreBillIds.size() > 0) {
            service.freeze(unFreezeCoreBillIds, false);
        }
    }

    /**
     * Returns an empty map when no pay bill matches. finApBillFreeze then freezes every bill with
     * a non-zero prepaid sum.
     */
    private Map<Long, BigDecimal> loadPayedPreBillAmt(List<Long> coreBillIds){
        // 按核心单据汇总付款单的实付金额（应付金额减退款金额）
        Map<Long, BigDecimal> coreBillSumPrePayMap = new HashMap<>(16);
        QFilter payBillFilter = new QFilter("entry.e_corebillid", "in", coreBillIds);
        payBillFilter.and("billstatus", "in", new String[]{"D", "F", "I"});
        try (DataSet prePayBills = QueryServiceHelper.queryDataSet("finapfreezepay", "cas_paybill",
                "id,entry.e_corebillid,entry.e_payableamt,entry.e_refundamt",
                new QFilter[]{payBillFilter},null)) {

        for (Row row : prePayBills) {
            Long coreBillId = row.getLong("entry.e_corebillid");
            // Each entry contributes payable minus refund, so refunds lower the paid total. For
            // example, payable 100 with refund 30 adds 70, and an entry can add a negative amount.
            BigDecimal currentPayAmt = row.getBigDecimal("entry.e_payableamt").subtract(row.getBigDecimal("entry.e_refundamt"));
            BigDecimal coreBillSumPrePayAmt = coreBillSumPrePayMap.get(coreBillId);
            if (coreBillSumPrePayAmt != null){
                coreBillSumPrePayMap.put(coreBillId,coreBillSumPrePayAmt.add(currentPayAmt));
            } else {
                coreBillSumPrePayMap.put(coreBillId,currentPayAmt);
            }
        }
        }

        return coreBillSumPrePayMap;
    }
}
