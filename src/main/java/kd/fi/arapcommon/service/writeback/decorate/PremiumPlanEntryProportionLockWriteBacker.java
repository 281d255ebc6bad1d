/*
 * Moves a write-back amount between the unlocked and locked amounts of a bill's plan entries,
 * splitting it across entries by proportion. A ProportionCalculator, configured with the plan
 * price-tax total key and the header currency, returns a map from entry id to that entry's share.
 * Direct write-back moves each share from unlocked to locked, and inverse write-back moves it
 * back. The overloads without a collection use the bill's plan entry collection.
 */
package kd.fi.arapcommon.service.writeback.decorate;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.writeback.base.EntryCalculateParam;
import kd.fi.arapcommon.service.writeback.base.IProportionCalculator;
import kd.fi.arapcommon.service.writeback.base.ProportionCalculator;

/**
 * 计划分录按比例锁定装饰器
 */
public class PremiumPlanEntryProportionLockWriteBacker implements IFinEntryWriteBacker {
    /**
     * Configured once in the constructor; every write-back on this instance splits amounts by the
     * plan price-tax total field.
     */
    private final IProportionCalculator calculator;
    private final BillModel billModel;

    /**
     * init is called before the constructor returns, so the calculator is ready before
     * loadEntryWriteBackAmtMap is first used.
     */
    public PremiumPlanEntryProportionLockWriteBacker(final String entityNumber) {
        this.billModel = BillModelFactory.getModel(entityNumber);
        this.calculator = new ProportionCalculator();
        EntryCalculateParam param = new EntryCalculateParam();
        param.setEntryPriceTaxTotalKey(this.billModel.P_PLANPRICETAX);
        param.setCurrencyKey(this.billModel.HEAD_CURRENCY);
        this.calculator.init(param);
    }

    /**
     * 对计划分录执行直接锁定
     *
     * @param finBill      源单据
     * @param writeBackAmt 回写金额
     */
    @Override
    public void directWriteBack(DynamicObject finBill, BigDecimal writeBackAmt) {
        DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection(this.billModel.P_ENTRY);
        this.directWriteBack(finBill, planEntries, writeBackAmt);
    }

    /**
     * 按比例计算分录金额并执行直接锁定
     *
     * @param finBill      源单据
     * @param entries      回写分录
     * @param writeBackAmt 回写金额
     */
    @Override
    public void directWriteBack(DynamicObject finBill, DynamicObjectCollection entries, BigDecimal writeBackAmt) {
        // How the amount is split across entries is decided by the calculator; this method only
        // applies the resulting per-entry shares.
        Map<Long, BigDecimal> entryIdToWriteBackAmt = this.calculator.loadEntryWriteBackAmtMap(finBill, entries, writeBackAmt);
        for (DynamicObject planEntry : entries) {
            // Entries are matched to their shares by their "id" value, so an entry whose id has no
            // key in the map gets null.
            BigDecimal entryWriteBackAmt = entryIdToWriteBackAmt.get(planEntry.getLong("id"));
            // A null or zero share leaves the entry's lock fields untouched.
            if (entryWriteBackAmt != null && entryWriteBackAmt.compareTo(BigDecimal.ZERO) != 0) {
                // For example, unlocked 100 and locked 0 with a share of 30 become 70 and 30, so
                // their sum stays the same.
                planEntry.set(this.billModel.P_UNPLANLOCKAMT, planEntry.getBigDecimal(this.billModel.P_UNPLANLOCKAMT).subtract(entryWriteBackAmt));
                planEntry.set(this.billModel.P_PLANLOCKEDAMT, planEntry.getBigDecimal(this.billModel.P_PLANLOCKEDAMT).add(entryWriteBackAmt));
            }
        }
    }

    /**
     * 对计划分录执行反向锁定
     *
     * @param finBill      源单据
     * @param writeBackAmt 回写金额
     */
    @Override
    public void inverseWriteBack(DynamicObject finBill, BigDecimal writeBackAmt) {
        DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection(this.billModel.P_ENTRY);
        this.inverseWriteBack(finBill, planEntries, writeBackAmt);
    }

    /**
     * 按比例计算分录金额并执行反向锁定
     *
     * @param finBill      源单据
     * @param entries      回写分录
     * @param writeBackAmt 回写金额
     */
    @Override
    public void inverseWriteBack(DynamicObject finBill, DynamicObjectCollection entries, BigDecimal writeBackAmt) {
        // The split is recomputed on each call rather than reused from an earlier direct
        // write-back.
        Map<Long, BigDecimal> entryIdToWriteBackAmt = this.calculator.loadEntryWriteBackAmtMap(finBill, entries, writeBackAmt);
        for (DynamicObject planEntry : entries) {
            BigDecimal entryWriteBackAmt = entryIdToWriteBackAmt.get(planEntry.getLong("id"));
            if (entryWriteBackAmt != null && entryWriteBackAmt.compareTo(BigDecimal.ZERO) != 0) {
                // The reverse of the direct move: unlocked 70 and locked 30 with a share of 30
                // return to 100 and 0.
                planEntry.set(this.billModel.P_UNPLANLOCKAMT, planEntry.getBigDecimal(this.billModel.P_UNPLANLOCKAMT).add(entryWriteBackAmt));
                planEntry.set(this.billModel.P_PLANLOCKEDAMT, planEntry.getBigDecimal(this.billModel.P_PLANLOCKEDAMT).subtract(entryWriteBackAmt));
            }
        }
    }
}
