/*
 * Offers two ways to supply the input. The eight-argument constructor takes original-currency tax,
 * amount, discount and adjustment directly and sums the original total from them. The
 * three-argument constructor takes an FxCalculator, uses indirect quotation with no discount, and
 * reads the calculator's results only when calculate() runs. calculate() converts each value
 * through toLocal and then derives the balancing local figure. The Local getters return zero until
 * calculate() has run.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 按原币金额、税额、调整金额折算本位币，与 PriceLocalCalculator 相同的折算规则，但不经过单价计算：
 * 含税时本位币价税合计、税额、调整金额按汇率折算，本位币金额倒挤；不含税时本位币金额、税额、调整金额
 * 按汇率折算，本位币价税合计为三者之和。结果按本位币精度 HALF_UP 舍入。
 */
public class FXPriceLocalCalculator implements IPriceCalculate {

    /** 原币金额来源；为空时使用构造时传入的金额 */
    private FxCalculator fxCalculator;
    private boolean isTax;
    private BigDecimal tax = BigDecimal.ZERO;
    private BigDecimal amount = BigDecimal.ZERO;
    private BigDecimal pricetaxtotal = BigDecimal.ZERO;
    private BigDecimal discountamount = BigDecimal.ZERO;
    private BigDecimal adjustamt = BigDecimal.ZERO;
    // 兑换率
    private BigDecimal exchangerate = BigDecimal.ZERO;
    // 本位币精度
    private int localCurrencyPrecison = 0;
    // 汇率取法："1"为直接汇率（外币/汇率=本位币），其他为间接汇率（外币X汇率=本位币）
    private String quotation;

    private BigDecimal amountLocal = BigDecimal.ZERO;
    private BigDecimal taxLocal = BigDecimal.ZERO;
    private BigDecimal priceTaxTotalLocal = BigDecimal.ZERO;
    private BigDecimal discountamountLocal = BigDecimal.ZERO;
    private BigDecimal adjustamtlocal = BigDecimal.ZERO;

    /**
     * 按原币金额折算，原币价税合计 = 金额 + 税额 + 调整金额
     */
    public FXPriceLocalCalculator(boolean isTax, BigDecimal tax, BigDecimal amount, BigDecimal discountamount,
        BigDecimal exchangerate, int localCurrencyPrecison, BigDecimal adjustamt, String quotation) {
        this.isTax = isTax;
        this.tax = tax;
        this.amount = amount;
        this.discountamount = discountamount;
        this.adjustamt = adjustamt;
        // The discount is not part of the total; for example, amount 100, tax 13 and adjustment 2
        // give a total of 115.
        this.pricetaxtotal = amount.add(tax).add(adjustamt);
        this.exchangerate = exchangerate;
        this.localCurrencyPrecison = localCurrencyPrecison;
        this.quotation = quotation;
    }

    /**
     * 先执行原币金额计算，再按间接汇率折算本位币；无折扣额
     */
    public FXPriceLocalCalculator(FxCalculator fxCalculator, BigDecimal exchangerate, int localCurrencyPrecison) {
        this.fxCalculator = fxCalculator;
        this.exchangerate = exchangerate;
        this.localCurrencyPrecison = localCurrencyPrecison;
        // Quotation 0 selects the multiply branch in toLocal.
        this.quotation = "0";
    }

    @Override
    public void calculate() {
        if (fxCalculator != null) {
            // The wrapped calculator is run here, so callers need not run it first; its isTax
            // choice replaces any earlier value.
            fxCalculator.calculate();
            this.isTax = fxCalculator.isTax();
            this.tax = fxCalculator.getTax();
            this.amount = fxCalculator.getAmount();
            this.pricetaxtotal = fxCalculator.getPriceTaxTotal();
            this.adjustamt = fxCalculator.getAdjustamt();
        }
        // Tax and adjustment are converted before the branch because both branches use them in the
        // balance.
        this.taxLocal = toLocal(tax);
        this.adjustamtlocal = toLocal(adjustamt);
        // The discount is converted for reading only and takes no part in the balance.
        this.discountamountLocal = toLocal(discountamount);
        if (isTax) {
            // 含税：价税合计为准，金额倒挤，保证 金额+税额+调整金额=价税合计
            this.priceTaxTotalLocal = toLocal(pricetaxtotal);
            // For example, with amount 0.10, tax 0.10 and indirect rate 0.125 at precision 2, the
            // total 0.20 converts to 0.03 and tax to 0.01, so the local amount becomes 0.02, even
            // though 0.10 alone would convert to 0.01.
            this.amountLocal = priceTaxTotalLocal.subtract(taxLocal).subtract(adjustamtlocal).setScale(localCurrencyPrecison, RoundingMode.HALF_UP);
        } else {
            // 不含税：金额为准，价税合计由折算后的金额、税额、调整金额相加
            this.amountLocal = toLocal(amount);
            // For example, amount 100, tax 13 and adjustment 2 at indirect rate 7.1 give 710.00 +
            // 92.30 + 14.20 = 816.50.
            this.priceTaxTotalLocal = amountLocal.add(taxLocal).add(adjustamtlocal).setScale(localCurrencyPrecison, RoundingMode.HALF_UP);
        }
    }

    private BigDecimal toLocal(BigDecimal value) {
        // A null input converts to zero instead of failing.
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // A direct rate divides, so 710 at rate 7.1 gives 100.00 at precision 2, and a zero rate
        // makes divide throw ArithmeticException; an indirect rate of zero turns every value into
        // zero.
        if ("1".equals(quotation)) {
            // 直接汇率
            return value.divide(exchangerate, localCurrencyPrecison, RoundingMode.HALF_UP);
        }
        // 间接汇率
        return value.multiply(exchangerate).setScale(localCurrencyPrecison, RoundingMode.HALF_UP);
    }

    /**
     * Returns the original-currency total, not the local one.
     */
    public BigDecimal getPricetaxtotal() {
        return pricetaxtotal;
    }

    public BigDecimal getAmountLocal() {
        return amountLocal;
    }

    public BigDecimal getTaxLocal() {
        return taxLocal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }

    public BigDecimal getDiscountamountLocal() {
        return discountamountLocal;
    }

    public BigDecimal getAdjustamtlocal() {
        return adjustamtlocal;
    }
}
