/*
 * Spreads a dispose amount over a bill's rows in proportion to each row's amount. On save it moves
 * the amount from a row's unlocked field to its locked field, and on delete it moves it back.
 * Subclasses supply the rows, the weights, the bill total, the keys and the precision. If the
 * request equals the bill's whole unlocked sum (or, on delete, its locked sum), each row is set
 * straight to its end state. Otherwise each row except the last gets a rounded share, and the last
 * row takes the remainder, so rounding leaves nothing behind.
 */
package kd.fi.arapcommon.service.fin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * @Description 分录的核销额计算逻辑分录分摊抽象模板
 */
public abstract class ProportionateEntryDisposerTemplate implements EntryDisposer {

	@Override
	public void saveDispose(DynamicObject finBill, BigDecimal disposeAmount) {
		// Returns without touching any row when EmptyUtils reports the amount as empty.
		if (EmptyUtils.isEmpty(disposeAmount)) {
			return;
		}
		// 校验核销金额
		BigDecimal billUnlockAmount = this.getBillUnlockAmount(finBill);
		// compareTo ignores scale, so a request of 100 matches a sum of 100.00.
		boolean disposeAll = disposeAmount.compareTo(billUnlockAmount) == 0;

		// 获取 需要分摊的分录，并过滤原金额为0的数据
		DynamicObjectCollection disposeEntry = this.getDisposeEntry(finBill);
		// Zero-amount rows are left out here, so they also stay out of count, and the last row is
		// the last non-zero row.
		List<DynamicObject> noPresentDisposeEntry = new LinkedList<>();
		for (DynamicObject row : disposeEntry) {
			if (this.getEntryAmount(row).compareTo(BigDecimal.ZERO) != 0) {
				noPresentDisposeEntry.add(row);
			}
		}
		// 获取单据金额，用来算核销比例
		BigDecimal billAmount = this.getBillAmount(finBill);
		// 需要使用的变量
		String unlockAmountKey = this.getEntryUnlockAmountKey();
		String lockedAmountKey = this.getEntryLockedAmountKey();
		int precision = this.getPrecision(finBill);
		int count = 0;
		BigDecimal remainDisposeAmount = disposeAmount;
		BigDecimal rowRemainDisposeAmt = BigDecimal.ZERO;
		// 分摊算法
		for (DynamicObject row : noPresentDisposeEntry) {
			BigDecimal entryAmount = this.getEntryAmount(row);
			BigDecimal unLockAmt = row.getBigDecimal(unlockAmountKey);
			BigDecimal lockedAmt = row.getBigDecimal(lockedAmountKey);
			// 全额核销时直接设置为原金额
			if (disposeAll) {
				// This sets locked to the row amount and unlocked to zero; with amount 60, locked
				// 10 and unlocked 50, the row ends at 60 and 0.
				this.increaseAmount(row, lockedAmountKey, entryAmount.subtract(lockedAmt));
				this.reduceAmount(row, unlockAmountKey, unLockAmt);
				continue;
			}
			// 计算核销额
			BigDecimal rowDisposeAmount;
			count++;
			// 如果是最后一条，直接用剩余金额，避免因精度和算法问题，导致最后还有可核销金额
			if (count == noPresentDisposeEntry.size()) {
				this.increaseAmount(row, lockedAmountKey, remainDisposeAmount);
				this.reduceAmount(row, unlockAmountKey, remainDisposeAmount);
			} else {
				// 比例核销额
				BigDecimal disposeRate = entryAmount.divide(billAmount, 10, RoundingMode.HALF_UP);
				rowDisposeAmount = disposeAmount.multiply(disposeRate).setScale(precision, RoundingMode.HALF_UP);
				// 与前一条的核销金额剩余金额累加
				rowDisposeAmount = rowDisposeAmount.add(rowRemainDisposeAmt);
				// 分摊额超过未锁定金额时直接设置为原金额
				if (rowDisposeAmount.multiply(entryAmount).compareTo(BigDecimal.ZERO) > 0
						&& rowDisposeAmount.abs().compareTo(unLockAmt.abs()) > 0) {
					this.increaseAmount(row, lockedAmountKey, entryAmount.subtract(lockedAmt));
					this.reduceAmount(row, unlockAmountKey, unLockAmt);
					rowRemainDisposeAmt = rowDisposeAmount.subtract(unLockAmt);
					remainDisposeAmount = remainDisposeAmount.subtract(unLockAmt);
				} else {
					// A share with the opposite sign, or zero, is taken in full, and the carry
					// resets.
					this.increaseAmount(row, lockedAmountKey, rowDisposeAmount);
					this.reduceAmount(row, unlockAmountKey, rowDisposeAmount);
					remainDisposeAmount = remainDisposeAmount.subtract(rowDisposeAmount);
					rowRemainDisposeAmt = BigDecimal.ZERO;
				}
			}
		}
	}

