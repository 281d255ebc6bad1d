/*
 * A serializable value object that carries two entry ids alongside two base-unit quantities and a
 * local amount sum. The three BigDecimal fields start at zero so that callers can add to them
 * before any setter runs, while the two ids start as null. toString prints only the two ids.
 */
package kd.fi.arapcommon.vo.expenses;

import java.io.Serializable;
import java.math.BigDecimal;

public class ExpenseVO implements Serializable {

    protected Long saloutEntryId;

    /**
     * The zero default holds only until a setter runs, because the setters store whatever they are
     * given, null included.
     */
    protected BigDecimal verifyBaseQty = BigDecimal.ZERO;

    //待开票基本单位数量
    protected BigDecimal billBaseQty = BigDecimal.ZERO;

    protected Long revcfmEntryId;

    protected BigDecimal shareAmtLocalSum = BigDecimal.ZERO;

    @Override
    public String toString() {
        // Only the ids are printed, so two objects with different quantities or sums can print
        // identically.
        return "ExpenseVO{" +
                "saloutEntryId=" + saloutEntryId +
                ", revcfmEntryId=" + revcfmEntryId +
                '}';
    }




    public Long getSaloutEntryId() {
        return saloutEntryId;
    }

    public void setSaloutEntryId(Long saloutEntryId) {
        this.saloutEntryId = saloutEntryId;
    }

    public BigDecimal getVerifyBaseQty() {
        return verifyBaseQty;
    }

    public void setVerifyBaseQty(BigDecimal verifyBaseQty) {
        this.verifyBaseQty = verifyBaseQty;
    }

    public BigDecimal getBillBaseQty() {
        return billBaseQty;
    }

    public void setBillBaseQty(BigDecimal billBaseQty) {
        this.billBaseQty = billBaseQty;
    }

    public Long getRevcfmEntryId() {
        return revcfmEntryId;
    }

    public void setRevcfmEntryId(Long revcfmEntryId) {
        this.revcfmEntryId = revcfmEntryId;
    }

    public BigDecimal getShareAmtLocalSum() {
        return shareAmtLocalSum;
    }

    public void setShareAmtLocalSum(BigDecimal shareAmtLocalSum) {
        this.shareAmtLocalSum = shareAmtLocalSum;
    }
}
