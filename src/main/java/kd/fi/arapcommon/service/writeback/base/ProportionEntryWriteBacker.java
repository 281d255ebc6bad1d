/*
 * Writes a needed amount back onto a bill's entries in proportion to each entry's price-and-tax
 * total, and adds each entry's fixed amount on top. Entries with a zero total are dropped first,
 * and the fixed amounts are taken out of the needed amount. Each entry before the last is offered
 * a truncated share plus any overflow carried from earlier entries. The last entry takes whatever
 * the running remainder still holds, which absorbs the rounding, and anything it cannot hold is
 * pushed back up through writeBackBottomToTop. After each entry is filled, the callback learns
 * whether that entry is finished or still open.
 */
package kd.fi.arapcommon.service.writeback.base;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 按比例下推
 */
public class ProportionEntryWriteBacker extends AbstractEntryWriteBacker {

    /**
     * Entry field whose amount is taken off the entry total to get how much the entry can still
     * take; set in init.
     */
    protected String entryFixLockedKey;
    /**
     * Entry field holding a fixed amount that is removed from the needed amount before sharing and
     * then written onto its own entry after the share.
     */
    protected String entryFixedKey;

    public ProportionEntryWriteBacker() {

    }

    /**
     * super.init runs first, then the two extra keys are read from the same parameter object.
     */
    @Override
    public void init(EntryWriteBackParam param) {
        super.init(param);
        this.entryFixLockedKey = param.getEntryFixLockedKey();
        this.entryFixedKey = param.getEntryFixedKey();
    }

