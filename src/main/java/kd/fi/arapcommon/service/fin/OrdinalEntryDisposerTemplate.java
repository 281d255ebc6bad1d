package kd.fi.arapcommon.service.fin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * @Description 分录的核销额计算逻辑按顺序处置抽象模板
 */
public abstract class OrdinalEntryDisposerTemplate implements EntryDisposer {

	/**
	 * Locks the amount row by row in entry order: each row takes at most its unlocked amount (of
	 * the same sign) until nothing is left. What no row can take goes onto the last row. A null or
	 * empty amount changes nothing.
	 */
	@Override
	public void saveDispose(DynamicObject finBill, BigDecimal disposeAmount) {
		if (EmptyUtils.isEmpty(disposeAmount)) {
			return;
		}
		DynamicObjectCollection disposeEntry = this.getDisposeEntry(finBill);
		if (disposeEntry.isEmpty()) {
			return;
		}
		String unlockAmountKey = this.getEntryUnlockAmountKey();
		String lockedAmountKey = this.getEntryLockedAmountKey();
		BigDecimal remainDisposeAmount = disposeAmount;
		for (DynamicObject row : disposeEntry) {
			// Stops once everything is placed; the later rows stay untouched.
			if (remainDisposeAmount.compareTo(BigDecimal.ZERO) == 0) {
				break;
			}
			// Example: with remain 150 and rows unlocked at 100 and 80, the first row takes 100
			// and the second takes 50, leaving 30 unlocked on it.
			BigDecimal rowDisposeAmount = takeable(remainDisposeAmount, row.getBigDecimal(unlockAmountKey));
			if (rowDisposeAmount.compareTo(BigDecimal.ZERO) != 0) {
				this.increaseAmount(row, lockedAmountKey, rowDisposeAmount);
				this.reduceAmount(row, unlockAmountKey, rowDisposeAmount);
				remainDisposeAmount = remainDisposeAmount.subtract(rowDisposeAmount);
			}
		}
		// Example: with remain 150 and rows unlocked at 100 and 30, 20 is left after the loop. It
		// goes onto the last row, whose unlocked amount becomes -20.
		if (remainDisposeAmount.compareTo(BigDecimal.ZERO) != 0) {
			DynamicObject lastRow = disposeEntry.get(disposeEntry.size() - 1);
			this.increaseAmount(lastRow, lockedAmountKey, remainDisposeAmount);
			this.reduceAmount(lastRow, unlockAmountKey, remainDisposeAmount);
		}
	}

	/**
	 * Releases the amount row by row in reverse entry order, so the rows locked last are released
	 * first: each row gives back at most its locked amount (of the same sign). What no row can give
	 * back comes off the first row. A null or empty amount changes nothing.
	 */
	@Override
	public void deleteDispose(DynamicObject finBill, BigDecimal disposeAmount) {
		if (EmptyUtils.isEmpty(disposeAmount)) {
			return;
		}
		DynamicObjectCollection disposeEntry = this.getDisposeEntry(finBill);
		if (disposeEntry.isEmpty()) {
			return;
		}
		String unlockAmountKey = this.getEntryUnlockAmountKey();
		String lockedAmountKey = this.getEntryLockedAmountKey();
		BigDecimal remainDisposeAmount = disposeAmount;
		// Walks backwards so the rows that save locked last are released first.
		for (int i = disposeEntry.size() - 1; i >= 0; i--) {
			if (remainDisposeAmount.compareTo(BigDecimal.ZERO) == 0) {
				break;
			}
			DynamicObject row = disposeEntry.get(i);
			BigDecimal rowDisposeAmount = takeable(remainDisposeAmount, row.getBigDecimal(lockedAmountKey));
			if (rowDisposeAmount.compareTo(BigDecimal.ZERO) != 0) {
				this.increaseAmount(row, unlockAmountKey, rowDisposeAmount);
				this.reduceAmount(row, lockedAmountKey, rowDisposeAmount);
				remainDisposeAmount = remainDisposeAmount.subtract(rowDisposeAmount);
			}
		}
		// Mirror of the save overflow: the leftover comes off the first row, so its locked amount
		// can go negative.
		if (remainDisposeAmount.compareTo(BigDecimal.ZERO) != 0) {
			DynamicObject firstRow = disposeEntry.get(0);
			this.increaseAmount(firstRow, unlockAmountKey, remainDisposeAmount);
			this.reduceAmount(firstRow, lockedAmountKey, remainDisposeAmount);
		}
	}

	/**
	 * The part of the remaining amount a row can take: zero when the row's available amount is
	 * zero or of the other sign, else the smaller of the two in absolute value.
	 */
	private BigDecimal takeable(BigDecimal remain, BigDecimal available) {
		// The sign check keeps a negative remainder from being taken by a positive row, and the
		// reverse. signum needs a value, so a null field throws here.
		if (available.signum() == 0 || available.signum() != remain.signum()) {
			return BigDecimal.ZERO;
		}
		// Returns remain or available as is; both share a sign, so the result keeps it. Example:
		// remain -50 and available -30 give -30.
		return remain.abs().compareTo(available.abs()) <= 0 ? remain : available;
	}

	/**
	 * Adds amount to the current value of the field, and may take a negative amount.
	 */
	protected void increaseAmount(DynamicObject row, String amountKey, BigDecimal amount) {
		BigDecimal originalAmount = row.getBigDecimal(amountKey);
		row.set(amountKey, originalAmount.add(amount));
	}

	/**
	 * Subtracts amount from the current value of the field.
	 */
	protected void reduceAmount(DynamicObject row, String amountKey, BigDecimal amount) {
		BigDecimal originalAmount = row.getBigDecimal(amountKey);
		row.set(amountKey, originalAmount.subtract(amount));
	}

	/**
	 * 获取需要处置的分录
	 * @param finBill
	 * @return DynamicObjectCollection
	 */
	protected abstract DynamicObjectCollection getDisposeEntry(DynamicObject finBill);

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
}
