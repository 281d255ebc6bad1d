/*
 * Writes pending amounts from payment (refund) apply bills back to the payable or receivable bills
 * they came from, keyed by apply-bill entry id. Both public methods keep only bills whose source
 * type is a payable or receivable bill and whose status is not D. For each remaining entry they
 * take the first link source id and e_approvedseleamt into a DisposerInfo, then pass the map to
 * FinApLockWBServiceHelper or FinArLockWBServiceHelper. directWriteBack sends the difference
 * between the incoming entries and the stored ones, while deleteWriteBack sends the stored amounts
 * to the inverse methods. Before the receivable call the amounts in the shared map are negated in
 * place, after the payable call has already used them.
 */
package kd.fi.arapcommon.service.writeback.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.writeback.bill.DisposerInfo;
import kd.fi.arapcommon.service.writeback.bill.FinApLockWBServiceHelper;
import kd.fi.arapcommon.service.writeback.bill.FinArLockWBServiceHelper;

@Deprecated
public class ApplyPayWBFinBillServiceHelper {

    private static final Log logger = LogFactory.getLog(ApplyPayWBFinBillServiceHelper.class);

    /**
     * 正向 回写应收/应付单锁定信息：本次待处理金额
     *
     * @param applyPayBills 付款(退款)申请单
     */
    public static void directWriteBack(DynamicObject[] applyPayBills) {
        logger.info("ApplyPayWBFinBillServiceHelper.directWriteBack start");
        //需回写的付款(退款)申请单

        List<DynamicObject> needWriteBackFinBills = new ArrayList<>(applyPayBills.length);
        for (DynamicObject applyPayBill : applyPayBills) {
            //单据状态为D时，不执行锁定回写操作
            String status = applyPayBill.getString("billstatus");
            if ("D".equals(status)) {
                continue;
            }
            String sourceBillType = applyPayBill.getString("sourcebilltype");
            if ("ap_finapbill".equals(sourceBillType) || "ar_finarbill".equals(sourceBillType)) {
                needWriteBackFinBills.add(applyPayBill);
            }
        }
        // If no input bill passes the status and source-type filter, the method returns before
        // loading anything.
        if (needWriteBackFinBills.isEmpty()) {
            return;
        }

        //最新付款(退款)申请单id
        Set<Long> payBillIds = new HashSet<>(needWriteBackFinBills.size());
        //付款(退款)申请单分录id:关联应收/应付单单据id、本次待处理金额
        Map<Long, DisposerInfo> payApplyEntryMap = new HashMap<>(8);

        //需回写的 应付/应收单id
        Set<Long> needWBFinApIds = new HashSet<>(8), needWBFinArIds = new HashSet<>(8);

        for (DynamicObject payBill : needWriteBackFinBills) {
            long payBillId = payBill.getLong("id");
            // An id of 0 is not added, so such a bill has no stored copy to subtract and its
            // entries are written back at their full amount.
            if (payBillId != 0L) {
                payBillIds.add(payBillId);
            }
            String sourceBillType = payBill.getString("sourcebilltype");
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                DynamicObjectCollection entryLks = entry.getDynamicObjectCollection("entry_lk");
                // Only the first link row of an entry is read; entries without link rows or with
                // source id 0 stay out of the map and get no write-back.
                if (entryLks.size() > 0) {
                    Long sourceId = (Long) entryLks.get(0).get("entry_lk_sbillid");
                    if (sourceId != 0L) {
                        BigDecimal disposeAmt = entry.getBigDecimal("e_approvedseleamt");
                        // The map is keyed by apply entry id so the stored copy of the same entry
                        // can be matched below; the source type of the whole bill decides whether
                        // the source id goes into the payable or the receivable set.
                        payApplyEntryMap.put(entry.getLong("id"), new DisposerInfo(sourceId, disposeAmt));
                        if ("ap_finapbill".equals(sourceBillType)) {
                            needWBFinApIds.add(sourceId);
                        }
                        if ("ar_finarbill".equals(sourceBillType)) {
                            needWBFinArIds.add(sourceId);
                        }
                    }
                }
            }
        }


