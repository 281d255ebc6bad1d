/*
 * Writes lock amounts back onto a receivable bill's plan entries. It wraps an
 * OrdinalEntryWriteBacker keyed by the entity's BillModel. The two-argument overloads take every
 * entry in the P_ENTRY collection, and the three-argument overloads take a given subset, such as
 * the plan entries of one split dimension.
 */
package kd.fi.arapcommon.service.writeback.decorate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.writeback.base.EntryWriteBackParam;
import kd.fi.arapcommon.service.writeback.base.IEntryWriteBacker;
import kd.fi.arapcommon.service.writeback.base.OrdinalEntryWriteBacker;

/**
 * 应收单计划分录有序写回处理
 */
public class PlanEntryLockWriteBacker implements IFinEntryWriteBacker {

	private final IEntryWriteBacker writeBacker;
	
	private final BillModel billModel;
	
	public PlanEntryLockWriteBacker(String entityNumber) {
		this.billModel = BillModelFactory.getModel(entityNumber);
		this.writeBacker = new OrdinalEntryWriteBacker();
		EntryWriteBackParam param = new EntryWriteBackParam();
		// The writer is given the planned price-tax, unlocked and locked plan fields plus the bill
		// currency; unlike the detail writers, no fixed-amount keys are set.
		param.setEntryPriceTaxTotalKey(this.billModel.P_PLANPRICETAX);
		param.setEntryUnWriteBackKey(this.billModel.P_UNPLANLOCKAMT);
		param.setEntryWriteBackKey(this.billModel.P_PLANLOCKEDAMT);
		param.setCurrencyKey(this.billModel.HEAD_CURRENCY);
		this.writeBacker.init(param);
	}


	@Override
	public void directWriteBack(DynamicObject finBill, BigDecimal writeBackAmt) {
		// Planned entries are read from P_ENTRY rather than ENTRY, so this writer never touches
		// detail entries.
		DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection(this.billModel.P_ENTRY);
		directWriteBack(finBill, planEntries, writeBackAmt);
	}

	@Override
	public void directWriteBack(DynamicObject finBill, DynamicObjectCollection planEntries, BigDecimal writeBackAmt) {
		writeBacker.directWriteBack(finBill, planEntries, writeBackAmt);
	}


	@Override
	public void inverseWriteBack(DynamicObject finBill, BigDecimal writeBackAmt) {
		DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection(this.billModel.P_ENTRY);
		inverseWriteBack(finBill, planEntries, writeBackAmt);
	}

	@Override
	public void inverseWriteBack(DynamicObject finBill, DynamicObjectCollection planEntries, BigDecimal writeBackAmt) {
		writeBacker.inverseWriteBack(finBill, planEntries, writeBackAmt);
	}

}
