/*
 * Rebalances the original-currency tax, amount and total in place when calculate() runs, choosing
 * the case from the constructor flags. With isFx the total stays fixed and whichever of amount or
 * tax the user did not enter is recomputed. Otherwise, with isFxPricetaxtotal, the total is
 * rebuilt from its parts; with neither flag nothing changes. isFxLocal and isTax play no part in
 * calculate() and are only passed on to readers such as FXPriceLocalCalculator. Before calculate()
 * runs, the getters return the constructor's values.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

/**
 * 原币金额计算：手工调整原币金额、税额或价税合计后，按 价税合计 = 金额 + 税额 + 调整金额 重新平衡，
 * 与本位币的 FxLocalCalculator 对应。结果可交给 FXPriceLocalCalculator 折算本位币。
 */
public class FxCalculator implements IPriceCalculate {

    private BigDecimal tax = BigDecimal.ZERO;
    private BigDecimal amount = BigDecimal.ZERO;
    private BigDecimal priceTaxTotal = BigDecimal.ZERO;
    private BigDecimal adjustamt = BigDecimal.ZERO;
    /** 是否变调：允许手工调整金额或税额，价税合计不变 */
    private boolean isFx;
    /** 是否变总：价税合计随金额、税额变化 */
    private boolean isFxPricetaxtotal;
    /** 本位币是否允许手工调整 */
    private boolean isFxLocal;
    private boolean isInputTax = false;
    private boolean isInputAmount = false;
    /** 是否含税：本位币折算以价税合计为准（含税）或以金额为准（不含税） */
    private boolean isTax;

    public FxCalculator(BigDecimal tax, BigDecimal amount, BigDecimal priceTaxTotal, BigDecimal adjustamt,
        boolean isFx, boolean isFxPricetaxtotal, boolean isFxLocal, boolean isInputTax, boolean isInputAmount,
        boolean isTax) {
        this.tax = tax;
        this.amount = amount;
        this.priceTaxTotal = priceTaxTotal;
        this.adjustamt = adjustamt;
        this.isFx = isFx;
        this.isFxPricetaxtotal = isFxPricetaxtotal;
        this.isFxLocal = isFxLocal;
        this.isInputTax = isInputTax;
        this.isInputAmount = isInputAmount;
        this.isTax = isTax;
    }

    @Override
    public void calculate() {
        // isFx is checked first, so it wins when both flags are set.
        if (isFx) {
            // 以价税合计为基础重新计算金额或税额; amount input takes precedence over tax input.
            if (isInputAmount) {
                // Example: total 113, amount 100, adjustment 0 gives tax 13.
                tax = priceTaxTotal.subtract(amount).subtract(adjustamt);
            } else if (isInputTax) {
                // For example, total 113, tax 13 and adjustment 0 give amount 100; with neither
                // input flag set, no field changes.
                amount = priceTaxTotal.subtract(tax).subtract(adjustamt);
            }
        } else if (isFxPricetaxtotal) {
            // 重新计算价税合计; example: tax 13, amount 100, adjustment 2 gives 115.
            priceTaxTotal = tax.add(amount).add(adjustamt);
        }
    }

    public BigDecimal getTax() {
        return tax;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getPriceTaxTotal() {
        return priceTaxTotal;
    }

    public BigDecimal getAdjustamt() {
        return adjustamt;
    }

    /**
     * Not read by calculate(); it is kept for callers.
     */
    public boolean isFxLocal() {
        return isFxLocal;
    }

    public boolean isTax() {
        return isTax;
    }
}
