/*
 * Converts a wrapped foreign-currency price calculation into local-currency amount, tax,
 * adjustment, total and discount. Each value is rounded HALF_UP to the local precision. calculate
 * can first rerun the wrapped calculator, then picks a path by its tax-inclusive flag and by
 * quotation: "1" divides by the rate and any other value multiplies. Foreign-currency getters read
 * the wrapped calculator's fields directly, while local values live here. Those local values are
 * zero until calculate runs, and the setters let callers override them afterwards.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PriceLocalCalculator implements IPriceCalculate{
    /**
     * Stays null with the no-argument constructor, so calculate and the delegating getters throw
     * NullPointerException until it is set.
     */
    private AbstractPriceCalculator calculator = null;
    private BigDecimal discountamountlocal = BigDecimal.ZERO;
    private BigDecimal amountlocal = BigDecimal.ZERO;
    private BigDecimal taxlocal = BigDecimal.ZERO;
    private BigDecimal pricetaxtotallocal = BigDecimal.ZERO;
    private BigDecimal adjustamtlocal = BigDecimal.ZERO;
    // 兑换率
    private BigDecimal exchangerate = BigDecimal.ZERO;
    // 本位币精度
    private int localCurrencyPrecison = 0;

    // 是否执行计算
    private boolean isCalculate;

    // 汇率取法："1"为直接汇率，其他为间接汇率
    private String quotation;

    public PriceLocalCalculator() {

    }

    /**
     * The deprecated constructors pass quotation "0", which takes the multiplying path.
     */
    @Deprecated
    public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal exchangerate, int localCurrencyPrecison) {
        initialize(calculator, exchangerate, localCurrencyPrecison, true, "0");
    }

    @Deprecated
    public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal exchangerate, int localCurrencyPrecison, boolean isCalculate) {
        initialize(calculator, exchangerate, localCurrencyPrecison, isCalculate, "0");
    }

    public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal exchangerate,
                                int localCurrencyPrecison, String quotation) {
        initialize(calculator, exchangerate, localCurrencyPrecison,
                true, quotation);
    }

    /**
     * 支持汇率取法
     */
    public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal exchangerate,
                                int localCurrencyPrecison, boolean isCalculate, String quotation) {
        initialize(calculator, exchangerate, localCurrencyPrecison,
                isCalculate, quotation);
    }

    private void initialize(IPriceCalculate calculator, BigDecimal exchangerate,
                            int localCurrencyPrecison, boolean isCalculate, String quotation) {
        // The passed calculator must be an AbstractPriceCalculator; any other IPriceCalculate
        // throws ClassCastException here.
        this.calculator = (AbstractPriceCalculator)calculator;
        this.exchangerate = exchangerate;
        this.localCurrencyPrecison = localCurrencyPrecison;
        this.isCalculate = isCalculate;
        this.quotation = quotation;
    }

    @Override
    public void calculate() {
        // With isCalculate false, the wrapped calculator's current values are converted as they
        // stand.
        if (isCalculate) {
            calculator.calculate();
        }

        // Tax-inclusive lines convert the total and tax and derive the amount, so local amount +
        // tax + adjustment always equals the local total exactly.
        if (calculator.isTax()) {
            // 含税
            if("1".equals(this.quotation)) {
                // 汇率取法：直接汇率（外币/汇率=本位币）
                this.pricetaxtotallocal = calculator.getPricetaxtotal().divide(exchangerate, localCurrencyPrecison, RoundingMode.HALF_UP);
                // In the dividing path, a zero rate throws ArithmeticException; in the multiplying
                // path it yields zeros.
                this.taxlocal = calculator.getTax().divide(exchangerate, localCurrencyPrecison, RoundingMode.HALF_UP);
                this.adjustamtlocal = calculator.getAdjustamt().divide(exchangerate, localCurrencyPrecison, RoundingMode.HALF_UP);
                // Direct example, rate 7, precision 2: total 113 gives 16.14, tax 13 gives 1.86,
                // adjustment 0, so amount = 16.14 - 1.86 = 14.28.
                this.amountlocal = pricetaxtotallocal.subtract(taxlocal).subtract(adjustamtlocal).setScale(localCurrencyPrecison, RoundingMode.HALF_UP);
                this.discountamountlocal = calculator.getDiscountamount().divide(exchangerate, localCurrencyPrecison, RoundingMode.HALF_UP);
            } else {
                // 汇率取法：间接汇率（外币X汇率=本位币）
                this.pricetaxtotallocal = calculator.getPricetaxtotal().multiply(exchangerate).setScale(localCurrencyPrecison, RoundingMode.HALF_UP);
                // Indirect example, rate 7: total 113 gives 791.00 and tax 13 gives 91.00, so
                // amount = 700.00.
                this.taxlocal = calculator.getTax().multiply(exchangerate).setScale(localCurrencyPrecison, RoundingMode.HALF_UP);
                this.adjustamtlocal = calculator.getAdjustamt().multiply(exchangerate).setScale(localCurrencyPrecison, RoundingMode.HALF_UP);
                this.amountlocal = pricetaxtotallocal.subtract(taxlocal).subtract(adjustamtlocal).setScale(localCurrencyPrecison, RoundingMode.HALF_UP);
                this.discountamountlocal = calculator.getDiscountamount().multiply(exchangerate).setScale(localCurrencyPrecison, RoundingMode.HALF_UP);
            }
        } else {
            // 不含税
            if("1".equals(this.quotation)) {
                // 汇率取法：直接汇率
                this.taxlocal = calculator.getTax().divide(exchangerate, localCurrencyPrecison, RoundingMode.HALF_UP);
                // Tax-exclusive lines convert the amount and tax and derive the total as their
                // sum.
                this.amountlocal = calculator.getAmount().divide(exchangerate, localCurrencyPrecison, RoundingMode.HALF_UP);
                this.adjustamtlocal = calculator.getAdjustamt().divide(exchangerate, localCurrencyPrecison, RoundingMode.HALF_UP);
                // Rounding differs from the inclusive path: direct rate 7 makes amount 100 into
                // 14.29 and tax 13 into 1.86, so the total is 16.15, not 16.14.
                this.pricetaxtotallocal = amountlocal.add(taxlocal).add(adjustamtlocal).setScale(localCurrencyPrecison, RoundingMode.HALF_UP);
                // The discount is converted on its own and takes no part in the derived sums.
                this.discountamountlocal = calculator.getDiscountamount().divide(exchangerate, localCurrencyPrecison, RoundingMode.HALF_UP);
            } else {
                // 汇率取法：间接汇率
                this.taxlocal = calculator.getTax().multiply(exchangerate).setScale(localCurrencyPrecison, RoundingMode.HALF_UP);
                this.amountlocal = calculator.getAmount().multiply(exchangerate).setScale(localCurrencyPrecison, RoundingMode.HALF_UP);
                this.adjustamtlocal = calculator.getAdjustamt().multiply(exchangerate).setScale(localCurrencyPrecison, RoundingMode.HALF_UP);
                this.pricetaxtotallocal = amountlocal.add(taxlocal).add(adjustamtlocal).setScale(localCurrencyPrecison, RoundingMode.HALF_UP);
                this.discountamountlocal = calculator.getDiscountamount().multiply(exchangerate).setScale(localCurrencyPrecison, RoundingMode.HALF_UP);
            }
        }
    }

    @Override
    public String toString() {
        // Prefixes the wrapped calculator's own text; adjustamtlocal is not included.
        StringBuilder str = new StringBuilder(this.calculator.toString());
        str.append("amountlocal = ").append(this.amountlocal).append(", ");
        str.append("taxlocal = ").append(this.taxlocal).append(", ");
        str.append("pricetaxtotallocal = ").append(this.pricetaxtotallocal).append(", ");
        str.append("discountamountlocal = ").append(this.discountamountlocal).append(", ");
        return str.toString();
    }

    public boolean isTax() {
        // Delegating getters read the wrapped calculator's fields, so they reflect its most recent
        // calculation.
        return this.calculator.isTax;
    }

    public BigDecimal getQuantity() {
        return this.calculator.quantity;
    }

    public BigDecimal getUnitprice() {
        return this.calculator.unitprice;
    }

    public BigDecimal getTaxunitprice() {
        return this.calculator.taxunitprice;
    }

    public BigDecimal getTaxrate() {
        return this.calculator.taxrate;
    }

    public String getDiscountmode() {
        return this.calculator.discountmode;
    }

    public BigDecimal getDiscountrate() {
        return this.calculator.discountrate;
    }

    public BigDecimal getActunitprice() {
        return this.calculator.actunitprice;
    }

    public BigDecimal getActtaxunitprice() {
        return this.calculator.acttaxunitprice;
    }

    public BigDecimal getDiscountamount() {
        return this.calculator.discountamount;
    }

    public BigDecimal getTax() {
        return this.calculator.tax;
    }

    public BigDecimal getAmount() {
        return this.calculator.amount;
    }

    public BigDecimal getPricetaxtotal() {
        return this.calculator.pricetaxtotal;
    }

    public int getCurrencyPrecision() {
        return this.calculator.currencyPrecision;
    }

    public BigDecimal getDiscountamountlocal() {
        return discountamountlocal;
    }

    public BigDecimal getAmountlocal() {
        return amountlocal;
    }

    /**
     * These setters overwrite one local value without touching the others, and the next calculate
     * overwrites them again.
     */
    public void setAmountlocal(BigDecimal amountlocal) {
        this.amountlocal = amountlocal;
    }

    public void setPricetaxtotallocal(BigDecimal pricetaxtotallocal) {
        this.pricetaxtotallocal = pricetaxtotallocal;
    }

    public void setTaxlocal(BigDecimal taxlocal) {
        this.taxlocal = taxlocal;
    }

    public BigDecimal getTaxlocal() {
        return taxlocal;
    }

    public BigDecimal getPricetaxtotallocal() {
        return pricetaxtotallocal;
    }

    public BigDecimal getAdjustamt() {
        return calculator.adjustamt;
    }

    public BigDecimal getAdjustamtlocal() {
        return adjustamtlocal;
    }

    public int getLocalCurrencyPrecison() {
        return localCurrencyPrecison;
    }

    public AbstractPriceCalculator getCalculator() {
        return calculator;
    }

    public boolean isCalculate() {
        return isCalculate;
    }

    /**
     * Only affects whether the next calculate reruns the wrapped calculator.
     */
    public void setCalculate(boolean calculate) {
        isCalculate = calculate;
    }
}
