/*
 * Shared template for writing an amount back onto bill entries, where each entry holds a price-tax
 * total, an unwritten amount and a written amount, each named by a key given to init.
 * directWriteBack and inverseWriteBack work out the cumulative target the entries should reach.
 * They then either mark every row finished, or reset every row to its initial state and hand the
 * target to the subclass's doWriteBack to distribute. A WriteBackCallBack is told of each row's
 * state change, and the overloads without one use DefaultWriteBackCallBack. init must run first,
 * because every helper reads the key fields it fills.
 */
package kd.fi.arapcommon.service.writeback.base;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 分录回写基类
 *
 */
public abstract class AbstractEntryWriteBacker implements IEntryWriteBacker{

    private static final Log logger = LogFactory.getLog(AbstractEntryWriteBacker.class);
    /** 回写单据分录 价税总额key */
    protected String entryPriceTaxTotalKey;
    /** 回写单据分录 未回写金额 */
    protected String entryUnWriteBackKey;
    /** 回写单据分录 已回写金额 */
    protected String entryWriteBackKey;
    /** 回写主单 币别 */
    protected String currencyKey;

    @Override
    public void init(EntryWriteBackParam param) {
        // Only these four keys are copied; no other field of the param is read here.
        this.entryPriceTaxTotalKey = param.getEntryPriceTaxTotalKey();
        this.entryUnWriteBackKey = param.getEntryUnWriteBackKey();
        this.entryWriteBackKey = param.getEntryWriteBackKey();
        this.currencyKey = param.getCurrencyKey();
    }

    @Override
    public void directWriteBack(DynamicObject finBill, DynamicObjectCollection entries, BigDecimal writeBackAmt) {
        directWriteBack(finBill, entries, writeBackAmt, new DefaultWriteBackCallBack());
    }

    @Override
    public void directWriteBack(DynamicObject finBill, DynamicObjectCollection entries, BigDecimal writeBackAmt, WriteBackCallBack writeBackCallBack) {

        //总回写
        BigDecimal writeBackedTotalAmt = sumWriteBackedTotalAmt(entries);
        //待回写总额
        BigDecimal needWriteBackAmt = writeBackedTotalAmt.add(writeBackAmt);
        //价税合计总额
        BigDecimal entryPriceTaxTotalAmt = sumEntryPriceTaxTotalAmt(entries);

        // compareTo ignores scale, so 100 and 100.00 count as equal. Example: rows already written
        // 30 and 20, writeBackAmt 50, totals summing to 100 give a target of 100, so every row is
        // set fully written and doWriteBack is not called.
        if (needWriteBackAmt.compareTo(entryPriceTaxTotalAmt) == 0) {
            for (DynamicObject entryRow : entries) {
                setFinished(entryRow);
                writeBackCallBack.writeBackFinish(entryRow);
            }
        } else {
            // writeBackEntries 有序的执行回写
            for (DynamicObject entryRow : entries) {
                // Rows are reset first so the subclass distributes the whole cumulative target
                // from zero, instead of adding only the new amount on top of the old figures.
                setInitial(entryRow);
                writeBackCallBack.writeBackInitial(entryRow);
            }

            doWriteBack(finBill, entries, entryPriceTaxTotalAmt, needWriteBackAmt, writeBackCallBack);
        }
    }

    @Override
    public void inverseWriteBack(DynamicObject finBill, DynamicObjectCollection entries, BigDecimal writeBackAmt) {
        inverseWriteBack(finBill, entries, writeBackAmt, new DefaultWriteBackCallBack());
    }

