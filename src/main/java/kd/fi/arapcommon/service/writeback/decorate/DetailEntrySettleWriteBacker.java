/*
 * Writes settled amounts back onto a bill's detail entries by proportion. It uses a
 * ProportionEntryWriteBacker configured with the unsettled, settled, fixed-locked and
 * fixed-settled fields of the entity's BillModel. Every call also passes a
 * SettleWriteBackCallBack, whose hooks keep the local-currency settled and unsettled fields in
 * step with the amounts in bill currency. The two-argument overloads target all detail entries;
 * the three-argument overloads take a chosen subset.
 */
package kd.fi.arapcommon.service.writeback.decorate;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.writeback.base.EntryWriteBackParam;
import kd.fi.arapcommon.service.writeback.base.IEntryWriteBacker;
import kd.fi.arapcommon.service.writeback.base.ProportionEntryWriteBacker;
import kd.fi.arapcommon.service.writeback.base.WriteBackCallBack;

/**
 * 物料分录结算写回
 */
public class DetailEntrySettleWriteBacker implements IFinEntryWriteBacker {

	private final IEntryWriteBacker writeBacker;

	private final BillModel billModel;

	public DetailEntrySettleWriteBacker(String entityNumber) {
		this.billModel = BillModelFactory.getModel(entityNumber);
		this.writeBacker = new ProportionEntryWriteBacker();
		EntryWriteBackParam param = new EntryWriteBackParam();
		param.setEntryPriceTaxTotalKey(this.billModel.E_PRICETAXTOTAL);
		param.setEntryUnWriteBackKey(this.billModel.E_UNSETTLEAMT);
		param.setEntryWriteBackKey(this.billModel.E_SETTLEDAMT);
		param.setEntryFixLockedKey(this.billModel.E_FIXLOCKEDAMT);
		param.setEntryFixedKey(this.billModel.E_FIXSETTLEEDAMT);
		param.setCurrencyKey(this.billModel.HEAD_CURRENCY);
		this.writeBacker.init(param);
	}

	@Override
	public void directWriteBack(DynamicObject finBill, BigDecimal writeBackAmt) {
		DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection(this.billModel.ENTRY);
		directWriteBack(finBill, detailEntries, writeBackAmt);
	}

	@Override
	public void directWriteBack(DynamicObject finBill, DynamicObjectCollection detailEntries, BigDecimal writeBackAmt) {
		// A new callback is created per call; it holds no state of its own, only reading the outer
		// billModel.
		writeBacker.directWriteBack(finBill, detailEntries, writeBackAmt, new SettleWriteBackCallBack());
	}

	@Override
	public void inverseWriteBack(DynamicObject finBill, BigDecimal writeBackAmt) {
		DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection(this.billModel.ENTRY);
		inverseWriteBack(finBill, detailEntries, writeBackAmt);
	}

	@Override
	public void inverseWriteBack(DynamicObject finBill, DynamicObjectCollection detailEntries, BigDecimal writeBackAmt) {
		writeBacker.inverseWriteBack(finBill, detailEntries, writeBackAmt, new SettleWriteBackCallBack());
	}
	
	/**
	 * As an inner class, it reads the field keys from the enclosing writer's billModel.
	 */
	class SettleWriteBackCallBack implements WriteBackCallBack {

		@Override
		public void writeBackInitial(DynamicObject writeBackEntry) {
			// 已结算本位币更新为0,未结算本位币更新为价税合计本位币
			writeBackEntry.set(billModel.E_UNSETTLELOCALAMT,
					writeBackEntry.getBigDecimal(billModel.E_PRICETAXTOTALLOC));
			writeBackEntry.set(billModel.E_SETTLEDLOCALAMT, BigDecimal.ZERO);
		}

		@Override
		public void writeBackFinish(DynamicObject writeBackEntry) {
			// 已结算本位币更新为价税合计本位币
			writeBackEntry.set(billModel.E_SETTLEDLOCALAMT,
					writeBackEntry.getBigDecimal(billModel.E_PRICETAXTOTALLOC));
			writeBackEntry.set(billModel.E_UNSETTLELOCALAMT, BigDecimal.ZERO);
		}

		@Override
		public void writeBacking(DynamicObject finBill, DynamicObject writeBackEntry) {
			// This converts the entry's current E_SETTLEDAMT, not a delta, and sets it as the
			// local settled amount, so an entry reported again gets its new amount.
			BigDecimal localAmt =  getLocalAmt(finBill, writeBackEntry.getBigDecimal(billModel.E_SETTLEDAMT));
			writeBackEntry.set(billModel.E_SETTLEDLOCALAMT, localAmt);
			// Unsettled local is the local price-tax total minus the converted settled amount. For
			// example, a total of 700.00 with 350.00 settled leaves 350.00.
			writeBackEntry.set(billModel.E_UNSETTLELOCALAMT, writeBackEntry.getBigDecimal(billModel.E_PRICETAXTOTALLOC).subtract(localAmt));
		}
		
		/**
		 * Converts a bill-currency amount to the base currency, rounded half up to the base
		 * currency's precision. For example, 100 at rate 7 with precision 2 gives 700.00 under
		 * direct quotation, or 14.29 when the quotation is "1".
		 */
		private BigDecimal getLocalAmt(DynamicObject finBill, BigDecimal srcAmt) {
			int basePrecision = getPrecision(finBill);
			BigDecimal exchange = finBill.getBigDecimal(billModel.HEAD_EXCHANGERATE);
            // The quotation value "1" divides by the rate, and any other value multiplies. A zero
            // rate on the divide path makes BigDecimal throw ArithmeticException.
            if ("1".equals(finBill.getString(billModel.HEAD_QUOTATION))){
                // 间标
                return srcAmt.divide(exchange, basePrecision, RoundingMode.HALF_UP);
            }
            else{
                // 直标
                return srcAmt.multiply(exchange).setScale(basePrecision,RoundingMode.HALF_UP);
            }
		}
		
		 private int getPrecision(DynamicObject finBill){
		        DynamicObject baseCurrency = finBill.getDynamicObject(billModel.HEAD_BASECURRENCY);
		        // When the bill has no base currency set, two decimal places are used.
		        return baseCurrency == null ? 2 : baseCurrency.getInt("amtprecision");
		    }
		
	}

}
