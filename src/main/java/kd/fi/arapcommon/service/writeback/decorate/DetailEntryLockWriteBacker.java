/*
 * Writes lock amounts back onto a receivable bill's detail entries by proportion. It wraps a
 * ProportionEntryWriteBacker whose field keys come from the entity's BillModel, and it adds no
 * logic of its own beyond picking the entry collection.
 */
package kd.fi.arapcommon.service.writeback.decorate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.writeback.base.EntryWriteBackParam;
import kd.fi.arapcommon.service.writeback.base.IEntryWriteBacker;
import kd.fi.arapcommon.service.writeback.base.ProportionEntryWriteBacker;

/**
 * 应收单物料分录按比例锁定写回
 */
public class DetailEntryLockWriteBacker implements IFinEntryWriteBacker{
	
	private final IEntryWriteBacker writeBacker;
	
	private final BillModel billModel;
	
	/**
	 * 构造函数
	 * @param entityNumber 单据标识
	 */
	public DetailEntryLockWriteBacker(String entityNumber) {
		this.billModel = BillModelFactory.getModel(entityNumber);
		this.writeBacker = new ProportionEntryWriteBacker();
		EntryWriteBackParam param = new EntryWriteBackParam();
		// The proportion writer reads the price-tax total, unlocked and locked amount fields, plus
		// the bill-level currency named by these keys.
		param.setEntryPriceTaxTotalKey(this.billModel.E_PRICETAXTOTAL);
		param.setEntryUnWriteBackKey(this.billModel.E_UNLOCKAMT);
		param.setEntryWriteBackKey(this.billModel.E_LOCKEDAMT);
		param.setEntryFixLockedKey(this.billModel.E_FIXLOCKEDAMT);
		// Both the fix-locked key and the fixed key name the same fixed-locked field.
		param.setEntryFixedKey(this.billModel.E_FIXLOCKEDAMT);
		param.setCurrencyKey(this.billModel.HEAD_CURRENCY);
		this.writeBacker.init(param);
	}

	@Override
	public void directWriteBack(DynamicObject finBill, BigDecimal writeBackAmt) {
		// The two-argument overloads target every detail entry of the bill.
		DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection(this.billModel.ENTRY);
		directWriteBack(finBill, detailEntries, writeBackAmt);
	}

	@Override
	public void directWriteBack(DynamicObject finBill, DynamicObjectCollection detailEntries, BigDecimal writeBackAmt) {
		// The three-argument overloads write only the given subset, such as the entries of one
		// split dimension.
		writeBacker.directWriteBack(finBill, detailEntries, writeBackAmt);
		
	}

	@Override
	public void inverseWriteBack(DynamicObject finBill, BigDecimal writeBackAmt) {
		DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection(this.billModel.ENTRY);
		inverseWriteBack(finBill, detailEntries, writeBackAmt);
	}

	@Override
	public void inverseWriteBack(DynamicObject finBill, DynamicObjectCollection detailEntries, BigDecimal writeBackAmt) {
		writeBacker.inverseWriteBack(finBill, detailEntries, writeBackAmt);
	}

}
