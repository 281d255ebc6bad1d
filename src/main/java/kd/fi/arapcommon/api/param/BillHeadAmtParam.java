/*
 * Holds one bill's header totals for amount, tax, price-tax total and adjustment, each in
 * settlement and local currency, under a bill id fixed at construction. Every amount starts at
 * BigDecimal.ZERO rather than null, so a caller can add entry values to it directly. The object is
 * Serializable so it can be passed between services.
 */
package kd.fi.arapcommon.api.param;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 下推生成单据时按分录累计的表头金额，最后写回单据表头
 */
public class BillHeadAmtParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 单据 id
     */
    private long id;

    /**
     * 金额
     */
    private BigDecimal amount = BigDecimal.ZERO;

    /**
     * 本位币金额
     */
    private BigDecimal amountLocal = BigDecimal.ZERO;

    /**
     * 税额
     */
    private BigDecimal taxAmt = BigDecimal.ZERO;

    /**
     * 本位币税额
     */
    private BigDecimal taxAmtLocal = BigDecimal.ZERO;

    /**
     * 价税合计
     */
    private BigDecimal priceTaxTotal = BigDecimal.ZERO;

    /**
     * 本位币价税合计
     */
    private BigDecimal priceTaxTotalLocal = BigDecimal.ZERO;

    /**
     * 调整金额
     */
    private BigDecimal adjustAmt = BigDecimal.ZERO;

    /**
     * 本位币调整金额
     */
    private BigDecimal adjustAmtLocal = BigDecimal.ZERO;

    /**
     * The id has no setter, so it is the one value fixed for the object's life; all amounts stay
     * zero until a setter is called.
     */
    public BillHeadAmtParam(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * Replaces the value rather than adding to it, so a caller summing entries must read the
     * current amount, add the entry amount and set the sum back, e.g. 100 then 50 gives 150 only
     * if set as get().add(50). Every setter in this class works the same way.
     */
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmountLocal() {
        return amountLocal;
    }

    public void setAmountLocal(BigDecimal amountLocal) {
        this.amountLocal = amountLocal;
    }

    public BigDecimal getTaxAmt() {
        return taxAmt;
    }

    public void setTaxAmt(BigDecimal taxAmt) {
        this.taxAmt = taxAmt;
    }

    public BigDecimal getTaxAmtLocal() {
        return taxAmtLocal;
    }

    public void setTaxAmtLocal(BigDecimal taxAmtLocal) {
        this.taxAmtLocal = taxAmtLocal;
    }

    public BigDecimal getPriceTaxTotal() {
        return priceTaxTotal;
    }

    public void setPriceTaxTotal(BigDecimal priceTaxTotal) {
        this.priceTaxTotal = priceTaxTotal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }

    public void setPriceTaxTotalLocal(BigDecimal priceTaxTotalLocal) {
        this.priceTaxTotalLocal = priceTaxTotalLocal;
    }

    public BigDecimal getAdjustAmt() {
        return adjustAmt;
    }

    public void setAdjustAmt(BigDecimal adjustAmt) {
        this.adjustAmt = adjustAmt;
    }

    public BigDecimal getAdjustAmtLocal() {
        return adjustAmtLocal;
    }

    public void setAdjustAmtLocal(BigDecimal adjustAmtLocal) {
        this.adjustAmtLocal = adjustAmtLocal;
    }
}
