/*
 * Writes settlement results back to payment adjustment bills. When the scheme settles by bill, the
 * parent's writeback runs unchanged. Otherwise the head amounts, plan entries and detail entries
 * are written in that order, and the head settle status is set last. Detail entries are updated
 * from the adjustment lines of the bills named in the settle records, summed per source entry id,
 * rather than from the settle records' amounts. The work is done on the inherited maps of bills,
 * entries and head amounts.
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

/**
 * 结算回写-付款调整单
 * （支持按单结算、按对象结算）
 */
public class FinApTransferSettleWriteBacker extends FinApSettleWriteBacker {


    @Override
    protected void doWriteBack(List<SettleRecordVO> settleRecordVOList) {
        // A settle entry parameter of 1 selects by-bill settlement and hands everything to the
        // inherited writeback; any other value takes the by-object path below.
        if (1 == scheme.getSettleEntryParam()) {//单据结算，沿用父类的
            super.doWriteBack(settleRecordVOList);
        } else {
            logger.info("settle writeback head start");
            headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
                DynamicObject bill = billMap.get(billId);
                super.wbHead(bill, headWBAmtInfo);
            });
            logger.info("settle writeback head end");

            // 回写主分录
            logger.info("settle writeback mainentry start");
            // Entries are looked up in billEntryMap by the ids that have settle records, and each
            // is passed with its records to wbPlanEntryByEntryId.
            entryIdToSettleRecordMap.forEach((entryId, resultList) -> {
                DynamicObject entry = billEntryMap.get(entryId);
                super.wbPlanEntryByEntryId(entry, resultList);
            });
            logger.info("settle writeback mainentry end");

            // 回写辅助分录
            logger.info("settle writeback asstentry start");
            wbDetailEntry(settleRecordVOList);
            logger.info("settle writeback asstentry end");

