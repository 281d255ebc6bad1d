/*
 * Writes settlement results back onto receivable bills when the other side is an adjustment bill.
 * doWriteBack hands off to the parent unless the scheme's settle entry parameter is not 1 and
 * isAsMain is set. In that case it runs four passes in a fixed order over state shared with the
 * parent: head amounts from headNeedWBAmtMap, plan entries from entryIdToSettleRecordMap, detail
 * entries through wbDetailEntry, and then head settle status. wbDetailEntry loads the adjustment
 * bills named by the settle records and applies their amounts, summed per source entry, to the
 * bill's detail entries.
 */
package kd.fi.arapcommon.service.settle.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

public class FinArAdjustSettleWriteBacker extends FinArSettleWriteBacker {

    /**
     * The parent's write-back runs when the settle entry parameter equals 1 or isAsMain is false;
     * only the remaining case takes the custom sequence.
     */
    @Override
    protected void doWriteBack(List<SettleRecordVO> settleRecordVOList) {
        if (1 == scheme.getSettleEntryParam()) {
            super.doWriteBack(settleRecordVOList);
        } else if (isAsMain) {
            logger.info("settle writeback head start");
            headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
                DynamicObject bill = billMap.get(billId);
                super.wbHead(bill, headWBAmtInfo);
            });
            logger.info("settle writeback head end");

            // 更新核销金额
            logger.info("settle writeback mainentry start");
            entryIdToSettleRecordMap.forEach((entryId, resultList) -> {
                DynamicObject entry = billEntryMap.get(entryId);
                super.wbPlanEntryByEntryId(entry, resultList);
            });
            logger.info("settle writeback mainentry end");

            // 更新明细分录
            logger.info("settle writeback asstentry start");
            wbDetailEntry(settleRecordVOList);
            logger.info("settle writeback asstentry end");

