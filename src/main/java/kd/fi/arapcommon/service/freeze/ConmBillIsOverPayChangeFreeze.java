/*
 * Decides which AP bills to freeze or unfreeze for given purchase contracts, also looking at the
 * purchase orders whose entries reference them. It compares each bill's prepay amount from
 * getBillPrePayAmt with the prepaid sum from loadPayedPreBillAmt to pick contract and order ids.
 * It merges the match keys of both kinds of bill and hands everything to getNeedFreezeApBillInfo.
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
 * <p>
 * 采购合同_是否超付允许改变冻结规则
 * </p>
 */
public class ConmBillIsOverPayChangeFreeze extends PurOrderBillIsOverPayChangeFreeze {

    @Override
    protected Map<Long, Set<Long>> findNeedFreezeBill(Set<Long> ids, boolean freeze) {

        //最终需要冻结的采购订单ID
        Set<Long> needFreezePurBillIds = new HashSet<>(16);

        // 冻结的合同单据的匹配键
        Map<Long, String> coreBillKeys = coreMatchKeys(ids, "conm_purcontract");
        // 下游采购订单的  id集合
        Set<Long> purBillIds = new HashSet<>(16);
        //合同id，关联采购单ID
        Map<Long, Set<Long>> conmId2PurIds = new HashMap<>(16);

        //采购订单单据ID，是否超付
        Map<Long, Boolean> purIsAllowOverPay = new HashMap<>(16);

        // Each row is one order entry, so an order appears once for every contract it references.
        DataSet purBills = QueryServiceHelper.queryDataSet("purchange",
                "pm_purorderbill", "id,billentry.conbillid,isallowoverpay", new QFilter[]{new QFilter("billentry.conbillid", "in", ids)}, null);

        for (Row row : purBills) {

            // The allow-overpay flag is consulted only when unfreezing.
            purIsAllowOverPay.put(row.getLong("id"), row.getBoolean("isallowoverpay"));

            Long conmBillId = row.getLong("billentry.conbillid");
            purBillIds.add(row.getLong("id"));

            Set<Long> currConmBillDownConmIds = conmId2PurIds.get(conmBillId);
            if (currConmBillDownConmIds == null) {
                currConmBillDownConmIds = new HashSet<>(16);
                currConmBillDownConmIds.add(row.getLong("id"));
                conmId2PurIds.put(conmBillId, currConmBillDownConmIds);
            } else {
                currConmBillDownConmIds.add(row.getLong("id"));
            }
        }

        // Order keys are merged into the contract keys so later matching works for both kinds of
        // id.
        if (purBillIds.size() > 0) {
            Map<Long, String> purMatchKeys = coreMatchKeys(purBillIds, "pm_purorderbill");
            coreBillKeys.putAll(purMatchKeys);
        }

        Set<Long> purAndConmBillIds = new HashSet<>(16);
        purAndConmBillIds.addAll(ids);
        purAndConmBillIds.addAll(purBillIds);

        //采购订单已经有的预付款金额
        Map<Long, BigDecimal> purPrePayAmtMap = getBillPrePayAmt(purBillIds, "pm_purorderbill");
        Map<Long, BigDecimal> conmPrePayAmtMap = getBillPrePayAmt(ids, "conm_purcontract");

        // Prepaid sums for contracts and orders come back in one map keyed by bill id.
        Map<Long, BigDecimal> sumPrePayBills = loadPayedPreBillAmt(purAndConmBillIds);

        if (freeze) {
            // 判断合同是否下推了预付，或者其下游采购单是否下推了预付
            for (Long id : ids) {
                BigDecimal conmPushPreAmt = sumPrePayBills.get(id);
                Set<Long> conmDownPurBillIds = conmId2PurIds.get(id);
                // With no prepaid sum for the contract, the contract itself is frozen if it has no
                // orders; otherwise its orders decide.
                if (conmPushPreAmt == null) {

                    if (conmDownPurBillIds == null) {
                        needFreezePurBillIds.add(id);
                    } else {
                        // 下游采购单已下推预付但未付完的需要冻结
                        boolean havePushPrePurBill = false;
                        // An order counts only when it has both a prepay amount and a prepaid sum.
                        // It is frozen while the sum is below the amount: amount 500 with 300 paid
                        // freezes it, 500 paid does not.
                        for (Long purBillId : conmDownPurBillIds) {
                            BigDecimal purPreAmt = purPrePayAmtMap.get(purBillId);
                            if (purPreAmt != null) {
                                BigDecimal purPushPreAmt = sumPrePayBills.get(purBillId);
                                if (purPushPreAmt != null) {
                                    havePushPrePurBill = true;
                                    if (purPushPreAmt.compareTo(purPreAmt) < 0) {
                                        needFreezePurBillIds.add(purBillId);
                                    }
                                }
                            }
                        }
                        // If none of the orders had prepay activity, all of them are frozen.
                        if (!havePushPrePurBill) {
                            needFreezePurBillIds.addAll(conmDownPurBillIds);
                        }
                    }
                } else {

                    BigDecimal conmPreAmt = conmPrePayAmtMap.get(id);
                    if (conmPreAmt == null) {
                        continue;
                    }

                    // A contract whose prepay amount exceeds its prepaid sum, e.g. 1000 against
                    // 800, is frozen together with every order under it.
                    if (conmPreAmt.compareTo(conmPushPreAmt) > 0) {
                        needFreezePurBillIds.add(id);

                        if (conmDownPurBillIds != null) {
                            needFreezePurBillIds.addAll(conmDownPurBillIds);
                        }
                    }
                }
            }
        } else {
            // 解冻时按采购订单是否允许超付处理
            for (Long id : ids) {
                Set<Long> conmDownPurBillIds = conmId2PurIds.get(id);
                if (conmDownPurBillIds == null) {
                    needFreezePurBillIds.add(id);
                } else {

                    // For a contract with orders, each queried order that allows overpay is added;
                    // the set drops repeats across contracts.
                    for (Long purBillId : purBillIds) {

                        // 默认是超付的
                        boolean isAllowOverPay = purIsAllowOverPay.getOrDefault(purBillId, Boolean.TRUE);

                        if (isAllowOverPay) {
                            needFreezePurBillIds.add(purBillId);
                        }
                    }
                }
            }
        }

        // The chosen ids may mix contract and order ids, which is why the merged key map is passed
        // along.
        return getNeedFreezeApBillInfo(needFreezePurBillIds, freeze, coreBillKeys);
    }
}
