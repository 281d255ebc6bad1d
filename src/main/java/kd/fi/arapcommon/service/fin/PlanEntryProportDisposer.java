/*
 * Supplies the plan-entry fields for the proportional split. Rows come from "planentity", each row
 * is weighted by "planpricetax", and the amounts moved live in "unplanlockamt" and
 * "planlockedamt". The bill total is "pricetaxtotal" for entity names starting with "ap_" and
 * "recamount" otherwise. The currency's precision sets the rounding.
 */
package kd.fi.arapcommon.service.fin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * @Description 收付款计划核销分录的核销额计算逻辑
 */
public class PlanEntryProportDisposer extends ProportionateEntryDisposerTemplate {

	@Override
	protected BigDecimal getBillUnlockAmount(DynamicObject finBill) {
		// 获取收付款计划分录
		DynamicObjectCollection planEntry = finBill.getDynamicObjectCollection("planentity");
		// Starting at zero means a bill with no plan rows sums to zero; saveDispose compares the
		// request against this sum to tell a full dispose.
		BigDecimal billUnlockAmount = BigDecimal.ZERO;
		// 收付款计划分录求和
		for (DynamicObject row : planEntry) {
			// The key comes from the overridable getter, so a subclass that changes the key sums
			// its own field through this same loop.
			BigDecimal rowUnlockAmount = row.getBigDecimal(this.getEntryUnlockAmountKey());
			billUnlockAmount = billUnlockAmount.add(rowUnlockAmount);
		}
		return billUnlockAmount;
	}

	@Override
	protected BigDecimal getBillLockedAmount(DynamicObject finBill) {
		DynamicObjectCollection planEntry = finBill.getDynamicObjectCollection("planentity");
		BigDecimal billLockedAmount = BigDecimal.ZERO;
		for (DynamicObject row : planEntry) {
			BigDecimal rowLockedAmount = row.getBigDecimal(this.getEntryLockedAmountKey());
			billLockedAmount = billLockedAmount.add(rowLockedAmount);
		}
		return billLockedAmount;
	}

	@Override
	protected BigDecimal getBillAmount(DynamicObject finBill) {
		String billEntity = finBill.getDataEntityType().getName();
		if (billEntity.startsWith("ap_")) {
			return finBill.getBigDecimal("pricetaxtotal");
		}
		return finBill.getBigDecimal("recamount");
	}

	@Override
	protected DynamicObjectCollection getDisposeEntry(DynamicObject finBill) {
		return finBill.getDynamicObjectCollection("planentity");
	}

	@Override
	protected BigDecimal getEntryAmount(DynamicObject row) {
		return row.getBigDecimal("planpricetax");
	}

	@Override
	protected String getEntryUnlockAmountKey() {
		return "unplanlockamt";
	}

	@Override
	protected String getEntryLockedAmountKey() {
		return "planlockedamt";
	}

	@Override
	protected int getPrecision(DynamicObject finBill) {
		return finBill.getInt("currency.amtprecision");
	}
}
