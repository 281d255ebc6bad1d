/*
 * Writes settlement results back to payable bills whose settlement involves adjustment bills. The
 * parent write-back handles everything when the scheme's settle-entry parameter is 1 or when
 * isAsMain is false. Otherwise four passes run in order: header amounts, plan entries, detail
 * entries, and finally header settle status, which runs after every amount has been written. The
 * detail pass loads the counterpart bills named in the settle record entries and sums their
 * price-tax totals per source detail entry. It filters out entries whose split dimension had no
 * settled plan entry, aligns the sign with each entry, and then moves amounts between the
 * unsettled/settled and unlocked/locked fields.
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

public class FinApAdjustSettleWriteBacker extends FinApSettleWriteBacker{

    @Override
    protected void doWriteBack(List<SettleRecordVO> settleRecordVOList) {
        // A settle-entry parameter of 1 hands the whole write-back to the parent, so none of the
        // detail-entry logic below runs in that mode.
        if(1 == scheme.getSettleEntryParam()){
            super.doWriteBack(settleRecordVOList);
        }else{
            // The parent's write-back is only bypassed when isAsMain is true; when it is false the
            // parent path in the else branch handles everything.
            if (isAsMain) {
                //1.核销分录行回写主表头
                logger.info("settle writeback head start");
                // Each bill in headNeedWBAmtMap is looked up in billMap by id, and its header
                // amounts are passed to the parent's wbHead.
                headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
                    DynamicObject bill = billMap.get(billId);
                    super.wbHead(bill, headWBAmtInfo);
                });
                logger.info("settle writeback head end");
                //2.核销主表分录行
                logger.info("settle writeback mainentry start");
                // Plan entries are driven by entryIdToSettleRecordMap: each entry id is resolved
                // through billEntryMap and written with the settle results collected for it.
                entryIdToSettleRecordMap.forEach((entryId, resultList) -> {
                    DynamicObject entry = billEntryMap.get(entryId);
                    super.wbPlanEntryByEntryId(entry, resultList);
                });
                logger.info("settle writeback mainentry end");
                //3.核销明细分录行
                logger.info("settle writeback asstentry start");
                wbDetailEntry(settleRecordVOList);
                logger.info("settle writeback asstentry end");
                //4.核销单头状态更新
                logger.info("settle writeback head status start");
                // The status pass walks the same bill set as the header pass, so every bill whose
                // header amounts changed also gets its settle status re-evaluated.
                headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
                    DynamicObject bill = billMap.get(billId);
                    super.wbHeadSettleStatus(bill);
                });
                logger.info("settle writeback head status end");
            }else{
                super.doWriteBack(settleRecordVOList);
            }
        }
    }

    /**
     * 核销明细行回写
     */
    private void wbDetailEntry(List<SettleRecordVO> settleRecordVOList){
        //收集参与核销的调整单id
        Set<Long> adjustBillIds = new HashSet<>(8);
        // Used as a set of the plan entry ids that settle records point at. Key and value are the
        // same id, and only the null check later reads it.
        Map<Long,Long> sourceBillPlanEntryIdMap = new HashMap<>(8);
        for (SettleRecordVO vo : settleRecordVOList) {
            long mainBillEntryId = vo.getMainBillEntryId();
            sourceBillPlanEntryIdMap.put(mainBillEntryId,mainBillEntryId);
            List<SettleRecordEntryVO> entrys = vo.getEntrys();
            for (SettleRecordEntryVO entry : entrys) {
                long billId = entry.getBillId();
                adjustBillIds.add(billId);
            }
        }

        // Loads every bill referenced by a settle record entry, with only the id and detail fields
        // listed by getAdjustBillSelector.
        DynamicObject[] adjustBills = BusinessDataServiceHelper.load(entityName,
                String.join(",", getAdjustBillSelector()),
                new QFilter[]{ new QFilter("id","in",adjustBillIds)});

        //调整单明细处置金额,key:原始明细分录id，value：原核销金额
        Map<Long,WBAmtInfo> detailDisposeAmtMap = new HashMap<>(8);
        // Rows from different adjustment bills that point at the same source detail entry are
        // summed. For example, two rows with totals 40 and 60 for source entry 9 give wbAmt 100
        // for entry 9.
        for (DynamicObject adjustBill : adjustBills) {
            DynamicObjectCollection adjustDetailEntries = adjustBill.getDynamicObjectCollection(billModel.ENTRY);
            for (DynamicObject adjustDetailEntry : adjustDetailEntries) {
                long sourceEntryId = adjustDetailEntry.getLong(billModel.E_SOURCEBILLENTRYID);
                BigDecimal disposeAmt = adjustDetailEntry.getBigDecimal(billModel.E_PRICETAXTOTAL);
                BigDecimal disposeLocalAmt = adjustDetailEntry.getBigDecimal(billModel.E_PRICETAXTOTALLOC);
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

        //缓存拆分维度id是否需要回写
        Map<Long, Boolean> dimensionIdIsExit = new HashMap<>(8);
        // Maps each split dimension id to whether any plan entry of that dimension was settled.
        // Once a dimension is TRUE it is skipped, so a later unsettled entry cannot reset it,
        // while a FALSE can still be overwritten. For example, with entry A unsettled and entry B
        // settled in dimension 7, either order ends with TRUE.
        for (Map.Entry<Long, DynamicObject> planEntrySet : billEntryMap.entrySet()) {
            Long planEntryId = planEntrySet.getKey();
            DynamicObject planEntry = planEntrySet.getValue();
            Boolean isExist = dimensionIdIsExit.get(planEntry.getLong(billModel.P_SPLITDIMENSION_ID));
            if(isExist!=null&&isExist){
                continue;
            }else{
                if(sourceBillPlanEntryIdMap.get(planEntryId)==null){//排除不需要回写的计划分录
                    dimensionIdIsExit.put(planEntry.getLong(billModel.P_SPLITDIMENSION_ID),Boolean.FALSE);
                }else{
                    dimensionIdIsExit.put(planEntry.getLong(billModel.P_SPLITDIMENSION_ID),Boolean.TRUE);
                }
            }

        }

        //按照核销明细分录行回写
        headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
            DynamicObject bill = billMap.get(billId);
            DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection(billModel.ENTRY);
            for (DynamicObject detailEntry : detailEntries) {
                long entryId = detailEntry.getLong("id");
                // Detail entries that no adjustment row references keep their amounts unchanged.
                WBAmtInfo wbAmtInfo = detailDisposeAmtMap.get(entryId);
                if (wbAmtInfo == null) {
                    continue;
                }
                // Entries whose split dimension had no settled plan entry are left unchanged even
                // when an adjustment row points at them.
                Boolean isNeedWBByDimensionId = dimensionIdIsExit.get(detailEntry.getLong(billModel.E_SPLITDIMENSION_ID));
                if(!isNeedWBByDimensionId){//此分录不需要回写
                    continue;
                }
                BigDecimal disposeAmt = wbAmtInfo.wbAmt;
                BigDecimal disposeLocalAmt = wbAmtInfo.wbLocalAmt;
                //保证调整单方向与分录方向一致
                BigDecimal direction =new BigDecimal(detailEntry.getBigDecimal(billModel.E_PRICETAXTOTAL).signum());
                disposeAmt = disposeAmt.abs().multiply(direction);
                disposeLocalAmt = disposeLocalAmt.abs().multiply(direction);
                // Reverse settlement negates the amount, so the same additions and subtractions
                // below undo an earlier settlement.
                if (!scheme.isSettle()) {//如果是反核销
                    disposeAmt = disposeAmt.negate();
                    disposeLocalAmt = disposeLocalAmt.negate();
                }

                // A zero amount, whether from the sums or from a zero-direction entry, leaves
                // every field of the entry untouched.
                if(disposeAmt.compareTo(BigDecimal.ZERO)!=0){
                    //调整单回写
                    //锁定金额=锁定金额+核销金额,未锁定金额=未锁定金额-核销金额
                    detailEntry.set(billModel.E_UNLOCKAMT,
                            detailEntry.getBigDecimal(billModel.E_UNLOCKAMT).subtract(disposeAmt));
                    // The fixed locked amount grows along with the locked amount, so the two stay
                    // equal in change for every settlement.
                    detailEntry.set(billModel.E_LOCKEDAMT,
                            detailEntry.getBigDecimal(billModel.E_LOCKEDAMT).add(disposeAmt));
                    detailEntry.set(billModel.E_FIXLOCKEDAMT,
                            detailEntry.getBigDecimal(billModel.E_FIXLOCKEDAMT).add(disposeAmt));

                    //已结算=原已结算+回写金额,未结算=原未结算-回写金额(反核销时回写金额为负)
                    detailEntry.set(billModel.E_UNSETTLEAMT,
                            detailEntry.getBigDecimal(billModel.E_UNSETTLEAMT).subtract(disposeAmt));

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
                        // Once the unsettled amount reaches zero, the settled local amount is set
                        // to the entry's full local total rather than accumulated. For example,
                        // with unsettled 30 and disposeAmt 30, the unsettled amount becomes 0 and
                        // the settled local amount equals the local total.
                        detailEntry.set(billModel.E_SETTLEDLOCALAMT,
                                detailEntry.getBigDecimal(billModel.E_PRICETAXTOTALLOC));
                        detailEntry.set(billModel.E_UNSETTLELOCALAMT,BigDecimal.ZERO);
                        continue;
                    }
                    // 全部未结算
                    if(isUnSettleDisposeAll){
                        // When reverse settlement brings the settled amount back to zero, the
                        // whole local total returns to the unsettled local amount.
                        detailEntry.set(billModel.E_SETTLEDLOCALAMT,BigDecimal.ZERO);
                        detailEntry.set(billModel.E_UNSETTLELOCALAMT,
                                detailEntry.getBigDecimal(billModel.E_PRICETAXTOTALLOC));
                        continue;
                    }

                    // Partial settlement moves the summed local amount between the settled and
                    // unsettled local fields. For reverse settlement it is negative, so the move
                    // runs the other way.
                    detailEntry.set(billModel.E_SETTLEDLOCALAMT,
                            detailEntry.getBigDecimal(billModel.E_SETTLEDLOCALAMT).add(disposeLocalAmt));
                    detailEntry.set(billModel.E_UNSETTLELOCALAMT,
                            detailEntry.getBigDecimal(billModel.E_UNSETTLELOCALAMT).subtract(disposeLocalAmt));
                }


            }
        });
    }

    /**
     * 获取参与核销的【调整单】字段
     */
    private List<String> getAdjustBillSelector() {
        // The field list is joined with commas into the selector string passed to
        // BusinessDataServiceHelper.load.
        List<String> selector = new ArrayList<>(12);
        selector.add("id");
        selector.add("detailentry.e_pricetaxtotal");
        selector.add("detailentry.e_pricetaxtotalbase");
        selector.add("detailentry.e_sourcebillid");
        selector.add("detailentry.e_sourcebillentryid");
        selector.add("detailentry.e_splitdimensionid");
        return selector;
    }

}
