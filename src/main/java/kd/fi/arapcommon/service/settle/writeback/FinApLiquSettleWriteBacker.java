/*
 * Writes settlement results back to payable bills whose settlement involves liquidation bills; the
 * class is marked deprecated. The parent write-back runs alone when the scheme's settle-entry
 * parameter is 1. Otherwise four passes run in order: header amounts, plan entries, detail
 * entries, and then header settle status. The detail pass loads the ap_liquidation bills named in
 * the settle record entries, sums their unsettled and local amounts per source entry, and moves
 * those sums between the settled and unsettled fields of the matching detail entries.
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
public class FinApLiquSettleWriteBacker extends FinApSettleWriteBacker{

    @Override
    protected void doWriteBack(List<SettleRecordVO> settleRecordVOList) {
        // Unlike the adjustment case, there is no isAsMain check: every scheme whose settle-entry
        // parameter is not 1 takes the four-pass path.
        if(1 == scheme.getSettleEntryParam()){
            super.doWriteBack(settleRecordVOList);
        }else{
            //1.核销分录行回写主表头
            logger.info("settle writeback head start");
            headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
                DynamicObject bill = billMap.get(billId);
                super.wbHead(bill, headWBAmtInfo);
            });
            logger.info("settle writeback head end");
            //2.核销主表分录行
            logger.info("settle writeback mainentry start");
            // Each plan entry id in entryIdToSettleRecordMap is resolved through billEntryMap and
            // written with its own list of settle results.
            entryIdToSettleRecordMap.forEach((entryId, resultList) -> {
                DynamicObject entry = billEntryMap.get(entryId);
                super.wbPlanEntryByEntryId(entry, resultList);
            });
            logger.info("settle writeback mainentry end");
            //3.核销明细分录行
            logger.info("settle writeback asstentry start");
            // Detail entries are written after the header and plan entries but before the status
            // pass.
            wbDetailEntry(settleRecordVOList);
            logger.info("settle writeback asstentry end");
            //4.核销单头状态更新
            logger.info("settle writeback head status start");
            // Settle status is updated last, for the same bills whose header amounts were written
            // in the first pass.
            headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
                DynamicObject bill = billMap.get(billId);
                super.wbHeadSettleStatus(bill);
            });
            logger.info("settle writeback head status end");
        }
    }

    /**
     * 核销明细行回写
     */
    private void wbDetailEntry(List<SettleRecordVO> settleRecordVOList){
        //收集参与核销的清算单id
        Set<Long> liquidationBillIds = new HashSet<>(8);
        // Collects the distinct ids of the liquidation bills referenced by any settle record
        // entry; duplicates collapse in the set.
        for (SettleRecordVO vo : settleRecordVOList) {
            List<SettleRecordEntryVO> entrys = vo.getEntrys();
            for (SettleRecordEntryVO entry : entrys) {
                long billId = entry.getBillId();
                liquidationBillIds.add(billId);
            }
        }

        // Only the id and the entryentity fields from getLiquidationBillSelector are loaded for
        // these bills.
        DynamicObject[] liquidationBills = BusinessDataServiceHelper.load("ap_liquidation",
                String.join(",", getLiquidationBillSelector()),
                new QFilter[]{ new QFilter("id","in",liquidationBillIds)});

        //清算单明细处置金额,key:原始明细分录id，value：原核销金额
        Map<Long,WBAmtInfo> detailDisposeAmtMap = new HashMap<>(8);
        // Each liquidation row's unsettleamt and e_lqdlocalamt are summed under its sourceentryid.
        // For example, rows of 30 and 20 for source entry 5 give wbAmt 50 for entry 5.
        for (DynamicObject liquidationBill : liquidationBills) {
            DynamicObjectCollection liquidationDetailEntries = liquidationBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject liquidationDetailEntry : liquidationDetailEntries) {
                long sourceEntryId = liquidationDetailEntry.getLong("sourceentryid");
                BigDecimal disposeAmt = liquidationDetailEntry.getBigDecimal("unsettleamt");
                BigDecimal disposeLocalAmt = liquidationDetailEntry.getBigDecimal("e_lqdlocalamt");
                WBAmtInfo wbAmtInfo = detailDisposeAmtMap.get(sourceEntryId);
                if (wbAmtInfo == null) {
                    detailDisposeAmtMap.put(sourceEntryId,
                            new WBAmtInfo(disposeAmt,disposeLocalAmt));
                } else {
                    wbAmtInfo.wbAmt = wbAmtInfo.wbAmt.add(disposeAmt);
                    wbAmtInfo.wbLocalAmt = wbAmtInfo.wbLocalAmt.add(disposeLocalAmt);
                }
            }
        }

        //按照核销明细分录行回写
        headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
            DynamicObject bill = billMap.get(billId);
            DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection(billModel.ENTRY);
            for (DynamicObject detailEntry : detailEntries) {
                long entryId = detailEntry.getLong("id");
                // Detail entries that no liquidation row points at are left unchanged.
                WBAmtInfo wbAmtInfo = detailDisposeAmtMap.get(entryId);
                if (wbAmtInfo == null) {
                    continue;
                }
                BigDecimal disposeAmt = wbAmtInfo.wbAmt;
                BigDecimal disposeLocalAmt = wbAmtInfo.wbLocalAmt;
                // The summed amounts keep their stored sign, and reverse settlement simply negates
                // them so the same updates below run backwards.
                if (!scheme.isSettle()) {//如果是反核销
                    disposeAmt = disposeAmt.negate();
                    disposeLocalAmt = disposeLocalAmt.negate();
                }

                // A zero sum writes nothing to the entry.
                if(disposeAmt!=null&&disposeAmt.compareTo(BigDecimal.ZERO)!=0){
                    //清算单回写
                    //未结算金额=未结算金额-核销金额
                    detailEntry.set(billModel.E_UNSETTLEAMT,
                            detailEntry.getBigDecimal(billModel.E_UNSETTLEAMT).subtract(disposeAmt));

                    // The settled amount and the fixed settled amount both increase by the amount
                    // that the unsettled amount decreases.
                    detailEntry.set(billModel.E_SETTLEDAMT,
                            detailEntry.getBigDecimal(billModel.E_SETTLEDAMT).add(disposeAmt));

                    detailEntry.set(billModel.E_FIXSETTLEEDAMT,
                            detailEntry.getBigDecimal(billModel.E_FIXSETTLEEDAMT).add(disposeAmt));

                    // 按结算完成情况回写本位币
                    boolean isSettleDisposeAll =
                            detailEntry.getBigDecimal(billModel.E_UNSETTLEAMT).compareTo(BigDecimal.ZERO)==0;
                    boolean isUnSettleDisposeAll =
                            detailEntry.getBigDecimal(billModel.E_SETTLEDAMT).compareTo(BigDecimal.ZERO)==0;
                    // 全部结算
                    if(isSettleDisposeAll){
                        // When the unsettled amount reaches zero, the settled local amount becomes
                        // the full local total. For example, with unsettled 50 and a sum of 50,
                        // the unsettled amount becomes 0 and the local fields are set outright
                        // instead of adjusted.
                        detailEntry.set(billModel.E_SETTLEDLOCALAMT,
                                detailEntry.getBigDecimal(billModel.E_PRICETAXTOTALLOC));
                        detailEntry.set(billModel.E_UNSETTLELOCALAMT,BigDecimal.ZERO);
                        continue;
                    }
                    // 全部未结算
                    if(isUnSettleDisposeAll){
                        // When reverse settlement returns the settled amount to zero, the whole
                        // local total goes back to the unsettled local amount.
                        detailEntry.set(billModel.E_SETTLEDLOCALAMT,BigDecimal.ZERO);
                        detailEntry.set(billModel.E_UNSETTLELOCALAMT,
                                detailEntry.getBigDecimal(billModel.E_PRICETAXTOTALLOC));
                        continue;
                    }

                    // For partial settlement, the summed local amount from e_lqdlocalamt is added
                    // to the settled local amount and taken from the unsettled local amount.
                    detailEntry.set(billModel.E_SETTLEDLOCALAMT,
                            detailEntry.getBigDecimal(billModel.E_SETTLEDLOCALAMT).add(disposeLocalAmt));
                    detailEntry.set(billModel.E_UNSETTLELOCALAMT,
                            detailEntry.getBigDecimal(billModel.E_UNSETTLELOCALAMT).subtract(disposeLocalAmt));
                }


            }
        });
    }

    /**
     * 获取参与核销的【清算单】字段
     */
    private List<String> getLiquidationBillSelector() {
        // These field keys are joined with commas into the selector string for loading
        // ap_liquidation bills.
        List<String> selector = new ArrayList<>(12);
        selector.add("id");
        selector.add("entryentity.unsettleamt");
        selector.add("entryentity.e_lqdlocalamt");
        selector.add("entryentity.sourcebillid");
        selector.add("entryentity.sourceentryid");
        return selector;
    }

}
