/*
 * Locks part of a bill's amount on its detail entries, splitting the write-back amount across
 * entries by proportion. A ProportionCalculator, set up with the detail price-tax total key and
 * the header currency, maps each entry id to its share. Direct write-back takes each share out of
 * the unlocked amount and adds it to the locked amount, and inverse write-back does the opposite.
 * The overloads that take only an amount use the bill's detail entry collection.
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
 * 明细分录按比例锁定装饰器
 */
public class PremiumProportionLockWriteBacker implements IFinEntryWriteBacker {
    /**
     * Shared by all calls on this instance. Its configuration is fixed in the constructor to the
     * detail price-tax total field.
     */
    private final IProportionCalculator calculator;
    private final BillModel billModel;

    /**
     * The calculator is configured inside the constructor, so no separate setup call is needed
     * before writing back.
     */
    public PremiumProportionLockWriteBacker(final String entityNumber) {
        this.billModel = BillModelFactory.getModel(entityNumber);
        this.calculator = new ProportionCalculator();
        EntryCalculateParam param = new EntryCalculateParam();
        param.setEntryPriceTaxTotalKey(this.billModel.E_PRICETAXTOTAL);
        param.setCurrencyKey(this.billModel.HEAD_CURRENCY);
        this.calculator.init(param);
    }

    /**
     * 对明细分录执行直接锁定
     *
     * @param finBill      源单据
     * @param writeBackAmt 回写金额
     */
    @Override
    public void directWriteBack(DynamicObject finBill, BigDecimal writeBackAmt) {
        // The detail entry collection, not the plan entries, is the default target here.
        DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection(this.billModel.ENTRY);
        this.directWriteBack(finBill, detailEntries, writeBackAmt);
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
        // The calculator turns the single amount into per-entry shares keyed by entry id; the loop
        // below only applies them.
        Map<Long, BigDecimal> entryIdToWriteBackAmt = this.calculator.loadEntryWriteBackAmtMap(finBill, entries, writeBackAmt);
        for (DynamicObject detailEntry : entries) {
            // A share is looked up by the entry's "id"; an entry with no key in the map gets null
            // and is skipped.
            BigDecimal entryWriteBackAmt = entryIdToWriteBackAmt.get(detailEntry.getLong("id"));
            // A share that is null or numerically zero (including values such as 0.00) causes no
            // update.
            if (entryWriteBackAmt != null && entryWriteBackAmt.compareTo(BigDecimal.ZERO) != 0) {
                // For example, unlocked 200 and locked 50 with a share of 40 become 160 and 90,
                // keeping the combined 250.
                detailEntry.set(this.billModel.E_UNLOCKAMT, detailEntry.getBigDecimal(this.billModel.E_UNLOCKAMT).subtract(entryWriteBackAmt));
                detailEntry.set(this.billModel.E_LOCKEDAMT, detailEntry.getBigDecimal(this.billModel.E_LOCKEDAMT).add(entryWriteBackAmt));
            }
        }
    }

    /**
     * 对明细分录执行反向锁定
     *
     * @param finBill      源单据
     * @param writeBackAmt 回写金额
     */
    @Override
    public void inverseWriteBack(DynamicObject finBill, BigDecimal writeBackAmt) {
        DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection(this.billModel.ENTRY);
        this.inverseWriteBack(finBill, detailEntries, writeBackAmt);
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
        // Shares are computed afresh from the given amount, independently of any earlier direct
        // call.
        Map<Long, BigDecimal> entryIdToWriteBackAmt = this.calculator.loadEntryWriteBackAmtMap(finBill, entries, writeBackAmt);
        for (DynamicObject detailEntry : entries) {
            BigDecimal entryWriteBackAmt = entryIdToWriteBackAmt.get(detailEntry.getLong("id"));
            if (entryWriteBackAmt != null && entryWriteBackAmt.compareTo(BigDecimal.ZERO) != 0) {
                // Undoes a direct lock of the same share: unlocked 160 and locked 90 with a share
                // of 40 return to 200 and 50.
                detailEntry.set(this.billModel.E_UNLOCKAMT, detailEntry.getBigDecimal(this.billModel.E_UNLOCKAMT).add(entryWriteBackAmt));
                detailEntry.set(this.billModel.E_LOCKEDAMT, detailEntry.getBigDecimal(this.billModel.E_LOCKEDAMT).subtract(entryWriteBackAmt));
            }
        }
    }
}