            // Head status is set only after the head and all entry amounts have been written.
            logger.info("settle writeback head status start");
            headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
                DynamicObject bill = billMap.get(billId);
                super.wbHeadSettleStatus(bill);
            });
            logger.info("settle writeback head status end");
        }
    }


    /**
     * 辅助分录处理
     * 按付款调整单明细分录汇总金额，回写明细分录的已结算、未结算及锁定金额字段
     */
    private void wbDetailEntry(List<SettleRecordVO> settleRecordVOList) {
        // Collects the id of every bill referenced by any settle record entry; the set drops
        // duplicates.
        Set<Long> transferBillIds = new HashSet<>(8);
        for (SettleRecordVO vo : settleRecordVOList) {
            List<SettleRecordEntryVO> entrys = vo.getEntrys();

            for (SettleRecordEntryVO entry : entrys) {
                long billId = entry.getBillId();
                transferBillIds.add(billId);
            }
        }

        // Reloads those bills with only the id and the detail entry amount and source fields from
        // getTransferBillSelector.
        DynamicObject[] transferBills = BusinessDataServiceHelper.load(entityName,
                String.join(",", getTransferBillSelector()),
                new QFilter[]{new QFilter("id", "in", transferBillIds)});

        // 付款调整单明细分录行分组进行汇总，key=源头的应付单分录id
        Map<Long, AbstractSettleWriteBacker.WBAmtInfo> detailDisposeAmtMap = new HashMap<>(8);
        // Sums each adjustment line's amount and local amount under its source entry id: lines of
        // 300 and 200 pointing at the same entry give one WBAmtInfo of 500.
        for (DynamicObject transferBill : transferBills) {
            DynamicObjectCollection transferDetailEntries = transferBill.getDynamicObjectCollection(billModel.ENTRY);
            for (DynamicObject transferDetailEntry : transferDetailEntries) {
                long sourceEntryId = transferDetailEntry.getLong(billModel.E_SOURCEBILLENTRYID);
                BigDecimal disposeAmt = transferDetailEntry.getBigDecimal(billModel.E_PRICETAXTOTAL);
                BigDecimal disposeLocalAmt = transferDetailEntry.getBigDecimal(billModel.E_PRICETAXTOTALLOC);
                AbstractSettleWriteBacker.WBAmtInfo wbAmtInfo = detailDisposeAmtMap.get(sourceEntryId);
                if (wbAmtInfo == null) {
                    detailDisposeAmtMap.put(sourceEntryId, new AbstractSettleWriteBacker.WBAmtInfo(disposeAmt, disposeLocalAmt));
                } else {
                    wbAmtInfo.wbAmt = wbAmtInfo.wbAmt.add(disposeAmt);
                    wbAmtInfo.wbLocalAmt = wbAmtInfo.wbLocalAmt.add(disposeLocalAmt);
                }
            }
        }

        // Only bills with head amounts to write back are visited. Within them, only detail entries
        // whose own id appears as a source entry id above are changed.
        headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
            DynamicObject bill = billMap.get(billId);

            DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection(billModel.ENTRY);
            for (DynamicObject detailEntry : detailEntries) {
                long entryId = detailEntry.getLong("id");
                AbstractSettleWriteBacker.WBAmtInfo wbAmtInfo = detailDisposeAmtMap.get(entryId);
                if (wbAmtInfo == null) {
                    continue;
                }
                BigDecimal disposeAmt = wbAmtInfo.wbAmt;
                BigDecimal disposeLocalAmt = wbAmtInfo.wbLocalAmt;

                // 反结算的时候，disposeAmt disposeLocalAmt需要负数
                if (!scheme.isSettle()) {
                    // Unsettlement reverses the sign, so the same arithmetic below moves amounts
                    // back: with 500 summed, settled falls by 500 and unsettled rises by 500.
                    disposeAmt = disposeAmt.negate();
                    disposeLocalAmt = disposeLocalAmt.negate();
                }
                // A zero total leaves the entry untouched.
                if (disposeAmt == null || disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // Unsettled, settled and fixed settled amounts all move by the same transaction
                // amount, which keeps unsettled plus settled unchanged.
                detailEntry.set(billModel.E_UNSETTLEAMT, detailEntry.getBigDecimal(billModel.E_UNSETTLEAMT).subtract(disposeAmt));
                detailEntry.set(billModel.E_SETTLEDAMT, detailEntry.getBigDecimal(billModel.E_SETTLEDAMT).add(disposeAmt));
                detailEntry.set(billModel.E_FIXSETTLEEDAMT, detailEntry.getBigDecimal(billModel.E_FIXSETTLEEDAMT).add(disposeAmt));

                // Both flags come from the transaction amounts just updated. When either side
                // reaches zero, the local amounts are set outright from the local total instead of
                // being adjusted, so a fully settled entry carries exactly the local total and a
                // fully open one zero settled.
                boolean isSettleDisposeAll = detailEntry.getBigDecimal(billModel.E_UNSETTLEAMT).compareTo(BigDecimal.ZERO) == 0;
                boolean isUnSettleDisposeAll = detailEntry.getBigDecimal(billModel.E_SETTLEDAMT).compareTo(BigDecimal.ZERO) == 0;
                if (isSettleDisposeAll) {
                    detailEntry.set(billModel.E_SETTLEDLOCALAMT, detailEntry.getBigDecimal(billModel.E_PRICETAXTOTALLOC));
                    detailEntry.set(billModel.E_UNSETTLELOCALAMT, BigDecimal.ZERO);
                } else if (isUnSettleDisposeAll) {
                    detailEntry.set(billModel.E_SETTLEDLOCALAMT, BigDecimal.ZERO);
                    detailEntry.set(billModel.E_UNSETTLELOCALAMT, detailEntry.getBigDecimal(billModel.E_PRICETAXTOTALLOC));
                } else {
                    // Partly settled entries have their local amounts moved by the summed local
                    // amount.
                    detailEntry.set(billModel.E_SETTLEDLOCALAMT, detailEntry.getBigDecimal(billModel.E_SETTLEDLOCALAMT).add(disposeLocalAmt));
                    detailEntry.set(billModel.E_UNSETTLELOCALAMT, detailEntry.getBigDecimal(billModel.E_UNSETTLELOCALAMT).subtract(disposeLocalAmt));
                }

                // Lock amounts follow the settled amount only when the inherited isNeedWBLock flag
                // is set.
                if (isNeedWBLock) {
                    detailEntry.set(billModel.E_UNLOCKAMT, detailEntry.getBigDecimal(billModel.E_UNLOCKAMT).subtract(disposeAmt));
                    detailEntry.set(billModel.E_LOCKEDAMT, detailEntry.getBigDecimal(billModel.E_LOCKEDAMT).add(disposeAmt));
                    detailEntry.set(billModel.E_FIXLOCKEDAMT, detailEntry.getBigDecimal(billModel.E_FIXLOCKEDAMT).add(disposeAmt));
                }
            }

        });
    }

    /**
     * Fields needed to sum adjustment lines by source entry; wbDetailEntry reads the amount fields
     * and the source entry id through billModel names.
     */
    private List<String> getTransferBillSelector() {
        List<String> selector = new ArrayList<>(12);
        selector.add("id");
        selector.add("detailentry.e_pricetaxtotal");
        selector.add("detailentry.e_pricetaxtotalbase");
        selector.add("detailentry.e_sourcebillid");
        selector.add("detailentry.e_sourcebillentryid");

        return selector;
    }

}
