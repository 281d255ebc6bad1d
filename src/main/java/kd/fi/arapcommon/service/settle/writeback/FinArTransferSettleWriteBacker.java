/*
 * Extends receivable settlement write-back for transfer settlement, where amounts are also written
 * back to the detail entries that transfer bills draw from. When the scheme's settle-entry
 * parameter is 1, the parent's write-back runs unchanged. Otherwise the steps run in a fixed
 * order: head amounts, plan entries, detail entries, and then head settle status. The steps use
 * the inherited maps of bills, entries and per-bill amounts along with the scheme. Detail amounts
 * come from summing, per source entry, the amounts on the counterpart bills named in the
 * settlement records.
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
 * 包含分摊结算特殊的反写逻辑
 */
public class FinArTransferSettleWriteBacker extends FinArSettleWriteBacker {


    @Override
    protected void doWriteBack(List<SettleRecordVO> settleRecordVOList) {

        // A value of 1 uses the parent's write-back unchanged. Any other value takes the transfer
        // path below.
        if(1 == scheme.getSettleEntryParam()){
            super.doWriteBack(settleRecordVOList);
        }else{
            logger.info("settle writeback head start");
            // Head amounts are written for each bill in the inherited headNeedWBAmtMap, using the
            // matching bill from billMap.
            headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
                DynamicObject bill = billMap.get(billId);
                super.wbHead(bill, headWBAmtInfo);
            });
            logger.info("settle writeback head end");

            logger.info("settle writeback mainentry start");
            // Plan entries are written from the records grouped by entry id, each looked up in
            // billEntryMap.
            entryIdToSettleRecordMap.forEach((entryId, resultList) -> {
                DynamicObject entry = billEntryMap.get(entryId);
                super.wbPlanEntryByEntryId(entry, resultList);
            });
            logger.info("settle writeback mainentry end");

            logger.info("settle writeback asstentry start");
            // Detail entries have no settlement records of their own, so their amounts are derived
            // from the transfer bills.
            this.wbDetailEntry(settleRecordVOList);
            logger.info("settle writeback asstentry end");

