/*
 * Carries the header and entry values needed to recompute one entry's amounts: tax flags, exchange
 * rate and quotation mode, the two rounding precisions, quantity, prices, tax rate, totals and
 * discount. Numeric entry values default to zero, while exchangeRate, quotation and discountMode
 * stay null until set. adjustAmt has a getter but no setter, so it is zero for any instance built
 * through this class's methods.
 */
package kd.fi.arapcommon.api.param;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 下推单据重算分录金额的参数：取自目标单据表头和分录
 */
public class CalculatorParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 是否含税
     */
    private boolean includeTax;

    /**
     * 是否按价税合计（金额）录入
     */
    private boolean priceTotal;

    /**
     * Unlike the amounts below, this has no default and reads null until setExchangeRate is
     * called.
     */
    private BigDecimal exchangeRate;

    /**
     * 汇率折算方式：0 直接汇率，1 间接汇率
     */
    private String quotation;

    /**
     * 结算币金额精度
     */
    private int currencyPrecision;

    /**
     * 本位币金额精度
     */
    private int baseCurrencyPrecision;

    /**
     * Quantity, prices, tax rate, totals and discount values start at zero, so an unset value
     * counts as 0 in any arithmetic rather than being null.
     */
    private BigDecimal qty = BigDecimal.ZERO;

    private BigDecimal unitPrice = BigDecimal.ZERO;

    private BigDecimal taxUnitPrice = BigDecimal.ZERO;

    private BigDecimal taxRate = BigDecimal.ZERO;

    private BigDecimal amount = BigDecimal.ZERO;

    private BigDecimal priceTaxTotal = BigDecimal.ZERO;

    /**
     * 折扣方式
     */
    private String discountMode;

    private BigDecimal discountRate = BigDecimal.ZERO;

    private BigDecimal discountAmt = BigDecimal.ZERO;

    /**
     * 调整金额，下推时为 0
     */
    private BigDecimal adjustAmt = BigDecimal.ZERO;

    public boolean isIncludeTax() {
        return includeTax;
    }

    public void setIncludeTax(boolean includeTax) {
        this.includeTax = includeTax;
    }

    public boolean isPriceTotal() {
        return priceTotal;
    }

    public void setPriceTotal(boolean priceTotal) {
        this.priceTotal = priceTotal;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    /**
     * Stored as given, with no check for null or zero.
     */
    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getQuotation() {
        return quotation;
    }

    /**
     * Kept as a string code; per the field's comment "0" means direct and "1" indirect, and
     * nothing here rejects other values.
     */
    public void setQuotation(String quotation) {
        this.quotation = quotation;
    }

    public int getCurrencyPrecision() {
        return currencyPrecision;
    }

    /**
     * Both precisions default to 0 and are stored without range checks.
     */
    public void setCurrencyPrecision(int currencyPrecision) {
        this.currencyPrecision = currencyPrecision;
    }

    public int getBaseCurrencyPrecision() {
        return baseCurrencyPrecision;
    }

    public void setBaseCurrencyPrecision(int baseCurrencyPrecision) {
        this.baseCurrencyPrecision = baseCurrencyPrecision;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getTaxUnitPrice() {
        return taxUnitPrice;
    }

    public void setTaxUnitPrice(BigDecimal taxUnitPrice) {
        this.taxUnitPrice = taxUnitPrice;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getPriceTaxTotal() {
        return priceTaxTotal;
    }

    public void setPriceTaxTotal(BigDecimal priceTaxTotal) {
        this.priceTaxTotal = priceTaxTotal;
    }

    public String getDiscountMode() {
        return discountMode;
    }

    /**
     * Stored as given; any string, or null, is accepted.
     */
    public void setDiscountMode(String discountMode) {
        this.discountMode = discountMode;
    }

    public BigDecimal getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(BigDecimal discountRate) {
        this.discountRate = discountRate;
    }

    public BigDecimal getDiscountAmt() {
        return discountAmt;
    }

    public void setDiscountAmt(BigDecimal discountAmt) {
        this.discountAmt = discountAmt;
    }

    /**
     * Returns zero for every instance built through this class, since the field starts at
     * BigDecimal.ZERO and no setter exists.
     */
    public BigDecimal getAdjustAmt() {
        return adjustAmt;
    }
}
