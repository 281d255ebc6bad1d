/*
 * Disposes payable plan rows (planentity) in entry order through the ordinal template, with two
 * special cases. When the price-tax total is zero, the whole amount goes onto, or comes off, the
 * first plan row. When the premium amount is nonzero, the ordinal release is wrapped between
 * undoing and redoing a proportional disposal of that premium.
 */
package kd.fi.arapcommon.service.fin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.dev.BeanFactory;

/**
 * @Description 应付计划分录处置器
 */
public class ApPlanEntryDisposer extends OrdinalEntryDisposerTemplate {

    /**
     * 保存处置：0金额单且存在计划分录时，直接处置第一行计划分录；
     * 否则走原逻辑
     */
    @Override
    public void saveDispose(DynamicObject finBill, BigDecimal disposeAmount) {
        DynamicObjectCollection disposeEntry = getDisposeEntry(finBill);
        if (!disposeEntry.isEmpty() && isZeroAmountBill(finBill)) {
            // 0金额单处置付款计划：整笔金额记在第一行计划分录
            DynamicObject row = disposeEntry.get(0);
            // For amount 100 the first row's planlockedamt rises by 100 and unplanlockamt falls by
            // 100, with no check against what the row had unlocked.
            increaseAmount(row, getEntryLockedAmountKey(), disposeAmount);
            reduceAmount(row, getEntryUnlockAmountKey(), disposeAmount);
        } else {
            // Through the template, rows with unplanlockamt 30 and 50 and an amount of 60 lock 30
            // on the first row and 30 on the second.
            super.saveDispose(finBill, disposeAmount);
        }
    }

    /**
     * 删除处置：0金额单、溢缴来源单分别处理，否则走原逻辑
     */
    @Override
    public void deleteDispose(DynamicObject finBill, BigDecimal disposeAmount) {
        DynamicObjectCollection disposeEntry = getDisposeEntry(finBill);
        if (!disposeEntry.isEmpty() && isZeroAmountBill(finBill)) {
            // 0金额单：整笔金额从第一行计划分录退回
            DynamicObject row = disposeEntry.get(0);
            increaseAmount(row, getEntryUnlockAmountKey(), disposeAmount);
            reduceAmount(row, getEntryLockedAmountKey(), disposeAmount);
        } else if (isPremiumSrcBill(finBill)) {
            premiumSrcBillDeleteDispose(finBill, disposeAmount);
        } else {
            super.deleteDispose(finBill, disposeAmount);
        }
    }

    private boolean isZeroAmountBill(DynamicObject finBill) {
        return finBill.getBigDecimal("pricetaxtotal").compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * 是否为溢缴来源单
     *
     * @param finBill
     * @return
     */
    protected boolean isPremiumSrcBill(DynamicObject finBill) {
        return finBill.getBigDecimal("premiumamt").compareTo(BigDecimal.ZERO) != 0;
    }

    /**
     * 溢缴来源单处置逻辑：先撤销溢缴金额的按比例处置，按顺序删除处置后，再按比例重新处置溢缴金额
     *
     * @param finBill
     * @param disposeAmount
     */
    protected void premiumSrcBillDeleteDispose(DynamicObject finBill, BigDecimal disposeAmount) {
        BigDecimal premiumamt = finBill.getBigDecimal("premiumamt");
        PlanEntryProportDisposer prePlanDis = BeanFactory.getBean(PlanEntryProportDisposer.class);
        // The premium's proportional disposal is undone before the ordinal release and redone
        // after it with the same premiumamt, so the ordinal pass runs while that disposal is
        // undone.
        prePlanDis.deleteDispose(finBill, premiumamt);
        super.deleteDispose(finBill, disposeAmount);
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
