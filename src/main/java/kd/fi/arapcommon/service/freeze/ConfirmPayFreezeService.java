/*
 * Works out which finance AP bills to freeze or unfreeze after pay bills are confirmed, counting
 * only pay bills whose payment type has biz type 202. findNeedFreezeBill first calls
 * getFreezeCoreBillIds. That method sums the net prepaid amount for each core bill. It keeps only
 * core bills whose sum reaches the prepay amount returned by queryHadPrePayInTranSit.
 * findNeedFreezeBillIdByCoreBill then matches AP bill entries to those core bills, or to their
 * contract, by a key made of bill id, settlement org and supplier master id. The inherited
 * supplierMasterIds and settleModelMap caches are filled on demand and reused across rows.
 */
package kd.fi.arapcommon.service.freeze;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * <p>
 * 应付确认单冻结
 * </p>
 */
public class ConfirmPayFreezeService extends AbstractFinApPrePayFreezeService {

    /**
     * The key-matching step only sees core bills whose prepay the first step found fully covered,
     * so the two calls must run in this order.
     */
    @Override
    protected Map<Long, Set<Long>> findNeedFreezeBill(Set<Long> ids, boolean freeze) {
        Map<String, Set<Long>> coreBillMap = getFreezeCoreBillIds(ids, freeze);
        return findNeedFreezeBillIdByCoreBill(coreBillMap, freeze);
    }

    /**
     * Returns, per core bill type, the ids of core bills from the given pay bills whose prepaid
     * total is at least their prepay amount. Example: an order has prepay 1000. A given pay bill
     * entry has payable 600 and refund 0. Another pay bill in status D has payable 500 and refund
     * 100. The sum is 600 + 400 = 1000, so the order is returned.
     */
    public Map<String, Set<Long>> getFreezeCoreBillIds(Set<Long> ids, boolean freeze) {

        // 已经有核心单据进行预付款的，业务类型 -- 单据Id
        Map<String, Set<Long>> hadPrePayCoreBillMap = new HashMap<>(16);
        // 预付全部完成的单据-- 业务类型 -- 单据Id
        Map<String, Set<Long>> hadFinishPayPreBillMap = new HashMap<>(16);
        // 核心单据id，合计预付
        Map<Long, BigDecimal> coreBillSumPrePayMap = new HashMap<>(16);
        // 应付核心单据id

        Set<Long> hadPrePayAmtCoreBillIds = new HashSet<>(16);

        // Entry-level fields make each row one pay bill entry, so one pay bill can contribute
        // several core bills.
        DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "entry.e_corebillid,entry.e_corebilltype,entry.e_payableamt,entry.e_refundamt",
                new QFilter[]{new QFilter("id", "in", ids), new QFilter("paymenttype.biztype", "=", "202")});
        for (DynamicObject bill : payBills) {
            Long coreBillId = bill.getLong("entry.e_corebillid");
            // Entries not linked to a core bill carry id 0 and are ignored.
            if (coreBillId.longValue() == 0L) {
                continue;
            }

            String coreBillType = bill.getString("entry.e_corebilltype");

            // Only the core bill types pm_purorderbill, conm_purcontract, sctm_scpo and
            // pm_om_purorderbill are tracked. The same four sets are handed to
            // queryHadPrePayInTranSit below.
            if (!"pm_purorderbill".equals(coreBillType) && !"conm_purcontract".equals(coreBillType) && !"sctm_scpo".equals(coreBillType) && !"pm_om_purorderbill".equals(coreBillType)) {
                continue;
            }

            hadPrePayAmtCoreBillIds.add(coreBillId);
            Set<Long> coreBillIds = hadPrePayCoreBillMap.get(coreBillType);
            if (coreBillIds == null) {
                coreBillIds = new HashSet<>(16);
                coreBillIds.add(coreBillId);
                hadPrePayCoreBillMap.put(coreBillType, coreBillIds);
            } else {
                coreBillIds.add(coreBillId);
            }

            // Net prepaid per entry is payable minus refunded, e.g. 600 - 100 = 500. It is
            // accumulated per core bill across all given entries.
            BigDecimal curBillPreAmt = bill.getBigDecimal("entry.e_payableamt").subtract(bill.getBigDecimal("entry.e_refundamt"));

            BigDecimal coreBillSumPreAmt = coreBillSumPrePayMap.get(coreBillId);
            if (coreBillSumPreAmt == null) {
                coreBillSumPrePayMap.put(coreBillId, curBillPreAmt);
            } else {
                coreBillSumPrePayMap.put(coreBillId, coreBillSumPreAmt.add(curBillPreAmt));
            }

        }

