/*
 * Base state for calculators that derive a bill line's prices, discount, tax and amounts from one
 * driving value. Subclasses set the protected fields in their constructors and in calculate(), and
 * callers read the results through the getters afterwards. Every numeric field starts at
 * BigDecimal.ZERO, so a value a subclass never sets reads as zero rather than null. setTax,
 * setAmount and setPricetaxtotal replace one result after calculate() without rerunning it, so the
 * remaining fields are not rebalanced to match.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

/**
 * 原币单价、金额计算基类：保存单据行的价格与金额字段，子类按各自的驱动字段（单价、含税单价、
 * 金额、价税合计）计算其余字段。税率在子类构造时已由百分数换算为小数（13 -> 0.13）。
 */
public abstract class AbstractPriceCalculator implements IPriceCalculate {

    protected static final BigDecimal ONE = BigDecimal.ONE;
    /**
     * Divisor that turns percentages into fractions: a tax rate of 13 becomes 0.13, and a discount
     * rate of 5 becomes 0.05.
     */
    protected static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    /** 是否含税：本位币折算时含税以价税合计为准，不含税以金额为准 */
    protected boolean isTax;
    /** 数量 */
    protected BigDecimal quantity = BigDecimal.ZERO;
    /** 单价 */
    protected BigDecimal unitprice = BigDecimal.ZERO;
    /** 含税单价 */
    protected BigDecimal taxunitprice = BigDecimal.ZERO;
    /** 税率（小数） */
    protected BigDecimal taxrate = BigDecimal.ZERO;
    /** 折扣方式：PERCENT 折扣率(%)，PERUNIT 单位折扣，TOTAL 整单折扣，NULL 无 */
    protected String discountmode;
    /** 折扣率或单位折扣 */
    protected BigDecimal discountrate = BigDecimal.ZERO;
    /** 折后单价 */
    protected BigDecimal actunitprice = BigDecimal.ZERO;
    /** 折后含税单价 */
    protected BigDecimal acttaxunitprice = BigDecimal.ZERO;
    /** 折扣额（含税） */
    protected BigDecimal discountamount = BigDecimal.ZERO;
    /** 税额 */
    protected BigDecimal tax = BigDecimal.ZERO;
    /** 金额（不含税） */
    protected BigDecimal amount = BigDecimal.ZERO;
    /** 价税合计（含调整金额） */
    protected BigDecimal pricetaxtotal = BigDecimal.ZERO;
    /** 调整金额 */
    protected BigDecimal adjustamt = BigDecimal.ZERO;
    /** 原币金额精度 */
    protected int currencyPrecision;

    /**
     * Reads the driving fields set by the constructor and overwrites the derived ones, so the
     * getters give meaningful results only after this has run.
     */
    @Override
    public abstract void calculate();

    /**
     * True when the calculator is driven by a tax-inclusive value, as PriceTaxTotalCalculator sets
     * it.
     */
    public boolean isTax() {
        return isTax;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public BigDecimal getUnitprice() {
        return unitprice;
    }

    public BigDecimal getTaxunitprice() {
        return taxunitprice;
    }

    public BigDecimal getTaxrate() {
        return taxrate;
    }

    public String getDiscountmode() {
        return discountmode;
    }

    public BigDecimal getDiscountrate() {
        return discountrate;
    }

    public BigDecimal getActunitprice() {
        return actunitprice;
    }

    public BigDecimal getActtaxunitprice() {
        return acttaxunitprice;
    }

    public BigDecimal getDiscountamount() {
        return discountamount;
    }

    public BigDecimal getTax() {
        return tax;
    }

    /**
     * 覆盖计算出的税额（如按外部传入的金额重算时）
     */
    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * 覆盖计算出的金额
     */
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getPricetaxtotal() {
        return pricetaxtotal;
    }

    /**
     * 覆盖计算出的价税合计
     */
    public void setPricetaxtotal(BigDecimal pricetaxtotal) {
        this.pricetaxtotal = pricetaxtotal;
    }

    public BigDecimal getAdjustamt() {
        return adjustamt;
    }

    /**
     * Scale for rounding money results such as tax and discount amount; unit prices and rates are
     * kept at scale 10 in PriceTaxTotalCalculator.
     */
    public int getCurrencyPrecision() {
        return currencyPrecision;
    }

    @Override
    public String toString() {
        // Lists every field except currencyPrecision and ends with a trailing comma and space.
        StringBuilder str = new StringBuilder(getClass().getSimpleName()).append(": ");
        str.append("isTax = ").append(isTax).append(", ");
        str.append("quantity = ").append(quantity).append(", ");
        str.append("unitprice = ").append(unitprice).append(", ");
        str.append("taxunitprice = ").append(taxunitprice).append(", ");
        str.append("taxrate = ").append(taxrate).append(", ");
        str.append("discountmode = ").append(discountmode).append(", ");
        str.append("discountrate = ").append(discountrate).append(", ");
        str.append("actunitprice = ").append(actunitprice).append(", ");
        str.append("acttaxunitprice = ").append(acttaxunitprice).append(", ");
        str.append("discountamount = ").append(discountamount).append(", ");
        str.append("amount = ").append(amount).append(", ");
        str.append("tax = ").append(tax).append(", ");
        str.append("adjustamt = ").append(adjustamt).append(", ");
        str.append("pricetaxtotal = ").append(pricetaxtotal).append(", ");
        return str.toString();
    }
}