        //数据库中的付款(退款)申请单
        Map<Long, DisposerInfo> payBillEntryMapOfDB = new HashMap<>(8);
        //获取数据库应付/应收单回写信息
        String selector = "sourcebilltype,applyamount,approvalamount,e_payamount,e_applyamount,e_approvedamt,e_approvedseleamt,entry_lk_sbillid";
        // Loads the stored copies of the same apply bills by id. Their source ids are also added
        // to the sets, so a fin bill linked only in the stored version is written back too.
        DynamicObject[] payBillOfDBs = BusinessDataServiceHelper.load("ap_payapply", selector,
                new QFilter[]{new QFilter("id", "in", payBillIds)});

        for (DynamicObject payBillOfDB : payBillOfDBs) {
            String sourceBillType = payBillOfDB.getString("sourcebilltype");
            DynamicObjectCollection entries = payBillOfDB.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                DynamicObjectCollection entryLks = entry.getDynamicObjectCollection("entry_lk");
                if (entryLks.size() > 0) {
                    Long sourceId = (Long) entryLks.get(0).get("entry_lk_sbillid");
                    if (sourceId != 0L) {
                        BigDecimal disposeAmt = entry.getBigDecimal("e_approvedseleamt");
                        payBillEntryMapOfDB.put(entry.getLong("id"), new DisposerInfo(sourceId, disposeAmt));
                        if ("ap_finapbill".equals(sourceBillType)) {
                            needWBFinApIds.add(sourceId);
                        }
                        if ("ar_finarbill".equals(sourceBillType)) {
                            needWBFinArIds.add(sourceId);
                        }
                    }
                }
            }
        }
        //更新回写金额(本次待处理金额):
        // 1.数据库分录在入参中存在： 金额=付款(退款)申请单入参分录-付款(退款)申请单数据库分录
        // 2.数据库分录在入参中不存在： 金额=0-付款(退款)申请单数据库分录
        for (Map.Entry<Long, DisposerInfo> entry : payBillEntryMapOfDB.entrySet()) {
            Long entryId = entry.getKey();
            DisposerInfo value = entry.getValue();
            // Turns amounts into deltas. An entry present in both gets incoming minus stored, e.g.
            // 300 posted against 200 stored gives 100. An entry that is only stored gets 0 minus
            // stored, e.g. -200. An entry that is only incoming keeps its full amount.
            if(payApplyEntryMap.get(entryId) != null) {
                DisposerInfo disposerInfo = payApplyEntryMap.get(entryId);
                // Mutates the DisposerInfo built from the input in place; the put stores the same
                // object again.
                disposerInfo.setDisposeAmt(disposerInfo.getDisposeAmt().subtract(value.getDisposeAmt()));
                payApplyEntryMap.put(entryId,disposerInfo);
            }else {
                value.setDisposeAmt(BigDecimal.ZERO.subtract(value.getDisposeAmt()));
                payApplyEntryMap.put(entryId, value);
            }
        }






        // Both helpers receive the whole map, with entries from payable and receivable bills
        // alike; the id set tells which fin bills to update.
        if (needWBFinApIds.size() > 0) {
            logger.info("ApplyPayWBFinBillServiceHelper.directWriteBack FinApBill");
            // 回写应付单锁定信息
            FinApLockWBServiceHelper.directWriteBack(needWBFinApIds, payApplyEntryMap);
        }
        if (needWBFinArIds.size() > 0) {
            logger.info("ApplyPayWBFinBillServiceHelper.directWriteBack FinArBill");
            // 回写应收单锁定信息，金额取反
            for (Map.Entry<Long, DisposerInfo> entry : payApplyEntryMap.entrySet()) {
                // Negates every value in place after the payable call has used the map, so a delta
                // of 100 reaches the receivable helper as -100; the sign change stays on these
                // shared objects.
                DisposerInfo dispoerInfo = entry.getValue();
                dispoerInfo.setDisposeAmt(dispoerInfo.getDisposeAmt().negate());
            }
            FinArLockWBServiceHelper.directWriteBack(needWBFinArIds, payApplyEntryMap);
        }
        logger.info("ApplyPayWBFinBillServiceHelper.directWriteBack end");
    }


    /**
     * 逆向 回写应收/应付单锁定信息：本次待处理金额
     *
     * @param applyPayBills 付款(退款)申请单
     */
    public static void deleteWriteBack(DynamicObject[] applyPayBills) {
        logger.info("ApplyPayWBFinBillServiceHelper.deleteWriteBack start");
        //需回写的付款(退款)申请单

        List<DynamicObject> needWriteBackFinBills = new ArrayList<>(applyPayBills.length);
        for (DynamicObject applyPayBill : applyPayBills) {
            //单据状态为D时，不执行锁定回写操作
            String status = applyPayBill.getString("billstatus");
            if ("D".equals(status)) {
                continue;
            }
            String sourceBillType = applyPayBill.getString("sourcebilltype");
            if ("ap_finapbill".equals(sourceBillType) || "ar_finarbill".equals(sourceBillType)) {
                needWriteBackFinBills.add(applyPayBill);
            }
        }
        if (needWriteBackFinBills.isEmpty()) {
            return;
        }
        //付款(退款)申请单分录id:关联应收/应付单单据id、本次待处理金额
        Map<Long, DisposerInfo> disposeAmtMap = new HashMap<>(8);

        //需回写的 应付/应收单id
        Set<Long> needWBFinApIds = new HashSet<>(8), needWBFinArIds = new HashSet<>(8);

        // Only the ids of the filtered input bills are used. The amounts come from the stored
        // copies loaded next, so unsaved changes on the input objects do not affect this
        // write-back.
        Set<Long> payBillIds = needWriteBackFinBills.stream().map(payBill -> payBill.getLong("id")).collect(Collectors.toSet());
        //获取数据库应付/应收单回写信息
        String selector = "sourcebilltype,applyamount,approvalamount,e_payamount,e_applyamount,e_approvedamt,e_approvedseleamt,entry_lk_sbillid";
        DynamicObject[] payBills = BusinessDataServiceHelper.load("ap_payapply", selector,
                new QFilter[]{new QFilter("id", "in", payBillIds)});

        for (DynamicObject payBill : payBills) {
            String sourceBillType = payBill.getString("sourcebilltype");
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                DynamicObjectCollection entryLks = entry.getDynamicObjectCollection("entry_lk");
                if (entryLks.size() > 0) {
                    Long sourceId = (Long) entryLks.get(0).get("entry_lk_sbillid");
                    if (sourceId != 0L) {
                        BigDecimal disposeAmt = entry.getBigDecimal("e_approvedseleamt");
                        // Each entry contributes its full stored amount rather than a difference,
                        // and the map goes to the inverse methods of the helpers.
                        disposeAmtMap.put(entry.getLong("id"), new DisposerInfo(sourceId, disposeAmt));
                        if ("ap_finapbill".equals(sourceBillType)) {
                            needWBFinApIds.add(sourceId);
                        }
                        if ("ar_finarbill".equals(sourceBillType)) {
                            needWBFinArIds.add(sourceId);
                        }
                    }
                }
            }
        }

        if (needWBFinApIds.size() > 0) {
            logger.info("ApplyPayWBFinBillServiceHelper.deleteWriteBack FinApBill");
            // 反写应付单锁定信息
            FinApLockWBServiceHelper.inverseWriteBack(needWBFinApIds, disposeAmtMap);
        }
        if (needWBFinArIds.size() > 0) {
            logger.info("ApplyPayWBFinBillServiceHelper.deleteWriteBack FinArBill");
            // 反写应收单锁定信息，金额取反
            for (Map.Entry<Long, DisposerInfo> entry : disposeAmtMap.entrySet()) {
                DisposerInfo dispoerInfo = entry.getValue();
                // Same in-place negation as in directWriteBack, done after the payable inverse
                // call, so a stored 200 reaches the receivable helper as -200.
                dispoerInfo.setDisposeAmt(dispoerInfo.getDisposeAmt().negate());
            }
            FinArLockWBServiceHelper.inverseWriteBack(needWBFinArIds, disposeAmtMap);
        }
        logger.info("ApplyPayWBFinBillServiceHelper.deleteWriteBack end");
    }
}