        // Gets each core bill's prepay amount from the inherited helper. A type with no collected
        // entries is passed as null, because the map has no key for it.
        Map<Long, BigDecimal> coreBillPrePayAmt = queryHadPrePayInTranSit(hadPrePayCoreBillMap.get("pm_purorderbill"),
                hadPrePayCoreBillMap.get("conm_purcontract"), hadPrePayCoreBillMap.get("sctm_scpo"),
                hadPrePayCoreBillMap.get("pm_om_purorderbill"), freeze);
        // 从付款单中查询已经有的预付金额
        QFilter payBillFilter = new QFilter("entry.e_corebillid", "in", hadPrePayAmtCoreBillIds);
        // Other pay bills only count when in status D, F or I. The given pay bills were already
        // counted above whatever their status.
        payBillFilter.and("billstatus", "in", new String[]{"D", "F", "I"});

        DataSet prePayBills = QueryServiceHelper.queryDataSet("finapfreezepay", "cas_paybill", "id,entry.e_corebillid,entry.e_payableamt,entry.e_refundamt",
                new QFilter[]{payBillFilter}, null);
        for (Row row : prePayBills) {
            Long payBillId = row.getLong("id");
            // Given pay bills are skipped so their amounts are not added twice.
            if (ids.contains(payBillId)) {
                continue;
            }

            Long coreBillId = row.getLong("entry.e_corebillid");

            BigDecimal currentPayAmt = row.getBigDecimal("entry.e_payableamt").subtract(row.getBigDecimal("entry.e_refundamt"));
            BigDecimal coreBillSumPrePayAmt = coreBillSumPrePayMap.get(coreBillId);

            // Rows whose core bill has no running total are ignored, so only core bills taken from
            // the given pay bills are increased.
            if (coreBillSumPrePayAmt != null) {
                coreBillSumPrePayMap.put(coreBillId, coreBillSumPrePayAmt.add(currentPayAmt));
            }

        }

        for (Map.Entry<String, Set<Long>> entry : hadPrePayCoreBillMap.entrySet()) {
            String coreBillType = entry.getKey();
            Set<Long> coreBillIds = entry.getValue();

            for (Long coreBillId : coreBillIds) {
                BigDecimal corePreAmt = coreBillPrePayAmt.get(coreBillId);
                // No prepay amount came back for this core bill, so it can't be judged fully paid
                // and is left out.
                if (corePreAmt == null) {
                    continue;
                }

                BigDecimal coreSumPayPreAmt = coreBillSumPrePayMap.get(coreBillId);
                // Reaching or passing the prepay amount counts as complete: a sum of 1000 against
                // 1000 is kept, 999 is not. The sum is never null here, because every id in
                // hadPrePayCoreBillMap got a total in the first loop.
                if (coreSumPayPreAmt.compareTo(corePreAmt) >= 0) {
                    Set<Long> hadFinishPrecoreBillIds = hadFinishPayPreBillMap.get(coreBillType);
                    if (hadFinishPrecoreBillIds == null) {
                        hadFinishPrecoreBillIds = new HashSet<>(16);
                        hadFinishPrecoreBillIds.add(coreBillId);
                        hadFinishPayPreBillMap.put(coreBillType, hadFinishPrecoreBillIds);
                    } else {
                        hadFinishPrecoreBillIds.add(coreBillId);
                    }
                }
            }
        }

