/*
 * Plugs the payable bill's detail rows into the proportionate disposal template. It names the row
 * fields for unlocked, locked and row amount, reads the bill total from pricetaxtotal and the
 * rounding precision from the currency, and sums the unlocked and locked columns over the same
 * detailentry rows.
 */
package kd.fi.arapcommon.service.fin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * @Description 应付单明细分录处置器
 */
public class ApMaterialEntryDisposer extends ProportionateEntryDisposerTemplate {

    @Override
    protected BigDecimal getBillUnlockAmount(DynamicObject finBill) {
        DynamicObjectCollection detailEntry = getDisposeEntry(finBill);
        // The sum starts from zero, so a bill with no detail rows yields 0; for rows with
        // unlockamt 40 and 60 the loop returns 100.
        BigDecimal billUnlockAmount = BigDecimal.ZERO;
        for (DynamicObject row : detailEntry) {
            BigDecimal rowUnlockAmount = row.getBigDecimal(getEntryUnlockAmountKey());
            billUnlockAmount = billUnlockAmount.add(rowUnlockAmount);
        }
        return billUnlockAmount;
    }

    /**
     * Same sum for the locked column. It uses the same "detailentry" rows as the unlock total, so both
     * totals cover one set of rows.
     */
    @Override
    protected BigDecimal getBillLockedAmount(DynamicObject finBill) {
        DynamicObjectCollection planEntry = getDisposeEntry(finBill);
        BigDecimal totoalLockedAmount = BigDecimal.ZERO;
        for (DynamicObject planRow : planEntry) {
            BigDecimal rowLockedAmount = planRow.getBigDecimal(getEntryLockedAmountKey());
            totoalLockedAmount = totoalLockedAmount.add(rowLockedAmount);
        }
        return totoalLockedAmount;
    }

    @Override
    protected BigDecimal getBillAmount(DynamicObject finBill) {
        // The bill total is the header price-tax total, which e_pricetaxtotal matches at row
        // level.
        return finBill.getBigDecimal("pricetaxtotal");
    }

    @Override
    protected DynamicObjectCollection getDisposeEntry(DynamicObject finBill) {
        return finBill.getDynamicObjectCollection("detailentry");
    }

    @Override
    protected BigDecimal getEntryAmount(DynamicObject row) {
        return row.getBigDecimal("e_pricetaxtotal");
    }

    @Override
    protected String getEntryUnlockAmountKey() {
        return "unlockamt";
    }

    @Override
    protected String getEntryLockedAmountKey() {
        return "lockedamt";
    }

    /**
     * Precision of the bill currency.
     */
    @Override
    protected int getPrecision(DynamicObject finBill) {
        // Read through the currency reference as a field path on the bill.
        return finBill.getInt("currency.amtprecision");
    }
}
