/*
 * Writes bill write-off results back to payable bills. Head amounts and the main entries come from
 * the settle records, and the scheme's settle entry parameter chooses between the by-bill and
 * by-object entry writeback. The other kind of entry on each bill is then set wholesale to fully
 * settled or fully open, without using the records' amounts. The head settle status is set after
 * all of these.
 */
package kd.fi.arapcommon.service.settle.writeback;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * 账单核销回写-应付单
 */
public class FinApWriteOffSettleWriteBacker extends FinApSettleWriteBacker{

    @Override
    protected void doWriteBack(List<SettleRecordVO> settleRecordVOList) {
        // 回写表头
        logger.info("settle writeback head start");
        // Head amounts come from headNeedWBAmtMap, with one call per bill id it contains.
        headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
            DynamicObject bill = billMap.get(billId);
            wbHead(bill, headWBAmtInfo);
        });
        logger.info("settle writeback head end");

        // 回写主分录
        logger.info("settle writeback mainentry start");
        entryIdToSettleRecordMap.forEach((entryId, resultList) -> {
            DynamicObject entry = billEntryMap.get(entryId);
            // Parameter 1 means by-bill: detail entries take the records, and plan entries become
            // the secondary entries written below. Any other value swaps the two roles.
            if (1 == scheme.getSettleEntryParam()){ // 单据
                wbDetailEntryByEntryId(entry, resultList);
            } else {    // 对象
                wbPlanEntryByEntryId(entry, resultList);
            }
        });
        logger.info("settle writeback mainentry end");

        // 回写辅助分录
        logger.info("settle writeback asstentry start");
        // The secondary entries depend on both the parameter and the direction: by-bill touches
        // plan entries and by-object touches detail entries, while settlement marks them finished
        // and unsettlement resets them.
        if (1 == scheme.getSettleEntryParam()){ // 单据
            if (scheme.isSettle()){ // 结算
                wbPlanEntryFinished();
            } else {    // 反结算
                wbPlanEntryInitial();
            }
        } else {    // 对象
            if (scheme.isSettle()){ // 结算
                wbDetailEntryFinished();
            } else {    // 反结算
                wbDetailEntryInitial();
            }
        }
        logger.info("settle writeback asstentry end");

        logger.info("settle writeback head status start");
        // Runs last, so the status is set after the head and both kinds of entry have been
        // written.
        headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
            DynamicObject bill = billMap.get(billId);
            super.wbHeadSettleStatus(bill);
        });
        logger.info("settle writeback head status end");

    }

    /**
     * 应付单 对象参数 反结算 辅助分录回写
     */
    private void wbDetailEntryInitial(){
        // Resets every detail entry of every bill with head amounts. Unlocked and unsettled take
        // the price-tax total, locked and settled become zero, and the local amounts follow the
        // local total the same way.
        headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
            DynamicObject bill = billMap.get(billId);
            DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection(billModel.ENTRY);
            for (DynamicObject detailEntry : detailEntries) {
                detailEntry.set(billModel.E_UNLOCKAMT, detailEntry.getBigDecimal(billModel.E_PRICETAXTOTAL));
                detailEntry.set(billModel.E_LOCKEDAMT, BigDecimal.ZERO);
                detailEntry.set(billModel.E_UNSETTLEAMT, detailEntry.getBigDecimal(billModel.E_PRICETAXTOTAL));
                detailEntry.set(billModel.E_SETTLEDAMT, BigDecimal.ZERO);
                detailEntry.set(billModel.E_UNSETTLELOCALAMT, detailEntry.getBigDecimal(billModel.E_PRICETAXTOTALLOC));
                detailEntry.set(billModel.E_SETTLEDLOCALAMT, BigDecimal.ZERO);
            }
        });
    }

    /**
     * 应付单 对象参数 结算 辅助分录回写
     */
    private void wbDetailEntryFinished(){
        // The mirror of wbDetailEntryInitial: locked and settled take the full total and the open
        // amounts become zero, so an entry of 800 ends with 800 settled and 0 unsettled whatever
        // it held before.
        headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
            DynamicObject bill = billMap.get(billId);
            DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection(billModel.ENTRY);
            for (DynamicObject detailEntry : detailEntries) {
                detailEntry.set(billModel.E_LOCKEDAMT, detailEntry.getBigDecimal(billModel.E_PRICETAXTOTAL));
                detailEntry.set(billModel.E_UNLOCKAMT, BigDecimal.ZERO);
                detailEntry.set(billModel.E_SETTLEDAMT, detailEntry.getBigDecimal(billModel.E_PRICETAXTOTAL));
                detailEntry.set(billModel.E_UNSETTLEAMT, BigDecimal.ZERO);
                detailEntry.set(billModel.E_SETTLEDLOCALAMT, detailEntry.getBigDecimal(billModel.E_PRICETAXTOTALLOC));
                detailEntry.set(billModel.E_UNSETTLELOCALAMT, BigDecimal.ZERO);
            }
        });
    }

    /**
     * 应付单 单据参数 反结算 辅助分录（计划分录）回写
     */
    private void wbPlanEntryInitial(){
        // Applies the same reset as wbDetailEntryInitial to plan entries, using the plan price-tax
        // totals.
        headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
            DynamicObject bill = billMap.get(billId);
            DynamicObjectCollection planEntries = bill.getDynamicObjectCollection(billModel.P_ENTRY);
            for (DynamicObject planEntry : planEntries) {
                planEntry.set(billModel.P_UNPLANLOCKAMT, planEntry.getBigDecimal(billModel.P_PLANPRICETAX));
                planEntry.set(billModel.P_PLANLOCKEDAMT, BigDecimal.ZERO);
                planEntry.set(billModel.P_UNPLANSETTLEAMT, planEntry.getBigDecimal(billModel.P_PLANPRICETAX));
                planEntry.set(billModel.P_PLANSETTLEDAMT, BigDecimal.ZERO);
                planEntry.set(billModel.P_UNPLANSETTLELOCAMT, planEntry.getBigDecimal(billModel.P_PLANPRICETAXLOC));
                planEntry.set(billModel.P_PLANSETTLEDLOCAMT, BigDecimal.ZERO);
            }
        });
    }

    /**
     * 应付单 单据参数 结算 辅助分录（计划分录）回写
     */
    private void wbPlanEntryFinished(){
        // Marks every plan entry fully locked and settled from its plan totals, with the open
        // amounts set to zero.
        headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
            DynamicObject bill = billMap.get(billId);
            DynamicObjectCollection planEntries = bill.getDynamicObjectCollection(billModel.P_ENTRY);
            for (DynamicObject planEntry : planEntries) {
                planEntry.set(billModel.P_PLANLOCKEDAMT, planEntry.getBigDecimal(billModel.P_PLANPRICETAX));
                planEntry.set(billModel.P_UNPLANLOCKAMT, BigDecimal.ZERO);
                planEntry.set(billModel.P_PLANSETTLEDAMT, planEntry.getBigDecimal(billModel.P_PLANPRICETAX));
                planEntry.set(billModel.P_UNPLANSETTLEAMT, BigDecimal.ZERO);
                planEntry.set(billModel.P_PLANSETTLEDLOCAMT, planEntry.getBigDecimal(billModel.P_PLANPRICETAXLOC));
                planEntry.set(billModel.P_UNPLANSETTLELOCAMT, BigDecimal.ZERO);
            }
        });
    }
}