            // Settle status is set in its own final loop, so for every bill it runs only after all
            // the amount passes above have finished.
            logger.info("settle writeback head status start");
            headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
                DynamicObject bill = billMap.get(billId);
                super.wbHeadSettleStatus(bill);
            });
            logger.info("settle writeback head status end");
        } else {
            super.doWriteBack(settleRecordVOList);
        }
    }

    /**
     * 根据调整单回写明细分录
     */
    private void wbDetailEntry(List<SettleRecordVO> settleRecordVOList) {
        // Gathers the main bill plan entry ids and the adjustment bill ids. The plan entry ids go
        // into a map whose key equals its value and which is used only for lookups; the bill ids
        // come from every record entry.
        Set<Long> adjustBillIds = new HashSet<>(8);
        Map<Long, Long> sourceBillPlanEntryIdMap = new HashMap<>(8);
        for (SettleRecordVO vo : settleRecordVOList) {
            long mainBillEntryId = vo.getMainBillEntryId();
            sourceBillPlanEntryIdMap.put(mainBillEntryId, mainBillEntryId);

            List<SettleRecordEntryVO> entrys = vo.getEntrys();
            for (SettleRecordEntryVO entry : entrys) {
                long billId = entry.getBillId();
                adjustBillIds.add(billId);
            }
        }

        // The ids sit in a set, so an adjustment bill named by several records is loaded once.
        DynamicObject[] adjustBills = BusinessDataServiceHelper.load(entityName, String.join(",", getAdjustBillSelector()),
                new QFilter[] {new QFilter("id", "in", adjustBillIds)});

        // Sums the adjustment amount and its local amount per source detail entry id, so several
        // adjustment lines on one entry become one total. For example, lines of -100 and -50 on
        // source entry 5 give 5 -> -150.
        Map<Long, WBAmtInfo> detailDisposeAmtMap = new HashMap<>(8);
        for (DynamicObject adjustBill : adjustBills) {
            DynamicObjectCollection adjustDetailEntries = adjustBill.getDynamicObjectCollection(billModel.ENTRY);

            for (DynamicObject adjustDetailEntry : adjustDetailEntries) {
                long sourceEntryId = adjustDetailEntry.getLong(billModel.E_SOURCEBILLENTRYID);
                BigDecimal disposeAmt = adjustDetailEntry.getBigDecimal(billModel.E_PRICETAXTOTAL); // 调整金额
                BigDecimal disposeLocalAmt = adjustDetailEntry.getBigDecimal(billModel.E_PRICETAXTOTALLOC); // 调整金额本位币

                WBAmtInfo wbAmtInfo = detailDisposeAmtMap.get(sourceEntryId);
                if (wbAmtInfo == null) {
                    detailDisposeAmtMap.put(sourceEntryId, new WBAmtInfo(disposeAmt, disposeLocalAmt));
                } else {
                    wbAmtInfo.wbAmt = wbAmtInfo.wbAmt.add(disposeAmt);
                    wbAmtInfo.wbLocalAmt = wbAmtInfo.wbLocalAmt.add(disposeLocalAmt);
                }
            }
        }
        // 按拆分维度id记录是否有计划行参与本次核销
        Map<Long, Boolean> dimensionIdIsExit = new HashMap<>(8);
        // A split dimension becomes TRUE once any of its plan entries is among the main entries
        // settled now. The guard stops a later FALSE from overwriting it, so plan entries A (not
        // settled) and B (settled) in one dimension give TRUE in either order.
        for (Map.Entry<Long, DynamicObject> planEntrySet : billEntryMap.entrySet()) {
            Long planEntryId = planEntrySet.getKey();
            DynamicObject planEntry = planEntrySet.getValue();
            Boolean isExist = dimensionIdIsExit.get(planEntry.getLong(billModel.P_SPLITDIMENSION_ID));
            if (isExist == null || !isExist) {
                if (sourceBillPlanEntryIdMap.get(planEntryId) == null) {
                    dimensionIdIsExit.put(planEntry.getLong(billModel.P_SPLITDIMENSION_ID), Boolean.FALSE);
                } else {
                    dimensionIdIsExit.put(planEntry.getLong(billModel.P_SPLITDIMENSION_ID), Boolean.TRUE);
                }
            }
        }

        // Only detail entries that have summed adjustment amounts and whose split dimension is
        // marked TRUE are updated.
        headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
            DynamicObject bill = billMap.get(billId);
            DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection(billModel.ENTRY);

            for (DynamicObject detailEntry : detailEntries) {
                long entryId = detailEntry.getLong("id");
                WBAmtInfo detailWbAmtInfo = detailDisposeAmtMap.get(entryId);
                if (detailWbAmtInfo == null) {
                    continue;
                }
                Boolean isNeedWBByDimensionId = dimensionIdIsExit.get(detailEntry.getLong(billModel.E_SPLITDIMENSION_ID));
                if (isNeedWBByDimensionId == null || !isNeedWBByDimensionId) {
                    continue;
                }
                BigDecimal detailDisposeAmt = detailWbAmtInfo.wbAmt;
                BigDecimal detailDisposeLocalAmt = detailWbAmtInfo.wbLocalAmt;
                // The summed amount takes the sign of the entry's own price-tax total. A sum of
                // -300 becomes +300 on an entry of 1000 and -300 on an entry of -1000. A zero
                // total gives direction 0, and the non-zero check below then skips the entry.
                BigDecimal direction = new BigDecimal(detailEntry.getBigDecimal(billModel.E_PRICETAXTOTAL).signum());
                detailDisposeAmt = detailDisposeAmt.abs().multiply(direction);
                detailDisposeLocalAmt = detailDisposeLocalAmt.abs().multiply(direction);
                // For a non-settle scheme the amounts are negated, so the same updates below move
                // amounts the other way.
                if (!scheme.isSettle()) {
                    detailDisposeAmt = detailDisposeAmt.negate();
                    detailDisposeLocalAmt = detailDisposeLocalAmt.negate();
                }
                if (detailDisposeAmt.compareTo(BigDecimal.ZERO) != 0) {
                    // The amount moves from unlocked to locked and from unsettled to settled, and
                    // the fixed totals rise by the same amount. For example, 300 applied to 1000
                    // unsettled leaves 700 unsettled.
                    detailEntry.set(billModel.E_UNLOCKAMT, detailEntry.getBigDecimal(billModel.E_UNLOCKAMT).subtract(detailDisposeAmt));
                    detailEntry.set(billModel.E_LOCKEDAMT, detailEntry.getBigDecimal(billModel.E_LOCKEDAMT).add(detailDisposeAmt));
                    detailEntry.set(billModel.E_FIXLOCKEDAMT, detailEntry.getBigDecimal(billModel.E_FIXLOCKEDAMT).add(detailDisposeAmt));
                    detailEntry.set(billModel.E_UNSETTLEAMT, detailEntry.getBigDecimal(billModel.E_UNSETTLEAMT).subtract(detailDisposeAmt));
                    detailEntry.set(billModel.E_SETTLEDAMT, detailEntry.getBigDecimal(billModel.E_SETTLEDAMT).add(detailDisposeAmt));
                    detailEntry.set(billModel.E_FIXSETTLEEDAMT, detailEntry.getBigDecimal(billModel.E_FIXSETTLEEDAMT).add(detailDisposeAmt));
                    
                    //维护明细的本位币金额
                    boolean isSettleDisposeAll = detailEntry.getBigDecimal(billModel.E_UNSETTLEAMT).compareTo(BigDecimal.ZERO) == 0;
                    boolean isUnSettleDisposeAll = detailEntry.getBigDecimal(billModel.E_SETTLEDAMT).compareTo(BigDecimal.ZERO) == 0;
                    // The local amounts snap to the full local total or to zero when the entry
                    // becomes fully settled or fully unsettled. Only in between are they changed
                    // by the summed local amount, so at either end the two local fields match the
                    // local total exactly.
                    if(isSettleDisposeAll) {
                        detailEntry.set(billModel.E_SETTLEDLOCALAMT, detailEntry.getBigDecimal(billModel.E_PRICETAXTOTALLOC));
                        detailEntry.set(billModel.E_UNSETTLELOCALAMT, BigDecimal.ZERO);
                    }else if(isUnSettleDisposeAll) {
                        detailEntry.set(billModel.E_SETTLEDLOCALAMT, BigDecimal.ZERO);
                        detailEntry.set(billModel.E_UNSETTLELOCALAMT, detailEntry.getBigDecimal(billModel.E_PRICETAXTOTALLOC));
                    }else {
                        detailEntry.set(billModel.E_SETTLEDLOCALAMT, detailEntry.getBigDecimal(billModel.E_SETTLEDLOCALAMT).add(detailDisposeLocalAmt));
                        detailEntry.set(billModel.E_UNSETTLELOCALAMT, detailEntry.getBigDecimal(billModel.E_UNSETTLELOCALAMT).subtract(detailDisposeLocalAmt));   
                    }
                }
            }
        });
    }

    /**
     * Fields loaded for each adjustment bill: the id plus the entry amount, local amount, source
     * bill and entry ids, and split dimension id.
     */
    private List<String> getAdjustBillSelector() {
        List<String> selector = new ArrayList<>(12);
        selector.add("id");
        selector.add("entry.e_recamount");
        selector.add("entry.e_reclocalamt");
        selector.add("entry.e_srcid");
        selector.add("entry.e_srcentryid");
        selector.add("entry.e_splitdimensionid");
        return selector;
    }

}
