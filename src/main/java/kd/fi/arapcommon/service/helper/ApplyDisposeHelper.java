/*
 * Moves the locked amounts of receivable or payable bills according to the payment-apply bills
 * linked to them. processDisposeAmt loads the apply bills and gives each linked receivable or
 * payable bill id a list of amounts, one per linked apply row, where each amount is the approved
 * amount minus the locked amount. disposeByPlan and disposeByMaterial then hand those amounts to a
 * per-entity method. That method loads the target bills, passes each amount to an entry disposer,
 * calling either saveDispose or deleteDispose depending on isClose, and saves the bills. Any
 * entity name other than ar_finarbill or ap_finapbill does nothing.
 */
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.fin.ApMaterialEntryDisposer;
import kd.fi.arapcommon.service.fin.ApPlanEntryDisposer;
import kd.fi.arapcommon.service.fin.ArMaterialEntryDisposer4ApplyPay;
import kd.fi.arapcommon.service.fin.ArPlanEntryDisposer;
import kd.fi.arapcommon.service.fin.EntryDisposer;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 应收/应付申请单处置
 */
@Deprecated
public class ApplyDisposeHelper {

    /**
     * 含付款计划，应收/应付单处置
     */
    public static void disposeByPlan(List<DynamicObject> list, String entity, boolean isClose){
        if(EmptyUtils.isEmpty(list))return;
        // The map keys are the receivable or payable bill ids, so only bills linked from some
        // apply row are loaded and disposed.
        Map<Long, List<BigDecimal>> amtMap = processDisposeAmt(list);
        List<Object> pks = new ArrayList<>(amtMap.keySet());
        if("ar_finarbill".equals(entity))disposeArByPlan(pks.toArray(), amtMap, isClose);
        else if("ap_finapbill".equals(entity))disposeApByPlan(pks.toArray(), amtMap, isClose);
    }

    /**
     * 不含付款计划，应收/应付单处置
     */
    public static void disposeByMaterial(List<DynamicObject> list, String entity, boolean isClose){
        if(EmptyUtils.isEmpty(list))return;
        Map<Long, List<BigDecimal>> amtMap = processDisposeAmt(list);
        List<Object> pks = new ArrayList<>(amtMap.keySet());
        // The material variant sends receivables to disposeArByMaterial, which uses
        // ArPlanEntryDisposer, and payables to disposeApByMaterial, which uses
        // ApPlanEntryDisposer.
        if("ar_finarbill".equals(entity))disposeArByMaterial(pks.toArray(), amtMap, isClose);
        else if("ap_finapbill".equals(entity))disposeApByMaterial(pks.toArray(), amtMap, isClose);
    }

    /**
     * 处置应收单，并保存
     */
    public static void disposeArByMaterial(Object[] billId, Map<Long, List<BigDecimal>> amtMap, boolean isClose){
        if(ObjectUtils.isEmpty(billId)||ObjectUtils.isEmpty(amtMap))return;
        String arSelector = "e_reclocalamt,e_recamount,planpricetax,unplanlockamt,planlockedamt,currency,e_recamount,recamount,e_lockedamt,e_unlockamt,currency";
        DynamicObject[] finArBills = BusinessDataServiceHelper.load("ar_finarbill", arSelector, new QFilter[]{
                new QFilter("id", "in", billId)
        });
        ArPlanEntryDisposer arPlanEntryDisposer = new ArPlanEntryDisposer();
        for (DynamicObject finArBill : finArBills) {
            // A bill with no amounts gets an empty list, so nothing is disposed for it, but it is
            // still saved with the others below.
            List<BigDecimal> disposeAmts = amtMap.getOrDefault(finArBill.getLong("id"), new ArrayList<>(2));
            for (BigDecimal disposeAmt : disposeAmts) {
                // Each amount is negated before it reaches the receivable disposer; for example,
                // an apply row with 1000 approved and 300 locked gives 700 and is passed as -700.
                if (isClose) arPlanEntryDisposer.deleteDispose(finArBill, disposeAmt.negate());
                else arPlanEntryDisposer.saveDispose(finArBill, disposeAmt.negate());
            }
        }
        if (EmptyUtils.isNotEmpty(finArBills)) SaveServiceHelper.save(finArBills);
    }

    /**
     * 处置应付单，并保存
     */
    public static void disposeApByMaterial(Object[] billId, Map<Long, List<BigDecimal>> amtMap, boolean isClose){
        if(ObjectUtils.isEmpty(billId)||ObjectUtils.isEmpty(amtMap))return;
        String selector = "pricetaxtotal,e_pricetaxtotal,unlockamt,lockedamt,planpricetax,unplanlockamt,planlockedamt,currency,planpricetaxloc,plansettledamt,plansettledlocamt,unplansettleamt,unplansettlelocamt,premiumamt";
        ApPlanEntryDisposer apPlanEntryDisposer = new ApPlanEntryDisposer();
        DynamicObject[] finapBills = BusinessDataServiceHelper.load("ap_finapbill", selector, new QFilter[]{
                new QFilter("id", "in", billId)
        });
        for (DynamicObject finApBill : finapBills) {
            List<BigDecimal> disposeAmts = amtMap.getOrDefault(finApBill.getLong("id"), new ArrayList<>(2));
            for (BigDecimal disposeAmt : disposeAmts) {
                // Unlike the receivable path, payable amounts are passed to the disposer as they
                // are, without negation.
                if (isClose) apPlanEntryDisposer.deleteDispose(finApBill, disposeAmt);
                else apPlanEntryDisposer.saveDispose(finApBill, disposeAmt);
            }
        }
        if(EmptyUtils.isNotEmpty(finapBills))SaveServiceHelper.save(finapBills);
    }

