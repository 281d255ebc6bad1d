/*
 * Runs the same plan-entry split on local-currency fields. It overrides the field keys, the bill
 * total, the row weight and the precision, which comes from the base currency. It inherits the row
 * source and both sums, so those sums follow the keys defined here.
 */
package kd.fi.arapcommon.service.fin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class PlanEntrySettleLocalProportDisposer extends PlanEntryProportDisposer {
	@Override
	protected String getEntryUnlockAmountKey() {
		return "unplansettlelocamt";
	}

	@Override
	protected String getEntryLockedAmountKey() {
		return "plansettledlocamt";
	}

	@Override
	protected BigDecimal getBillAmount(DynamicObject finBill) {
		String billEntity = finBill.getDataEntityType().getName();
		if (billEntity.startsWith("ap_")) {
			// The "ap_" prefix test matches the parent, so both bill kinds keep their own total.
			return finBill.getBigDecimal("pricetaxtotalbase");
		}
		return finBill.getBigDecimal("reclocalamt");
	}

	@Override
	protected BigDecimal getEntryAmount(DynamicObject row) {
		return row.getBigDecimal("planpricetaxloc");
	}

	@Override
	protected int getPrecision(DynamicObject finBill) {
		return finBill.getInt("basecurrency.amtprecision");
	}
}