            logger.info("settle writeback head status start");
            // Settle status is set after every amount step, so it sees the head and entry amounts
            // already written above.
            headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
                DynamicObject bill = billMap.get(billId);
                super.wbHeadSettleStatus(bill);
            });
            logger.info("settle writeback head status end");
        }
    }

    /**
     * 分摊结算情况下，反写到分摊结算单明细行上
     */
    private void wbDetailEntry(List<SettleRecordVO> settleRecordVOList) {
        // Each counterpart bill id appears once, even when several records point to the same bill.
        Set<Long> transferBillIds = new HashSet<>(8);
        for(SettleRecordVO vo : settleRecordVOList){
            List<SettleRecordEntryVO> entrys = vo.getEntrys();
            for(SettleRecordEntryVO entry : entrys){
                long billId = entry.getBillId();
                transferBillIds.add(billId);
            }
        }
        // Transfer bills are loaded from the same entity as the bills being written back.
        DynamicObject[] transferBills = BusinessDataServiceHelper.load(this.entityName, String.join(",", getTransferBillSelector()), new QFilter[]{new QFilter("id", "in", transferBillIds)});
        Map<Long, WBAmtInfo> detailDisposeAmtMap = new HashMap<>(8);
        for(DynamicObject transferBill : transferBills){
            DynamicObjectCollection transferDetailEntries = transferBill.getDynamicObjectCollection(this.billModel.ENTRY);
            for(DynamicObject transferDetailEntry : transferDetailEntries){
                //源单明细行Id
                long sourceEntryId = transferDetailEntry.getLong(this.billModel.E_SOURCEBILLENTRYID);
                // 处置金额 = entry.pricetaxtotal
                BigDecimal disposeAmt = transferDetailEntry.getBigDecimal(this.billModel.E_PRICETAXTOTAL);
                // 处置本币金额 = entry.pricetaxtotalloc
                BigDecimal disposeLocalAmt = transferDetailEntry.getBigDecimal(this.billModel.E_PRICETAXTOTALLOC);
                // Amounts from several transfer entries that share a source entry are summed. For
                // example, 30 and 70 from two entries on source entry 5 give 100 for entry 5.
                WBAmtInfo wbAmtInfo = detailDisposeAmtMap.get(sourceEntryId);
                if(wbAmtInfo==null){
                    detailDisposeAmtMap.put(sourceEntryId,new WBAmtInfo(disposeAmt, disposeLocalAmt));
                }else{
                    wbAmtInfo.wbAmt = wbAmtInfo.wbAmt.add(disposeAmt);
                    wbAmtInfo.wbLocalAmt = wbAmtInfo.wbLocalAmt.add(disposeLocalAmt);

                }
            }
        }
        // Only detail entries of bills being written back are changed, and only when their id
        // appears as a source entry above.
        headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
            DynamicObject bill = billMap.get(billId);
            DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection(this.billModel.ENTRY);

            for(DynamicObject detailEntry : detailEntries){
                long entryId = detailEntry.getLong("id");
                WBAmtInfo wbAmtInfo = detailDisposeAmtMap.get(entryId);
                if(wbAmtInfo==null){
                    continue;
                }
                BigDecimal disposeAmt = wbAmtInfo.wbAmt;
                BigDecimal disposeLocalAmt = wbAmtInfo.wbLocalAmt;
                //反结算情况,处置金额加负号
                if (!scheme.isSettle()){
                    // When unsettling, both amounts are negated, so the subtraction and addition
                    // below reverse the earlier settlement.
                    disposeAmt = disposeAmt.negate();
                    disposeLocalAmt = disposeLocalAmt.negate();
                }

                // A zero total leaves the entry untouched.
                if (disposeAmt != null && disposeAmt.compareTo(BigDecimal.ZERO) != 0) {
                    //正向结算时，剩余未结算金额-=处置金额= 原未结算金额 - entry.pricetaxtotal
                    detailEntry.set(this.billModel.E_UNSETTLEAMT, detailEntry.getBigDecimal(this.billModel.E_UNSETTLEAMT).subtract(disposeAmt));
                    //已结算金额+=处置金额
                    detailEntry.set(this.billModel.E_SETTLEDAMT, detailEntry.getBigDecimal(this.billModel.E_SETTLEDAMT).add(disposeAmt));

                    // 固定已结算金额+=处置金额
                    detailEntry.set(this.billModel.E_FIXSETTLEEDAMT, detailEntry.getBigDecimal(this.billModel.E_FIXSETTLEEDAMT).add(disposeAmt));
                    // These two flags are read after the update. For example, with an unsettled
                    // amount of 100 and a disposal of 100, the unsettled amount becomes 0, so the
                    // flag is true.
                    boolean isSettleDisposeAll = detailEntry.getBigDecimal(this.billModel.E_UNSETTLEAMT).compareTo(BigDecimal.ZERO) == 0;
                    boolean isUnSettleDisposeAll = detailEntry.getBigDecimal(this.billModel.E_SETTLEDAMT).compareTo(BigDecimal.ZERO) == 0;
                    //处置金额全部结掉或反结掉
                    if (isSettleDisposeAll) {
                        // When fully settled, local amounts are set from the entry's local
                        // price-tax total instead of being added up, so no rounding remainder is
                        // left over.
                        detailEntry.set(this.billModel.E_SETTLEDLOCALAMT, detailEntry.getBigDecimal(this.billModel.E_PRICETAXTOTALLOC));
                        detailEntry.set(this.billModel.E_UNSETTLELOCALAMT, BigDecimal.ZERO);
                    } else if (isUnSettleDisposeAll){
                        // When fully reversed, settled local goes to zero and unsettled local goes
                        // back to the full local total.
                        detailEntry.set(this.billModel.E_SETTLEDLOCALAMT, BigDecimal.ZERO);
                        detailEntry.set(this.billModel.E_UNSETTLELOCALAMT, detailEntry.getBigDecimal(this.billModel.E_PRICETAXTOTALLOC));
                    } else {
                        // A partial disposal adjusts the local amounts by the summed local
                        // disposal, for example plus 40 settled and minus 40 unsettled.
                        detailEntry.set(this.billModel.E_SETTLEDLOCALAMT, detailEntry.getBigDecimal(this.billModel.E_SETTLEDLOCALAMT).add(disposeLocalAmt));
                        detailEntry.set(this.billModel.E_UNSETTLELOCALAMT, detailEntry.getBigDecimal(this.billModel.E_UNSETTLELOCALAMT).subtract(disposeLocalAmt));
                    }
                    // 锁定逻辑
                    if(isNeedWBLock){
                        // Lock amounts move only when the inherited isNeedWBLock flag is set. The
                        // unlocked amount drops by the disposal, while the locked and fixed-locked
                        // amounts rise by it.
                        detailEntry.set(this.billModel.E_UNLOCKAMT,detailEntry.getBigDecimal(this.billModel.E_UNLOCKAMT).subtract(disposeAmt));
                        detailEntry.set(this.billModel.E_LOCKEDAMT,detailEntry.getBigDecimal(this.billModel.E_LOCKEDAMT).add(disposeAmt));
                        // 固定已锁定金额+=处置金额
                        detailEntry.set(this.billModel.E_FIXLOCKEDAMT,detailEntry.getBigDecimal(this.billModel.E_FIXLOCKEDAMT).add(disposeAmt));
                    }

                }
            }
        });
    }

    /**
     * 分摊结算单查询字段
     */
    private List<String> getTransferBillSelector() {
        // Lists the head id and the transfer-entry amount and source fields, joined with commas
        // for the load in wbDetailEntry.
        List<String> selector = new ArrayList<>(12);
        selector.add("id");
        selector.add("entry.e_recamount");
        selector.add("entry.e_reclocalamt");
        selector.add("entry.e_srcid");
        selector.add("entry.e_srcentryid");
        return selector;
    }
}
