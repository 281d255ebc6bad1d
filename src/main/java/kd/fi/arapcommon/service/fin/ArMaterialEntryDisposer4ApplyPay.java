/*
 * Extends the receivable detail-row disposer so that each save or delete disposal is repeated on
 * the plan rows by a proportional disposer, with the same amount. This happens only when the bill
 * has plan rows.
 */
package kd.fi.arapcommon.service.fin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * @Description 付款申请处置应收单：明细分录按比例处置后，收款计划分录也按比例处置同一金额
 */
public class ArMaterialEntryDisposer4ApplyPay extends ArMaterialEntryDisposer {

    private final PlanEntryProportDisposer planEntryDisposer = new PlanEntryProportDisposer();

    @Override
    public void saveDispose(DynamicObject finBill, BigDecimal disposeAmount) {
        // The detail rows are disposed first; the plan rows follow with the full amount, not a
        // remainder.
        super.saveDispose(finBill, disposeAmount);
        if (hasPlanEntry(finBill)) {
            planEntryDisposer.saveDispose(finBill, disposeAmount);
        }
    }

    @Override
    public void deleteDispose(DynamicObject finBill, BigDecimal disposeAmount) {
        super.deleteDispose(finBill, disposeAmount);
        if (hasPlanEntry(finBill)) {
            planEntryDisposer.deleteDispose(finBill, disposeAmount);
        }
    }

    private boolean hasPlanEntry(DynamicObject finBill) {
        return EmptyUtils.isNotEmpty(finBill.getDynamicObjectCollection("planentity"));
    }
}