    /**
     * Precondition: entryPriceTaxTotalAmt must be non-zero when two or more non-zero entries
     * exist, because every entry but the last divides by it. With no non-zero entries, nothing is
     * written and no callback fires.
     */
    @Override
    protected void doWriteBack(DynamicObject finBill,
                               DynamicObjectCollection writeBackEntries,
                               BigDecimal entryPriceTaxTotalAmt,
                               BigDecimal needWriteBackAmt,
                               WriteBackCallBack writeBackCallBack) {
        // 排除价税合计为0的分录
        List<DynamicObject> noZeroEntries = new ArrayList<>(writeBackEntries.size());
        // A zero-total entry would get a zero share, and as the last entry its sign could never
        // match the remainder, so only entries with a non-zero total take part.
        for (DynamicObject entry : writeBackEntries) {
            if (entry.getBigDecimal(entryPriceTaxTotalKey).compareTo(BigDecimal.ZERO) != 0) {
                noZeroEntries.add(entry);
            }
        }

        // Fixed amounts are paid outside the split; for example, a need of 100 with fixed amounts
        // 10 and 0 leaves 90 to share.
        for (DynamicObject writeBackEntry : noZeroEntries) {
            BigDecimal entryFixedVal = writeBackEntry.getBigDecimal(entryFixedKey);
            needWriteBackAmt = needWriteBackAmt.subtract(entryFixedVal);
        }

        int scale = getPrecision(finBill);

        BigDecimal remainWriteBackAmt = needWriteBackAmt; // 剩余的待回写金额
        // 分摊有剩余没有处理的可核销回写金额，留到下一行分录再处理
        BigDecimal remainNoWriteBackAmt = BigDecimal.ZERO;

        int size = noZeroEntries.size();
        // remainWriteBackAmt falls only by what earlier entries actually take, so a share skipped
        // on an opposite-sign entry stays there for the last entry. remainNoWriteBackAmt keeps
        // overflow not yet placed, unchanged across a skipped entry.
        for (int i = 0; i < size; i++) {
            DynamicObject writeBackEntry = noZeroEntries.get(i);
            // 最后一行分录为了避免四舍五入误差，改为最后一行进行分摊
            if (i == size - 1) {
                // 分录的可核销金额应该减掉不参与核销金额
                BigDecimal entryPriceTaxAmt = writeBackEntry.getBigDecimal(entryPriceTaxTotalKey);
                // The last entry's capacity is its total less the fix-locked amount; the fixed
                // amount is added later, outside this check.
                BigDecimal entryUnWriteBackAmt = entryPriceTaxAmt.subtract(writeBackEntry.getBigDecimal(entryFixLockedKey));
                // When the remainder is zero its sign is 0, so the else branch stores zero and no
                // upward pass starts.
                BigDecimal endWriteBackedNoWriteBackAmt = BigDecimal.ZERO;
                // 剩余的待核销金额与最后一行分录同方向，即最后一行分录需要进行净额核销
                if (remainWriteBackAmt.signum() == entryPriceTaxAmt.signum()) {
                    // 剩余的待核销金额 大于可核销金额,本行分录可核销是还是可核销金额
                    if (remainWriteBackAmt.abs().compareTo(entryUnWriteBackAmt.abs()) > 0) {
                        // For example, a remainder of 80 against a capacity of 70 writes 70 and
                        // sends 10 upward.
                        reduceAmount(writeBackEntry, entryUnWriteBackKey, entryUnWriteBackAmt);
                        increaseAmount(writeBackEntry, entryWriteBackKey, entryUnWriteBackAmt);
                        // 剩余的待核销金额 减掉 本次已核销金额（已加到分录的核销金额上）, 以供后面核销使用
                        endWriteBackedNoWriteBackAmt = remainWriteBackAmt.subtract(entryUnWriteBackAmt);
                    } else {
                        reduceAmount(writeBackEntry, entryUnWriteBackKey, remainWriteBackAmt);
                        increaseAmount(writeBackEntry, entryWriteBackKey, remainWriteBackAmt);
                    }
                } else {
                    // 剩余的待核销金额与需要核销的分录 不同同向，最后一行分录将无法用于核销
                    endWriteBackedNoWriteBackAmt = remainWriteBackAmt;
                }
                // 自下往上需要核销
                if (endWriteBackedNoWriteBackAmt.compareTo(BigDecimal.ZERO) != 0) {
                    // 尾行剩余的金额进行自下往上核销
                    writeBackBottomToTop(finBill, noZeroEntries, endWriteBackedNoWriteBackAmt, writeBackCallBack);
                }
            } else {
                // 按比例核销
                BigDecimal entryPriceTaxAmt = writeBackEntry.getBigDecimal(entryPriceTaxTotalKey);
                // Both the proportion (10 places) and the share (bill scale) round down. For
                // example, a need of 10 over totals 10, 10, 10 at scale 2 gives 0.3333333333 × 10
                // → 3.33 for each of the first two, and the last entry takes 10 − 6.66 = 3.34.
                BigDecimal proportion = entryPriceTaxAmt.divide(entryPriceTaxTotalAmt, 10, RoundingMode.DOWN);
                // 本次分摊的可核销金额
                BigDecimal proporWriteBackAmt = needWriteBackAmt.multiply(proportion).setScale(scale, RoundingMode.DOWN);

                // 当前需要核销金额 = 本次分摊的可核销金额 + 上一行没有处理的（可分摊到本行的）剩余待核销金额
                BigDecimal curWriteBackAmt = remainNoWriteBackAmt.add(proporWriteBackAmt);

                // 本次需要核销的金额，应该与当前分录的方向相同
                if (curWriteBackAmt.signum() == entryPriceTaxAmt.signum()) {
                    BigDecimal entryUnWriteBackAmt = entryPriceTaxAmt.subtract(writeBackEntry.getBigDecimal(entryFixLockedKey));
                    // 待下推金额大于分录可下推金额
                    if (curWriteBackAmt.abs().compareTo(entryUnWriteBackAmt.abs()) > 0) {
                        // 扣减可核销金额
                        reduceAmount(writeBackEntry, entryUnWriteBackKey, entryUnWriteBackAmt);
                        // 增加已核销金额
                        increaseAmount(writeBackEntry, entryWriteBackKey, entryUnWriteBackAmt);
                        // 剩余的待下推金额 减掉 本次已核销金额（已加到分录的核销金额上）, 以供下一轮分摊核销使用
                        remainNoWriteBackAmt = curWriteBackAmt.subtract(entryUnWriteBackAmt);
                        // 剩余的待下推金额也应该相应进行扣除
                        remainWriteBackAmt = remainWriteBackAmt.subtract(entryUnWriteBackAmt);
                    } else {
                        // 扣减可核销金额
                        reduceAmount(writeBackEntry, entryUnWriteBackKey, curWriteBackAmt);
                        // 增加已核销金额
                        increaseAmount(writeBackEntry, entryWriteBackKey, curWriteBackAmt);
                        // 当前行全部用于核销，没有剩余的待下推金额进入下一轮进行处理
                        remainNoWriteBackAmt = BigDecimal.ZERO;
                        // 剩余的待下推金额也应该相应进行扣除
                        remainWriteBackAmt = remainWriteBackAmt.subtract(curWriteBackAmt);
                    }
                }
            }

            // 扣减可核销金额
            reduceAmount(writeBackEntry, entryUnWriteBackKey, writeBackEntry.getBigDecimal(entryFixedKey));
            // 增加已核销金额，加上固定核销金额
            increaseAmount(writeBackEntry, entryWriteBackKey, writeBackEntry.getBigDecimal(entryFixedKey));

            // This check runs after the fixed amount has been applied. For the last entry, it runs
            // after any upward pass has already reported the entries above.
            if (writeBackEntry.getBigDecimal(entryUnWriteBackKey).compareTo(BigDecimal.ZERO) == 0) {
                writeBackCallBack.writeBackFinish(writeBackEntry);
            } else {
                writeBackCallBack.writeBacking(finBill, writeBackEntry);
            }
        }
    }

