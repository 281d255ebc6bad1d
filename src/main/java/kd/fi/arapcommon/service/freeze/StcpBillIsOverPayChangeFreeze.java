/*
 * Finds the payables to freeze or unfreeze for sctm_scpo core bills whose prepayment is not yet
 * finished. The incoming ids are treated as core bill ids. getUnFinishPrePayCoreBill compares the
 * net amount already prepaid on each core bill, from loadPayedPreBillAmt, with the sum of its
 * prepay plan rows, and keeps the bills that fall short. Only those bills go on to the inherited
 * coreMatchKeys and getNeedFreezeApBillInfo.
 */
package kd.fi.arapcommon.service.freeze;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分包合同是否超付发生变化的冻结逻辑
 *
 */
public class StcpBillIsOverPayChangeFreeze extends PurOrderBillIsOverPayChangeFreeze {

    /**
     * Steps 2 and 3 work only on the core bills with unfinished prepayment found in step 1.
     */
    @Override
    protected Map<Long, Set<Long>> findNeedFreezeBill(Set<Long> ids, boolean freeze) {
        // 1.找出所有形成了未完成预付的核心单据信息
        Set<Long> unFinishPrePayCoreBillIds = this.getUnFinishPrePayCoreBill(ids, "sctm_scpo");
        // 2.找到所有核心单据匹配的应付单和付款单信息
        Map<Long, String> coreBillKeys = this.coreMatchKeys(unFinishPrePayCoreBillIds, "sctm_scpo");
        // 3.找出需要冻结或解冻的应付单
        return this.getNeedFreezeApBillInfo(unFinishPrePayCoreBillIds, freeze, coreBillKeys);
    }

    @Override
    protected Map<Long, BigDecimal> loadPayedPreBillAmt(Set<Long> coreBillIds) {
        Map<Long, BigDecimal> coreBillSumPrePayMap = new HashMap<Long, BigDecimal>(16);
        QFilter payBillFilter = new QFilter("entry.e_corebillid", "in", coreBillIds);
        payBillFilter.and("billstatus", "in", new String[]{"D", "F", "I"});
        payBillFilter.and("paymenttype.biztype", "=", "202");
        DataSet prePayBills = QueryServiceHelper.queryDataSet("finapfreezepay", "cas_paybill", "id,entry.e_corebillid,entry.e_payableamt,entry.e_refundamt", new QFilter[]{payBillFilter}, null);

        for (Row row : prePayBills) {
            Long coreBillId = row.getLong("entry.e_corebillid");
            // The refund is taken off each entry's payable amount, so a fully refunded entry adds
            // zero to the sum.
            BigDecimal currentPayAmt = row.getBigDecimal("entry.e_payableamt").subtract(row.getBigDecimal("entry.e_refundamt"));
            BigDecimal coreBillSumPrePayAmt = coreBillSumPrePayMap.get(coreBillId);
            if (coreBillSumPrePayAmt != null) {
                coreBillSumPrePayMap.put(coreBillId, coreBillSumPrePayAmt.add(currentPayAmt));
            } else {
                coreBillSumPrePayMap.put(coreBillId, currentPayAmt);
            }
        }

        return coreBillSumPrePayMap;
    }

    /**
     * coreBillEntity picks which entry holds the payment plan. A core bill counts as unfinished
     * when its net prepaid sum is below the total of its prepay plan amounts, or when it has no
     * qualifying paybill at all.
     */
    protected Set<Long> getUnFinishPrePayCoreBill(Set<Long> ids, String coreBillEntity) {
        // 1、统计该批核心单据下所有已经生成的预付款信息
        Map<Long, BigDecimal> sumPrePayBills = this.loadPayedPreBillAmt(ids);
        // 2、统计出每张核心单据上的预付金额
        Map<Long, BigDecimal> coreBillPrePayAmt = new HashMap<Long, BigDecimal>(16);
        QFilter filter = new QFilter("id", "in", ids);
        String selectors;
        if ("pm_purorderbill".equals(coreBillEntity)) {
            selectors = "id,purbillentry_pay.payamount payamount,purbillentry_pay.isprepay isprepay";
        } else if ("conm_purcontract".equals(coreBillEntity)) {
            selectors = "id,payentry.payamount payamount,payentry.isprepay isprepay";
        } else {
            selectors = "id,billentry_pay.payamount payamount,billentry_pay.isprepay isprepay";
        }

        DataSet purDataSet = QueryServiceHelper.queryDataSet("finapfreeze", coreBillEntity, selectors, new QFilter[]{filter}, null);
        for (Row row : purDataSet) {
            Long purBillId = row.getLong("id");
            BigDecimal sumPurPerAmt = coreBillPrePayAmt.get(purBillId);
            // Rows not flagged as prepay add zero. A bill with no prepay rows still gets an entry
            // with total 0.
            BigDecimal curPreAmt = row.getBoolean("isprepay") ? row.getBigDecimal("payamount") : BigDecimal.ZERO;
            if (sumPurPerAmt == null) {
                coreBillPrePayAmt.put(purBillId, curPreAmt);
            } else {
                coreBillPrePayAmt.put(purBillId, sumPurPerAmt.add(curPreAmt));
            }
        }

        // 3、已生成的预付款不小于预付金额的核心单据视为已完成预付，其余为未完成预付
        Set<Long> unFinishPrePayCoreBillIds = new HashSet<Long>(16);
        for (Map.Entry<Long, BigDecimal> entry : coreBillPrePayAmt.entrySet()) {
            Long coreBillId = entry.getKey();
            BigDecimal preAmt = entry.getValue();
            BigDecimal sumPreAmt = sumPrePayBills.get(coreBillId);
            // A missing sum counts as unfinished even when preAmt is 0. With preAmt 1000, a paid
            // sum of 800 is unfinished, while 1000 or 1200 counts as finished. Bills not returned
            // by the core bill query never appear in the result.
            if (sumPreAmt == null || sumPreAmt.compareTo(preAmt) < 0) {
                unFinishPrePayCoreBillIds.add(coreBillId);
            }
        }

        return unFinishPrePayCoreBillIds;
    }
}
