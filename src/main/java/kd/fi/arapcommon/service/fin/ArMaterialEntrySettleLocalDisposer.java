/*
 * Runs the settle disposal in base currency. Row keys switch to the local settled and unsettled
 * fields, and bill and row amounts switch to reclocalamt and e_reclocalamt. Precision switches to
 * basecurrency.amtprecision, while the row summing stays as inherited.
 */
package kd.fi.arapcommon.service.fin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 营销材料单分录处置器本位币
 */
public class ArMaterialEntrySettleLocalDisposer extends ArMaterialEntryDisposer {
    @Override
    protected String getEntryUnlockAmountKey() {
        return "e_unsettlelocalamt";
    }

    @Override
    protected String getEntryLockedAmountKey() {
        return "e_settledlocalamt";
    }

    @Override
    protected BigDecimal getBillAmount(DynamicObject finBill) {
        return finBill.getBigDecimal("reclocalamt");
    }

    @Override
    protected BigDecimal getEntryAmount(DynamicObject row) {
        return row.getBigDecimal("e_reclocalamt");
    }

    @Override
    protected int getPrecision(DynamicObject finBill) {
        return finBill.getInt("basecurrency.amtprecision");
    }
}
