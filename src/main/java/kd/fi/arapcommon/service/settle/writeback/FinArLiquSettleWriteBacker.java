/*
 * Writes settlement results back onto receivable bills when the other side is a liquidation bill;
 * the class is marked deprecated. When the scheme's settle entry parameter is 1, the parent's
 * write-back runs. Otherwise doWriteBack runs four passes in order: head amounts, plan entries,
 * detail entries through wbDetailEntry, and head settle status. wbDetailEntry loads the
 * ar_liquidation bills named by the settle records and applies their amounts, summed per source
 * entry, to the bill's detail entries.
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

@Deprecated
public class FinArLiquSettleWriteBacker extends FinArSettleWriteBacker {

    /**
     * There is no isAsMain check here, so every call with a parameter other than 1 takes the
     * four-pass sequence.
     */
    @Override
    protected void doWriteBack(List<SettleRecordVO> settleRecordVOList) {
        if (1 == scheme.getSettleEntryParam()) {
            super.doWriteBack(settleRecordVOList);
        } else {
            logger.info("settle writeback head start");
            // 需要回写核销金额的单据头汇总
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

            // 回写核销状态
            logger.info("settle writeback head status start");
            // Settle status is set in its own final loop, so it follows all the amount passes for
            // every bill.
            headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
                DynamicObject bill = billMap.get(billId);
                super.wbHeadSettleStatus(bill);
            });
            logger.info("settle writeback head status end");
        }
    }

    /**
     * 根据清算单回写明细分录
     */
    private void wbDetailEntry(List<SettleRecordVO> settleRecordVOList) {
        // Collects liquidation bill ids from every record entry; because they sit in a set, each
        // bill is loaded once even when several records name it.
        Set<Long> liquidationBillIds = new HashSet<>(8);
        for (SettleRecordVO vo : settleRecordVOList) {
            List<SettleRecordEntryVO> entrys = vo.getEntrys();
            for (SettleRecordEntryVO entry : entrys) {
                long billId = entry.getBillId();
                liquidationBillIds.add(billId);
            }
        }

        DynamicObject[] liquidationBills = BusinessDataServiceHelper.load("ar_liquidation", String.join(",", getLiquidationBillSelector()),
            new QFilter[] {new QFilter("id", "in", liquidationBillIds)});

        // Sums unsettleamt and e_lqdlocalamt per sourceentryid. For example, lines of 200 and 100
        // on source entry 9 give 9 -> 300, with the local amounts summed the same way.
        Map<Long, WBAmtInfo> detailDisposeAmtMap = new HashMap<>(8);
        for (DynamicObject liquidationBill : liquidationBills) {
            DynamicObjectCollection liquidationDetailEntries = liquidationBill.getDynamicObjectCollection("entryentity");

            for (DynamicObject liquidationDetailEntry : liquidationDetailEntries) {
                long sourceEntryId = liquidationDetailEntry.getLong("sourceentryid");
                BigDecimal disposeAmt = liquidationDetailEntry.getBigDecimal("unsettleamt");
                BigDecimal disposeLocalAmt = liquidationDetailEntry.getBigDecimal("e_lqdlocalamt");

                WBAmtInfo wbAmtInfo = detailDisposeAmtMap.get(sourceEntryId);
                if (wbAmtInfo == null) {
                    detailDisposeAmtMap.put(sourceEntryId, new WBAmtInfo(disposeAmt, disposeLocalAmt));
                } else {
                    wbAmtInfo.wbAmt = wbAmtInfo.wbAmt.add(disposeAmt);
                    wbAmtInfo.wbLocalAmt = wbAmtInfo.wbLocalAmt.add(disposeLocalAmt);
                }
            }
        }

        // Any detail entry with a summed amount is updated. There is no split-dimension filter and
        // no matching to the sign of the entry's total, so the sum is applied with its own sign.
        headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
            DynamicObject bill = billMap.get(billId);
            DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection(billModel.ENTRY);

            for (DynamicObject detailEntry : detailEntries) {
                long entryId = detailEntry.getLong("id");
                WBAmtInfo detailWbAmtInfo = detailDisposeAmtMap.get(entryId);
                if (detailWbAmtInfo == null) {
                    continue;
                }
                BigDecimal detailDisposeAmt = detailWbAmtInfo.wbAmt;
                BigDecimal detailDisposeLocalAmt = detailWbAmtInfo.wbLocalAmt;

                // For a non-settle scheme the amounts are negated, so the updates below move
                // amounts the other way.
                if (!scheme.isSettle()) {
                    detailDisposeAmt = detailDisposeAmt.negate();
                    detailDisposeLocalAmt = detailDisposeLocalAmt.negate();
                }

                if (detailDisposeAmt != null && detailDisposeAmt.compareTo(BigDecimal.ZERO) != 0) {
                    // Only the unsettled, settled and fixed settled amounts change here; the
                    // locked and unlocked fields stay as they are. For example, 300 applied to
                    // 1000 unsettled leaves 700 unsettled and adds 300 to settled.
                    detailEntry.set(billModel.E_UNSETTLEAMT, detailEntry.getBigDecimal(billModel.E_UNSETTLEAMT).subtract(detailDisposeAmt));
                    detailEntry.set(billModel.E_SETTLEDAMT, detailEntry.getBigDecimal(billModel.E_SETTLEDAMT).add(detailDisposeAmt));
                    detailEntry.set(billModel.E_FIXSETTLEEDAMT, detailEntry.getBigDecimal(billModel.E_FIXSETTLEEDAMT).add(detailDisposeAmt));
                    
                    //维护明细的本位币金额
                    boolean isSettleDisposeAll = detailEntry.getBigDecimal(billModel.E_UNSETTLEAMT).compareTo(BigDecimal.ZERO) == 0;
                    boolean isUnSettleDisposeAll = detailEntry.getBigDecimal(billModel.E_SETTLEDAMT).compareTo(BigDecimal.ZERO) == 0;
                    // When unsettled reaches zero, the local split becomes the full local total
                    // and zero; when settled reaches zero, it becomes the reverse. Otherwise the
                    // summed local amount is added to settled and subtracted from unsettled.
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
     * Fields loaded for each ar_liquidation bill: the id plus the entry amount, local amount,
     * source bill id and source entry id.
     */
    private List<String> getLiquidationBillSelector() {
        List<String> selector = new ArrayList<>(12);
        selector.add("id");
        selector.add("entryentity.unsettleamt");
        selector.add("entryentity.e_lqdlocalamt");
        selector.add("entryentity.sourcebillid");
        selector.add("entryentity.sourceentryid");
        return selector;
    }
}