	@Override
	public void deleteDispose(DynamicObject finBill, BigDecimal savedCetAmount) {
		if (EmptyUtils.isEmpty(savedCetAmount)) {
			return;
		}
		// 校验核销金额
		BigDecimal totoalLockedAmount = this.getBillLockedAmount(finBill);
		// Mirrors saveDispose, but tests against the locked sum and moves amounts from locked back
		// to unlocked.
		boolean disposeAll = savedCetAmount.compareTo(totoalLockedAmount) == 0;
		// 获取需要分摊核销额的分录<PS:分录金额为0的除外>
		DynamicObjectCollection entry = this.getDisposeEntry(finBill);
		List<DynamicObject> noPresentDisposeEntry = new ArrayList<>(entry.size());
		for (DynamicObject row : entry) {
			if (this.getEntryAmount(row).compareTo(BigDecimal.ZERO) != 0) {
				noPresentDisposeEntry.add(row);
			}
		}
		// 需要使用到的变量
		String unlockAmountKey = this.getEntryUnlockAmountKey();
		String lockedAmountKey = this.getEntryLockedAmountKey();
		int precision = this.getPrecision(finBill);
		int count = 0;
		BigDecimal billAmount = this.getBillAmount(finBill);
		BigDecimal remainDisposeAmount = savedCetAmount;
		BigDecimal rowRemainDisposeAmt = BigDecimal.ZERO;
		// 分摊核销额算法
		for (DynamicObject row : noPresentDisposeEntry) {
			BigDecimal entryAmount = this.getEntryAmount(row);
			BigDecimal unLockAmt = row.getBigDecimal(unlockAmountKey);
			BigDecimal lockedAmt = row.getBigDecimal(lockedAmountKey);
			// 全额核销时直接清除核销金额
			if (disposeAll) {
				// This clears locked to zero and raises unlocked to exactly the row amount.
				this.reduceAmount(row, lockedAmountKey, lockedAmt);
				this.increaseAmount(row, unlockAmountKey, entryAmount.subtract(unLockAmt));
				continue;
			}
			// 计算分录分摊核销额
			BigDecimal rowDisposeAmount;
			count++;
			// 如果是最后一条，直接用剩余金额，避免因精度和算法问题，导致最后还有可核销金额
			if (count == noPresentDisposeEntry.size()) {
				// The last row gives back the whole remainder, with no cap against its locked
				// amount.
				this.reduceAmount(row, lockedAmountKey, remainDisposeAmount);
				this.increaseAmount(row, unlockAmountKey, remainDisposeAmount);
			} else {
				// 比例核销额
				BigDecimal disposeRate = entryAmount.divide(billAmount, 10, RoundingMode.HALF_UP);
				rowDisposeAmount = savedCetAmount.multiply(disposeRate).setScale(precision, RoundingMode.HALF_UP);
				// 分摊核销额与上一条算的剩余核销额累加
				rowDisposeAmount = rowDisposeAmount.add(rowRemainDisposeAmt);
				// 分摊额超过已锁定金额时直接清除已锁定金额
				if (rowDisposeAmount.multiply(entryAmount).compareTo(BigDecimal.ZERO) > 0
						&& rowDisposeAmount.abs().compareTo(lockedAmt.abs()) > 0) {
					// The field is read again here; nothing has changed it in this pass, so it
					// equals lockedAmt.
					this.reduceAmount(row, lockedAmountKey, row.getBigDecimal(lockedAmountKey));
					this.increaseAmount(row, unlockAmountKey, entryAmount.subtract(unLockAmt));
					// The excess over this row's locked amount is carried into the next row's
					// share.
					rowRemainDisposeAmt = rowDisposeAmount.subtract(lockedAmt);
					remainDisposeAmount = remainDisposeAmount.subtract(lockedAmt);
				} else {
					// The two writes touch different keys, so their order does not matter.
					this.increaseAmount(row, unlockAmountKey, rowDisposeAmount);
					this.reduceAmount(row, lockedAmountKey, rowDisposeAmount);
					remainDisposeAmount = remainDisposeAmount.subtract(rowDisposeAmount);
					rowRemainDisposeAmt = BigDecimal.ZERO;
				}
			}
		}
	}

	/**
	 * Reads, adds and writes back; a negative amount lowers the field.
	 */
	protected void increaseAmount(DynamicObject row, String amountKey, BigDecimal amount) {
		BigDecimal originalAmount = row.getBigDecimal(amountKey);
		BigDecimal result = originalAmount.add(amount);
		row.set(amountKey, result);
	}

	/**
	 * This is the mirror of increaseAmount, so a negative amount raises the field.
	 */
	protected void reduceAmount(DynamicObject row, String amountKey, BigDecimal amount) {
		BigDecimal originalAmount = row.getBigDecimal(amountKey);
		BigDecimal result = originalAmount.subtract(amount);
		row.set(amountKey, result);
	}

	/**
	 * 主表账单未核销金额，用于核销校验
	 * @param finBill
	 * @return BigDecimal
	 */
	protected abstract BigDecimal getBillUnlockAmount(DynamicObject finBill);

	/**
	 * 主表账单已锁定金额，用于反核销校验
	 * @param finBill
	 * @return BigDecimal
	 */
	protected abstract BigDecimal getBillLockedAmount(DynamicObject finBill);

	/**
	 * 主表账单总金额，用于算分录占比
	 * @param finBill
	 * @return BigDecimal
	 */
	protected abstract BigDecimal getBillAmount(DynamicObject finBill);

	/**
	 * 获取需要分摊核销额的分录
	 * @param finBill
	 * @return DynamicObjectCollection
	 */
	protected abstract DynamicObjectCollection getDisposeEntry(DynamicObject finBill);

	/**
	 * 获取单据行原始金额，用于算分录占比
	 * @param row
	 * @return BigDecimal
	 */
	protected abstract BigDecimal getEntryAmount(DynamicObject row);

	/**
	 * 分录行未锁定金额字段
	 * @return key
	 */
	protected abstract String getEntryUnlockAmountKey();

	/**
	 * 分录行已锁定金额字段
	 * @return key
	 */
	protected abstract String getEntryLockedAmountKey();

	/**
	 * 精度
	 * @param finBill
	 * @return 精度
	 */
	protected abstract int getPrecision(DynamicObject finBill);
}