    /**
     * 处置应付，并保存
     */
    public static void disposeApByPlan(Object[] billId, Map<Long, List<BigDecimal>> amtMap, boolean isClose){
        if(EmptyUtils.isEmpty(billId)||EmptyUtils.isEmpty(amtMap))return;
        List<String> selector = Arrays.asList("currency.amtprecision", "exchangerate",
            "pricetaxtotal", "detailentry.lockedamt", "detailentry.unlockamt", "detailentry.e_pricetaxtotal");
        DynamicObject[] apBills = BusinessDataServiceHelper.load("ap_finapbill",
                String.join(",", selector), new QFilter[]{
                        new QFilter("id", "in", billId)});
        EntryDisposer entryDisposerAp = new ApMaterialEntryDisposer();
        for (DynamicObject apBill : apBills) {
            // The lookup uses the bill's primary-key object, so it only matches when that value is
            // a Long, which is the map's key type.
            List<BigDecimal> lockedamts = amtMap.get(apBill.getPkValue());
            //处置金额、价税合计为空时不处置
            if(EmptyUtils.isEmpty(lockedamts)||EmptyUtils.isEmpty(apBill.getBigDecimal("pricetaxtotal")))continue;
            for (BigDecimal lockedamt : lockedamts) {
                if (isClose) entryDisposerAp.deleteDispose(apBill, lockedamt);
                else entryDisposerAp.saveDispose(apBill, lockedamt);
            }
        }
        if (EmptyUtils.isNotEmpty(apBills)) {
            SaveServiceHelper.save(apBills);
        }
    }

    /**
     * 处置应收，并保存
     */
    public static void disposeArByPlan(Object[] billId, Map<Long, List<BigDecimal>> amtMap, boolean isClose){
        if(EmptyUtils.isEmpty(billId)||EmptyUtils.isEmpty(amtMap))return;
        List<String> selector = Arrays.asList("currency.amtprecision", "exchangerate",
                "recamount", "entry.e_lockedamt", "entry.e_unlockamt", "entry.e_recamount",
                "planlockedamt", "unplanlockamt", "unplanlockamt", "planpricetax");
        DynamicObject[] arBills = BusinessDataServiceHelper.load("ar_finarbill",
                String.join(",", selector), new QFilter[]{
                        new QFilter("id", "in", billId)});
        ArMaterialEntryDisposer4ApplyPay disposer = new ArMaterialEntryDisposer4ApplyPay();
        for (DynamicObject arBill : arBills) {
            List<BigDecimal> disposeAmts = amtMap.get(arBill.getPkValue());
            for (BigDecimal disposeAmt : disposeAmts) {
                // In this method, a close calls saveDispose and a non-close calls deleteDispose,
                // which is the opposite of the other three dispose methods.
                if (isClose) disposer.saveDispose(arBill, disposeAmt);
                else disposer.deleteDispose(arBill, disposeAmt);
            }
        }
        if (EmptyUtils.isNotEmpty(arBills)) SaveServiceHelper.save(arBills);
    }

    /**
     * 收集处置金额（申请单、应收/应付单两者关联关系）
     * @param list：申请单集合
     * @return 返回应收/应付单ID，以及对应的处置金额集合
     */
    private static Map<Long, List<BigDecimal>> processDisposeAmt(List<DynamicObject> list){
        if(EmptyUtils.isEmpty(list))return new HashMap<>();
        Map<Long, List<BigDecimal>> result = new HashMap<>(64);
        DynamicObject[] newApplyBills = BusinessDataServiceHelper.load(
            "ap_payapply",
            "billno,e_approvedamt,e_paidamt,sourcebillid,billstatus,lockedamt,entry_lk_sbillid", new QFilter[]{
                new QFilter("id", "in", list.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()))});
        for (DynamicObject applyBill : newApplyBills) {
            DynamicObjectCollection entry = applyBill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                // Only the part of the approved amount that is not yet locked is disposed; for
                // example, 500 approved and 500 locked gives 0, which is still added to the list.
                BigDecimal disposeAmt = row.getBigDecimal("e_approvedamt").subtract(row.getBigDecimal("lockedamt"));
                DynamicObjectCollection entryLk = row.getDynamicObjectCollection("entry_lk");
                // Apply rows without a link are skipped; for a linked row, only the first link's
                // source bill id is used as the key.
                if (entryLk.size() > 0) {
                    Long billId = (Long) row.getDynamicObjectCollection("entry_lk").get(0).get("entry_lk_sbillid");
                    List<BigDecimal> disAmts = result.get(billId);
                    // The first amount for a bill creates its list, and later rows linked to the
                    // same bill append to it, so one bill can receive several dispose calls.
                    if (EmptyUtils.isEmpty(disAmts)) {
                        ArrayList<BigDecimal> amtList = new ArrayList<>(1);
                        amtList.add(disposeAmt);
                        result.put(billId, amtList);
                    } else {
                        disAmts.add(disposeAmt);
                    }
                }
            }
        }
        return result;
    }

}