    /**
     * 剩余的待下推金额（最后一行分录）从后往前下推（只适用于最后一行分录的核销）
     */
    private void writeBackBottomToTop(DynamicObject finBill,
                                      List<DynamicObject> writeBackEntries,
                                      BigDecimal remainNoWriteBackAmt,
                                      WriteBackCallBack writeBackCallBack) {
        // This walks back from the second-to-last entry, because the last entry has already been
        // filled. What each entry can take is recomputed from the written-back field, since the
        // proportional pass has already raised it by its share and its fixed amount.
        for (int index = writeBackEntries.size() - 2; index >= 0; index--) {
            // Entries whose sign differs from the remainder are skipped but still reported. With a
            // single entry the loop does not run, and any amount still left after the first entry
            // is not placed anywhere.
            DynamicObject writeBackEntry = writeBackEntries.get(index);
            BigDecimal entryPriceTaxAmt = writeBackEntry.getBigDecimal(entryPriceTaxTotalKey);
            // For example, a total of 50, fix-locked 0, and 30 written of which 5 is fixed gives
            // 50 − 0 − 30 + 5 = 25 still open.
            BigDecimal entryUnWriteBackAmt = entryPriceTaxAmt.subtract(writeBackEntry.getBigDecimal(entryFixLockedKey))
                    .subtract(writeBackEntry.getBigDecimal(entryWriteBackKey)).add(writeBackEntry.getBigDecimal(entryFixedKey));
            // 待下推金额和分录同方向才进行下推
            if (remainNoWriteBackAmt.signum() == entryPriceTaxAmt.signum()) {
                // 剩余的待核销金额大于可核销金额
                if (remainNoWriteBackAmt.abs().compareTo(entryUnWriteBackAmt.abs()) > 0) {
                    // 扣减可核销金额
                    reduceAmount(writeBackEntry, entryUnWriteBackKey, entryUnWriteBackAmt);
                    // 增加已核销金额
                    increaseAmount(writeBackEntry, entryWriteBackKey, entryUnWriteBackAmt);
                    // 剩余的待核销金额 减掉 本次已核销金额（已加到分录的核销金额上）, 以供下一轮分摊核销使用
                    remainNoWriteBackAmt = remainNoWriteBackAmt.subtract(entryUnWriteBackAmt);
                } else {
                    // 扣减可核销金额
                    reduceAmount(writeBackEntry, entryUnWriteBackKey, remainNoWriteBackAmt);
                    // 增加已核销金额
                    increaseAmount(writeBackEntry, entryWriteBackKey, remainNoWriteBackAmt);
                    // 当前行全部用于核销，没有剩余的待下推金额进入下一轮进行处理
                    remainNoWriteBackAmt = BigDecimal.ZERO;
                }
            }

            // The fixed amount was added in the proportional pass. Only entries actually visited
            // are reported again, with their new amounts. The loop stops as soon as the remainder
            // is used up, so entries further up are left untouched.
            if (writeBackEntry.getBigDecimal(entryUnWriteBackKey).compareTo(BigDecimal.ZERO) == 0) {
                writeBackCallBack.writeBackFinish(writeBackEntry);
            } else {
                writeBackCallBack.writeBacking(finBill, writeBackEntry);
            }

            // 用尽剩余的待核销金额，核销使用完毕
            if (remainNoWriteBackAmt.compareTo(BigDecimal.ZERO) == 0) {
                break;
            }
        }

    }
}
