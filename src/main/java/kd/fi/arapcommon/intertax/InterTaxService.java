/*
 * Computes one sub-tax for a bill line. The constructor takes quantity, unit price and rate, and
 * the setters switch the options. calculateDiscountAmt must run before calculateTax for the
 * discount to count. calculateTax then stores the base, tax, deductible and non-deductible results
 * that the getters return. The three result setters only overwrite their own value and recompute
 * nothing else.
 */
package kd.fi.arapcommon.intertax;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 国际税单个子税的税金计算
 * <p>
 * 计税基数：按含税或不含税单价乘数量（价内税时单价已含本税），含折扣时减去折扣额，含增值税时加上增值税额，
 * 未含尾差时按尾数差异率调整；税额 = 计税基数 × 税率%，负向子税取负；可抵扣 = 税额 × 抵扣比例%。
 */
public class InterTaxService {

    private static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    /**
     * The scale used for every intermediate division and for the stored base and tax.
     */
    private static final int CALC_SCALE = 10;

    /** 数量 */
    private final BigDecimal quantity;
    /** 单价 */
    private final BigDecimal price;
    /** 税率（%） */
    private final BigDecimal taxrate;
    /** 是否含折扣 */
    private boolean includediscount;
    /** 折扣额 */
    private BigDecimal discountAmt = BigDecimal.ZERO;
    /** 是否负向 */
    private boolean isnegate;
    /** 计税所含的增值税额 */
    private BigDecimal vatAmt = BigDecimal.ZERO;
    /** 可抵扣比例（%） */
    private BigDecimal deductionrate = BigDecimal.ZERO;
    /** 尾数差异率（%） */
    private BigDecimal tailRate = BigDecimal.ZERO;
    /** 是否价内税 */
    private boolean isinpricetax;
    /** 是否以含税金额为计税基准 */
    private boolean istaxbaseAmt;
    /** 计税基数 */
    private BigDecimal taxbase = BigDecimal.ZERO;
    /** 税额 */
    private BigDecimal tax = BigDecimal.ZERO;
    /** 可抵扣税额 */
    private BigDecimal deductible = BigDecimal.ZERO;
    /** 不可抵扣税额 */
    private BigDecimal nondeductible = BigDecimal.ZERO;

    /**
     * Null inputs become zero, so a line without a price yields a zero base rather than an
     * exception.
     */
    public InterTaxService(BigDecimal quantity, BigDecimal price, BigDecimal taxrate) {
        this.quantity = nvl(quantity);
        this.price = nvl(price);
        this.taxrate = nvl(taxrate);
    }

    /**
     * 按折扣方式计算折扣额：PERCENT 折扣率%，PERUNIT 单位折扣，TOTAL 折扣额，其他无折扣
     */
    public void calculateDiscountAmt(String discountmode, BigDecimal discountrate) {
        // PERCENT example: quantity 10, price 20 and rate 5 give 10 × 20 × 5 / 100 = 10. An
        // unknown or null mode resets the amount to zero.
        BigDecimal rate = nvl(discountrate);
        if ("PERCENT".equals(discountmode)) {
            discountAmt = quantity.multiply(price).multiply(rate).divide(ONE_HUNDRED, CALC_SCALE, RoundingMode.HALF_UP);
        } else if ("PERUNIT".equals(discountmode)) {
            discountAmt = quantity.multiply(rate);
        } else if ("TOTAL".equals(discountmode)) {
            discountAmt = rate;
        } else {
            discountAmt = BigDecimal.ZERO;
        }
    }

    /**
     * 计算计税基数、税额及可抵扣、不可抵扣税额
     */
    public void calculateTax() {
        // Turns the percentage into a fraction: 13 becomes 0.13.
        BigDecimal rate = taxrate.divide(ONE_HUNDRED, CALC_SCALE, RoundingMode.HALF_UP);
        BigDecimal grossPrice;
        BigDecimal netPrice;
        if (isinpricetax) {
            grossPrice = price;
            // When the price already includes this tax, the net price is backed out: 113 at 13%
            // gives 100. A rate of -100 would make the divisor zero, so the price is then used
            // unchanged.
            netPrice = BigDecimal.ONE.add(rate).signum() == 0 ? price : price.divide(BigDecimal.ONE.add(rate), CALC_SCALE, RoundingMode.HALF_UP);
        } else {
            netPrice = price;
            // Otherwise the gross price is built up: 100 at 13% gives 113.
            grossPrice = price.multiply(BigDecimal.ONE.add(rate));
        }
        // The taxbase type picks the gross or the net price; quantity 10 at a net price of 100
        // gives a base of 1000.
        BigDecimal base = quantity.multiply(istaxbaseAmt ? grossPrice : netPrice);
        if (includediscount) {
            // The discount is subtracted only when includediscount is set, though
            // calculateDiscountAmt computes it either way.
            base = base.subtract(discountAmt);
        }
        base = base.add(vatAmt);
        // A tail rate of 2 scales the base by 1.02.
        if (tailRate.signum() != 0) {
            base = base.multiply(BigDecimal.ONE.add(tailRate.divide(ONE_HUNDRED, CALC_SCALE, RoundingMode.HALF_UP)));
        }
        // Results are stripped of trailing zeros, so a tax of 130 is held as 1.3E+2; compare
        // values with compareTo, not equals.
        taxbase = base.setScale(CALC_SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
        BigDecimal value = taxbase.multiply(rate).setScale(CALC_SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
        tax = isnegate ? value.negate() : value;
        // With tax 130 and a deduction rate of 60, the deductible part is 78 and the
        // non-deductible remainder is 52.
        deductible = tax.multiply(deductionrate).divide(ONE_HUNDRED, CALC_SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
        nondeductible = tax.subtract(deductible);
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    public void setIncludediscount(boolean includediscount) {
        this.includediscount = includediscount;
    }

    public void setIsnegate(boolean isnegate) {
        this.isnegate = isnegate;
    }

    public void setVatAmt(BigDecimal vatAmt) {
        this.vatAmt = nvl(vatAmt);
    }

    public void setDeductionrate(BigDecimal deductionrate) {
        this.deductionrate = nvl(deductionrate);
    }

    public void setTailRate(BigDecimal tailRate) {
        this.tailRate = nvl(tailRate);
    }

    public void setIsinpricetax(boolean isinpricetax) {
        this.isinpricetax = isinpricetax;
    }

    public void setIstaxbaseAmt(boolean istaxbaseAmt) {
        this.istaxbaseAmt = istaxbaseAmt;
    }

    public BigDecimal getTaxbase() {
        return taxbase;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = nvl(tax);
    }

    public BigDecimal getDeductible() {
        return deductible;
    }

    public void setDeductible(BigDecimal deductible) {
        this.deductible = nvl(deductible);
    }

    public BigDecimal getNondeductible() {
        return nondeductible;
    }

    public void setNondeductible(BigDecimal nondeductible) {
        this.nondeductible = nvl(nondeductible);
    }
}