    @Override
    public void inverseWriteBack(DynamicObject finBill, DynamicObjectCollection entries, BigDecimal writeBackAmt, WriteBackCallBack writeBackCallBack) {

        //总回写
        BigDecimal writeBackedTotalAmt = sumWriteBackedTotalAmt(entries);
        //待回写总额
        BigDecimal needWriteBackAmt = writeBackedTotalAmt.subtract(writeBackAmt);

        // Example: with rows written 30 and 20, reversing 50 leaves a target of 0, so every row
        // simply goes back to unwritten = price-tax total; reversing 20 instead leaves 30 to
        // redistribute.
        if (needWriteBackAmt.compareTo(BigDecimal.ZERO) == 0) {
            //反写为零，未回写额=价税合计
            for (DynamicObject entryRow : entries) {
                setInitial(entryRow);
                writeBackCallBack.writeBackInitial(entryRow);
            }
        } else {
            //已回写额初始化为0
            for (DynamicObject entryRow : entries) {
                setInitial(entryRow);
                writeBackCallBack.writeBackInitial(entryRow);
            }

            //价税合计总额
            BigDecimal entryPriceTaxTotalAmt = sumEntryPriceTaxTotalAmt(entries);

            // Same redistribution as on the direct path, using the reduced target.
            doWriteBack(finBill, entries, entryPriceTaxTotalAmt, needWriteBackAmt, writeBackCallBack);
        }
    }

    /**
     * Subclasses receive rows already reset by setInitial and spread needWriteBackAmt over them,
     * reporting each touched row to the callback.
     */
    protected abstract void doWriteBack(DynamicObject finBill, DynamicObjectCollection writeBackEntries, BigDecimal entryPriceTaxTotalAmt, BigDecimal needWriteBackAmt, WriteBackCallBack writeBackCallBack);

    private BigDecimal sumWriteBackedTotalAmt(DynamicObjectCollection writeBackEntries) {

        BigDecimal writeBackedTotalAmt = BigDecimal.ZERO;

        for (DynamicObject writeBackEntry : writeBackEntries) {
            BigDecimal writeBackedAmt = writeBackEntry.getBigDecimal(entryWriteBackKey);
            writeBackedTotalAmt = writeBackedTotalAmt.add(writeBackedAmt);
        }

        return writeBackedTotalAmt;
    }

    private BigDecimal sumEntryPriceTaxTotalAmt(DynamicObjectCollection writeBackEntries) {

        BigDecimal entryPriceTaxTotalAmt = BigDecimal.ZERO;

        for (DynamicObject writeBackEntry : writeBackEntries) {
            BigDecimal entryPriceTaxAmt = writeBackEntry.getBigDecimal(entryPriceTaxTotalKey);
            entryPriceTaxTotalAmt = entryPriceTaxTotalAmt.add(entryPriceTaxAmt);
        }

        return entryPriceTaxTotalAmt;
    }

    protected void setInitial(DynamicObject writeBackEntry) {
        // Initial state: nothing written, and the whole price-tax total still open.
        writeBackEntry.set(entryUnWriteBackKey, writeBackEntry.getBigDecimal(entryPriceTaxTotalKey));
        writeBackEntry.set(entryWriteBackKey, BigDecimal.ZERO);
    }

    protected void setFinished(DynamicObject writeBackEntry) {
        writeBackEntry.set(entryUnWriteBackKey, BigDecimal.ZERO);
        writeBackEntry.set(entryWriteBackKey, writeBackEntry.getBigDecimal(entryPriceTaxTotalKey));
    }

    protected void increaseAmount(DynamicObject entry, String amountKey, BigDecimal amount) {
        BigDecimal originalAmount = entry.getBigDecimal(amountKey);
        BigDecimal result = originalAmount.add(amount);
        entry.set(amountKey, result);
    }

    protected void reduceAmount(DynamicObject entry, String amountKey, BigDecimal amount) {
        BigDecimal originalAmount = entry.getBigDecimal(amountKey);
        BigDecimal result = originalAmount.subtract(amount);
        entry.set(amountKey, result);
    }

    protected int getPrecision(DynamicObject finBill) {
        DynamicObject currency = finBill.getDynamicObject(currencyKey);
        // Falls back to 2 decimals when the bill has no currency; otherwise uses the currency's
        // amtprecision.
        return (currency == null ) ? 2 : currency.getInt("amtprecision");
    }

}