        return hadFinishPayPreBillMap;
    }

    /**
     * Maps each finance AP bill id to the core bill ids of its entries that match a given core
     * bill by the key id_settleOrg_supplierMasterId. When freezing, entries with no unsettled
     * amount are skipped if the org's AP settle parameter is 1.
     */
    public Map<Long, Set<Long>> findNeedFreezeBillIdByCoreBill(Map<String, Set<Long>> coreBillIdMap, boolean freeze) {
        Map<Long, Set<Long>> finApFreezeInfo = new HashMap<>(16);
        Map<Long, String> coreBillKeys = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> entrySet : coreBillIdMap.entrySet()) {
            String coreBillType = entrySet.getKey();
            Set<Long> coreBillIds = entrySet.getValue();

            // Runs one query per core bill type, using the map key as the entity name, so each key
            // must be a queryable entity.
            DataSet coreBillDataSet = QueryServiceHelper.queryDataSet("finapfreeze", coreBillType, "id,invoicesupplier,billentry.entrysettleorg", new QFilter[]{new QFilter("id", "in", coreBillIds)}, null);
            for (Row row : coreBillDataSet) {
                Long billId = row.getLong("id");
                // Only the first row per bill builds its key, so the settlement org of the first
                // entry row returned is the one matched.
                if (coreBillKeys.get(billId) == null) {
                    Long asstactId = row.getLong("invoicesupplier");
                    // The invoice supplier is resolved to its master id through the cache.
                    // bd_supplier is loaded only on a miss.
                    Long masterId = supplierMasterIds.get(asstactId);
                    if (masterId == null) {
                        DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier",
                                "id,masterid", new QFilter[]{new QFilter("id", "=", asstactId)});
                        if (supplier == null) {
                            // A supplier that can't be loaded leaves the core bill without a key,
                            // so no AP bill can match it.
                            continue;
                        }
                        masterId = supplier.getLong("masterid");
                        supplierMasterIds.put(supplier.getLong("id"), masterId);
                    }
                    // Example key: core bill 101, settlement org 5 and supplier master 9 give
                    // 101_5_9.
                    coreBillKeys.put(billId, billId + "_" + row.getLong("billentry.entrysettleorg") + "_" + masterId);
                }
            }
        }

        // Selects entries of AP bills in status C, with neither written-off flag set, whose core
        // bill id is one of the keyed bills.
        DataSet finApBills = QueryServiceHelper.queryDataSet("apfreeze", "ap_finapbill", "id,org.id,asstact.id,detailentry.corebillid,detailentry.e_conbillid,detailentry.e_expensebillids_tag," +
                        "detailentry.e_pricetaxtotal,detailentry.unsettleamt",
                new QFilter[]{new QFilter("detailentry.corebillid", "in",
                        coreBillKeys.keySet()), new QFilter("iswrittenoff", "=", Boolean.FALSE), new QFilter("hadwrittenoff", "=", Boolean.FALSE), new QFilter("billstatus", "=", "C")

                },
                null);
        for (Row row : finApBills) {

            // Entries with a negative price-tax total are never included.
            BigDecimal pricetaxtotal = row.getBigDecimal("detailentry.e_pricetaxtotal");
            if (pricetaxtotal.compareTo(BigDecimal.ZERO) < 0) {
                continue;
            }

            // Entries carrying expense bill ids are left out.
            String expenseBillIds = row.getString("detailentry.e_expensebillids_tag");
            if (expenseBillIds != null && !"".equals(expenseBillIds)) {
                continue;
            }

            Long orgId = row.getLong("org.id");
            BigDecimal unSettleAmt = row.getBigDecimal("detailentry.unsettleamt");

            // The AP settle parameter is fetched once per org and then cached.
            Integer settleModel = settleModelMap.get(orgId);
            if (settleModel == null) {
                settleModel = ArApHelper.getApSettleParam(orgId);
                settleModelMap.put(orgId, settleModel);
            }

            // The unsettled-amount check applies only when freezing; unfreezing keeps such
            // entries.
            if (freeze) {
                if (1 == settleModel && unSettleAmt.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
            }

            Long finApBillId = row.getLong("id");
            Long coreBillId = row.getLong("detailentry.corebillid");

            Long asstactId = row.getLong("asstact.id");
            Long masterId = supplierMasterIds.get(asstactId);
            if (masterId == null) {
                DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier",
                        "id,masterid", new QFilter[]{new QFilter("id", "=", asstactId)});
                if (supplier == null) {
                    continue;
                }
                masterId = supplier.getLong("masterid");
                supplierMasterIds.put(supplier.getLong("id"), masterId);
            }

            // The AP entry's org and supplier master must equal the core bill's settlement org and
            // supplier master. For core bill 101 keyed 101_5_9, an AP entry with org 5 and master
            // 9 matches; one with org 6 does not.
            String matchKey = coreBillId + "_" + orgId + "_" + masterId;
            if (matchKey.equals(coreBillKeys.get(coreBillId))) {
                // 是要冻结的单据，需要将这个单据相应的下游冻结
                Set<Long> coreBillIds = finApFreezeInfo.get(finApBillId);
                if (coreBillIds == null) {
                    coreBillIds = new HashSet<>(16);
                    coreBillIds.add(coreBillId);
                    finApFreezeInfo.put(finApBillId, coreBillIds);
                } else {
                    coreBillIds.add(coreBillId);
                }
            }
        }

        // AP bills linked through the contract field are added as well, but only when contracts
        // are among the core bills.
        Set<Long> conBillIds = coreBillIdMap.get("conm_purcontract");
        if (conBillIds != null) {
            // This query matches the contract field against every keyed id and has no billstatus
            // condition, unlike the one above.
            finApBills = QueryServiceHelper.queryDataSet("apfreeze", "ap_finapbill", "id,org.id,asstact.id,detailentry.corebillid,detailentry.e_conbillid,detailentry.e_expensebillids_tag," +
                            "detailentry.e_pricetaxtotal,detailentry.unsettleamt",
                    new QFilter[]{new QFilter("detailentry.e_conbillid", "in",
                            coreBillKeys.keySet()), new QFilter("iswrittenoff", "=", Boolean.FALSE), new QFilter("hadwrittenoff", "=", Boolean.FALSE)

                    },
                    null);

            for (Row row : finApBills) {

                BigDecimal pricetaxtotal = row.getBigDecimal("detailentry.e_pricetaxtotal");
                if (pricetaxtotal.compareTo(BigDecimal.ZERO) < 0) {
                    continue;
                }
                String expenseBillIds = row.getString("detailentry.e_expensebillids_tag");
                if (expenseBillIds != null && !"".equals(expenseBillIds)) {
                    continue;
                }

                Long finApBillId = row.getLong("id");
                Long coreBillId = row.getLong("detailentry.corebillid");
                Long conBillId = row.getLong("detailentry.e_conbillid");
                Long orgId = row.getLong("org.id");
                BigDecimal unSettleAmt = row.getBigDecimal("detailentry.unsettleamt");

                Integer settleModel = settleModelMap.get(orgId);
                if (settleModel == null) {
                    settleModel = ArApHelper.getApSettleParam(orgId);
                    settleModelMap.put(orgId, settleModel);
                }

                if (freeze) {
                    if (1 == settleModel && unSettleAmt.compareTo(BigDecimal.ZERO) <= 0) {
                        continue;
                    }
                }

                Long asstactId = row.getLong("asstact.id");
                Long masterId = supplierMasterIds.get(asstactId);
                if (masterId == null) {
                    DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier",
                            "id,masterid", new QFilter[]{new QFilter("id", "=", asstactId)});
                    if (supplier == null) {
                        continue;
                    }
                    masterId = supplier.getLong("masterid");
                    supplierMasterIds.put(supplier.getLong("id"), masterId);
                }

                // Matching uses the contract's key, but the value recorded is the entry's core
                // bill id.
                String matchKey = conBillId + "_" + orgId + "_" + masterId;
                if (matchKey.equals(coreBillKeys.get(conBillId))) {
                    // 是要冻结的单据，需要将这个单据相应的下游冻结
                    Set<Long> coreBillIds = finApFreezeInfo.get(finApBillId);
                    if (coreBillIds == null) {
                        coreBillIds = new HashSet<>(16);
                        coreBillIds.add(coreBillId);
                        finApFreezeInfo.put(finApBillId, coreBillIds);
                    } else {
                        coreBillIds.add(coreBillId);
                    }
                }
            }
        }
        return finApFreezeInfo;
    }
}
