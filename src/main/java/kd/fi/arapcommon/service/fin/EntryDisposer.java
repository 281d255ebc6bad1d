package kd.fi.arapcommon.service.fin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 财务单分录处置器：把处置（锁定）金额分配到单据分录的已锁定、未锁定金额
 */
public interface EntryDisposer {

	/**
	 * 保存处置：金额从未锁定转入已锁定
	 *
	 * @param finBill 财务单
	 * @param disposeAmount 处置金额
	 */
	void saveDispose(DynamicObject finBill, BigDecimal disposeAmount);

	/**
	 * 删除处置：金额从已锁定退回未锁定
	 *
	 * @param finBill 财务单
	 * @param disposeAmount 处置金额
	 */
	void deleteDispose(DynamicObject finBill, BigDecimal disposeAmount);
}
