/*
 * Writes settlement results back onto bills, overriding the base write-back step. It uses maps,
 * the scheme and the bill model inherited from FinArSettleWriteBacker. doWriteBack first updates
 * each bill header, then the entries that settle records point to, then sets every row of the
 * other entry collection to either a fully settled or an initial state, and finally sets each
 * header's settle status. scheme.getSettleEntryParam() picks which collection is matched by record
 * and which is set in bulk, and scheme.isSettle() picks the bulk state.
 */
package kd.fi.arapcommon.service.settle.writeback;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.vo.SettleRecordVO;

public class FinArWriteOffSettleWriteBacker extends FinArSettleWriteBacker{

    @Override
    protected void doWriteBack(List<SettleRecordVO> settleRecordVOList) {
        logger.info("settle writeback head start");
        //1、回写单据头
        headNeedWBAmtMap.forEach((billId,headWBAmtInfo) ->{
            DynamicObject bill = billMap.get(billId);
            //1.1回写结算信息
            wbHead(bill, headWBAmtInfo);
        });
        logger.info("settle writeback head end");
        logger.info("settle writeback mainentry start");
        //2、回写单据主表分录
        entryIdToSettleRecordMap.forEach((entryId, resultList) ->{
            //2.1根据单据分录回写单据分录
            DynamicObject entry = billEntryMap.get(entryId);
            // With setting 1, each entry id in entryIdToSettleRecordMap is taken as a detail
            // entry; with any other value it is taken as a plan entry.
            if(1 == scheme.getSettleEntryParam()){
                wbDetailEntryByEntryId(entry, resultList);
            }else{
                wbPlanEntryByEntryId(entry, resultList);
            }
        });
        logger.info("settle writeback mainentry end");
        logger.info("settle writeback asstentry start");
        //3、回写明细/付款计划附表
        if(1 == scheme.getSettleEntryParam()){
            // A true isSettle() marks every row fully settled; false resets every row to
            // unsettled.
            if (scheme.isSettle()) {
                //结算完成
                wbPlanEntryFinished();
            } else {
                //初始化
                wbPlanEntryInitial();
            }
        }else{
            if (scheme.isSettle()) {
                //结算完成
                wbDetailEntryFinished();
            } else {
                //初始化
                wbDetailEntryInitial();
            }
        }
        logger.info("settle writeback asstentry end");
        logger.info("settle writeback head status start");
        //回写单据结算状态
        headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
            DynamicObject bill = billMap.get(billId);
            super.wbHeadSettleStatus(bill);
        });
        // The head-status step ends here and doWriteBack returns; the bills are updated in place
        // and nothing is returned.
        logger.info("settle writeback head status end");
    }
    /**
     * 回写明细分录初始化
     */
    private void wbDetailEntryInitial(){
        headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
            DynamicObject bill = billMap.get(billId);
            DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection(billModel.ENTRY);
            for(DynamicObject detailEntry: detailEntries){
                // For example, a row with price-tax total 100 and local total 700 gets unlocked
                // 100, locked 0, unsettled 100, settled 0, unsettled local 700 and settled local
                // 0.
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
     * 回写明细分录结算完成
     */
    private void wbDetailEntryFinished(){
        headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
            DynamicObject bill = billMap.get(billId);
            DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection(billModel.ENTRY);
            for(DynamicObject detailEntry: detailEntries){
                // Mirrors the initial case: with total 100 and local total 700, the row gets
                // locked 100, unlocked 0, settled 100, unsettled 0, settled local 700 and
                // unsettled local 0.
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
     * 回写付款计划初始化
     */
    private void wbPlanEntryInitial(){
        headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
            DynamicObject bill = billMap.get(billId);
            DynamicObjectCollection planEntries = bill.getDynamicObjectCollection(billModel.P_ENTRY);
            for(DynamicObject planEntry: planEntries){
                // The planned price-tax amount becomes the unlocked and unsettled amount, and the
                // lock and settle amounts become zero.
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
     * 回写付款计划结算完成
     */
    private void wbPlanEntryFinished(){
        headNeedWBAmtMap.forEach((billId, headWBAmtInfo) -> {
            DynamicObject bill = billMap.get(billId);
            DynamicObjectCollection planEntries = bill.getDynamicObjectCollection(billModel.P_ENTRY);
            for(DynamicObject planEntry: planEntries){
                // The planned amount, and its local counterpart, moves wholly into the locked and
                // settled fields, and the remaining fields become zero.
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
