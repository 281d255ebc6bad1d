/*
 * Disposes amounts against the receivable plan rows in planentity, using unplanlockamt and
 * planlockedamt, and hands ordinary bills to the ordinal template. Two cases are handled first. A
 * bill whose recamount is exactly zero puts the whole amount on the first plan row. On delete, a
 * bill with a non-zero premiumamt has its proportional plan disposal undone around the inherited
 * delete and then applied again.
 */
package kd.fi.arapcommon.service.fin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.dev.BeanFactory;

/**
 * @Description 应收计划分录处置器
 */
public class ArPlanEntryDisposer extends OrdinalEntryDisposerTemplate {

    /**
     * 保存处置：0金额单且存在计划分录时，直接处置第一行计划分录；
     * 否则走原逻辑
     */
    @Override
    public void saveDispose(DynamicObject finBill, BigDecimal disposeAmount) {
        DynamicObjectCollection disposeEntry = getDisposeEntry(finBill);
        // compareTo is used rather than equals, so an amount with a scale such as 0.00 still
        // counts as zero.
        boolean isZeroAmountBill = finBill.getBigDecimal("recamount").compareTo(BigDecimal.ZERO) == 0;
        if(disposeEntry.size() > 0 && isZeroAmountBill){
            // 0金额单处置预收计划
            // 未锁定金额
            String unlockAmountKey = getEntryUnlockAmountKey();
            // 锁定金额
            String lockedAmountKey = getEntryLockedAmountKey();
            // Only row 0 is touched, because a zero bill amount gives no total to spread by. For
            // example, disposing 50 calls increaseAmount on the locked key and reduceAmount on the
            // unlock key of that row.
            DynamicObject row = disposeEntry.get(0);
            increaseAmount(row, lockedAmountKey, disposeAmount);
            // 未锁定金额-disposeAmount
            reduceAmount(row,unlockAmountKey,disposeAmount);
        }else{
            // 非0金额单或无计划分录走原逻辑
            super.saveDispose(finBill, disposeAmount);
        }
    }

    /**
     * 删除处置：0金额单、溢缴来源单分别处理，否则走原逻辑
     */
    @Override
    public void deleteDispose(DynamicObject finBill, BigDecimal disposeAmount) {
        DynamicObjectCollection disposeEntry = getDisposeEntry(finBill);
        boolean isZeroAmountBill = finBill.getBigDecimal("recamount").compareTo(BigDecimal.ZERO) == 0;
        if (!disposeEntry.isEmpty() && isZeroAmountBill) {
            // 0金额单处置预收计划
            DynamicObject row = disposeEntry.get(0);
            //unlockamt 未锁定金额 + disposeAmount
            String unlockAmountKey = getEntryUnlockAmountKey();
            //锁定金额
            String lockedAmountKey = getEntryLockedAmountKey();
            // This mirrors the zero-amount branch of saveDispose with the two keys swapped, so a
            // save followed by a delete of the same amount leaves row 0 as it was.
            increaseAmount(row, unlockAmountKey, disposeAmount);
            //锁定金额 - disposeAmount
            reduceAmount(row, lockedAmountKey, disposeAmount);
        } else if (isPremiumSrcBill(finBill)) {
            // 溢缴来源单处置逻辑
            premiumSrcBillDeleteDispose(finBill, disposeAmount);
        } else {
            super.deleteDispose(finBill, disposeAmount);
        }
    }

    /**
     * 是否为溢缴来源单
     * 
     * @param finBill
     * @return
     */
    protected boolean isPremiumSrcBill(DynamicObject finBill) {
        // Any non-zero premiumamt, positive or negative, marks the bill as a premium source.
        return finBill.getBigDecimal("premiumamt").compareTo(BigDecimal.ZERO) != 0;
    }

    /**
     * 溢缴来源单处置逻辑
     * 
     * @param finBill
     * @param disposeAmount
     */
    protected void premiumSrcBillDeleteDispose(DynamicObject finBill, BigDecimal disposeAmount) {
        BigDecimal premiumamt = finBill.getBigDecimal("premiumamt");
        // 删除分录按比例预收计划处置
        PlanEntryProportDisposer prePlanDis = BeanFactory.getBean(PlanEntryProportDisposer.class);
        // The order matters. The proportional disposal of premiumamt is reversed first, then the
        // inherited delete runs, then premiumamt is disposed proportionally again, so the premium
        // share is back in place when the method returns.
        prePlanDis.deleteDispose(finBill, premiumamt);
        // 走原逻辑
        super.deleteDispose(finBill, disposeAmount);
        // 重置分录按比例预收计划处置金额
        prePlanDis.saveDispose(finBill, premiumamt);
    }

    @Override
    protected DynamicObjectCollection getDisposeEntry(DynamicObject finBill) {
        return finBill.getDynamicObjectCollection("planentity");
    }

    @Override
    protected String getEntryUnlockAmountKey() {
        return "unplanlockamt";
    }

    @Override
    protected String getEntryLockedAmountKey() {
        return "planlockedamt";
    }
}
