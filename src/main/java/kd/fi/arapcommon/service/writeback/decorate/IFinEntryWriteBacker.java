/*
 * Contract for writing an amount forward or in reverse onto a financial bill's entries, either
 * onto the implementation's default entry collection or onto a given subset of entries.
 */
package kd.fi.arapcommon.service.writeback.decorate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 财务单据分录回写接口
 */
public interface IFinEntryWriteBacker {

	void directWriteBack(DynamicObject finBill, BigDecimal writeBackAmt);

	void directWriteBack(DynamicObject finBill, DynamicObjectCollection entries, BigDecimal writeBackAmt);

	void inverseWriteBack(DynamicObject finBill, BigDecimal writeBackAmt);

	void inverseWriteBack(DynamicObject finBill, DynamicObjectCollection entries, BigDecimal writeBackAmt);
}
