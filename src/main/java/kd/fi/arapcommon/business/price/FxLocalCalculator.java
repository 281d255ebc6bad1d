/*
 * Reconciles a line's local-currency amount, tax and price-tax total so they stay consistent after
 * one of them was entered. Nothing changes unless isFxLocal is set. With isFx, the entered amount
 * or tax is kept and the other is derived from the total. Without isFx, the total can be rebuilt
 * from its parts. Results are read through getters after calculate, and no rounding is applied.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

/**
 * 外币计算
 */
public class FxLocalCalculator implements IPriceCalculate {

    private BigDecimal amountLocal = BigDecimal.ZERO;
    private BigDecimal taxLocal = BigDecimal.ZERO;
    private BigDecimal priceTaxTotalLocal = BigDecimal.ZERO;
    /**
     * Only ever added or subtracted; calculate never changes it and no getter exposes it.
     */
    private BigDecimal adjustamtlocal = BigDecimal.ZERO;
    private boolean isFx;
    private boolean isFxPricetaxtotal;
    private boolean isFxLocal;
    private boolean isInputTax = false;
    private boolean isInputAmount = false;

    public FxLocalCalculator(BigDecimal taxLocal, BigDecimal amountLocal, BigDecimal priceTaxTotalLocal,
        BigDecimal adjustamtLocal, boolean isFx, boolean isFxPricetaxtotal, boolean isFxLocal, boolean isInputTax,
        boolean isInputAmount) {
        super();
        this.taxLocal = taxLocal;
        this.amountLocal = amountLocal;
        this.priceTaxTotalLocal = priceTaxTotalLocal;
        this.adjustamtlocal = adjustamtLocal;
        this.isFx = isFx;
        this.isFxPricetaxtotal = isFxPricetaxtotal;
        this.isFxLocal = isFxLocal;
        this.isInputTax = isInputTax;
        this.isInputAmount = isInputAmount;
    }

    @Override
    public void calculate() {
        // With isFx, total 113, amount 100 and adjustment 0, the isInputAmount path gives tax 113
        // - 100 - 0 = 13.
        if (isFxLocal) {
            if (isFx) {
                // 以价税合计本位币为基础重新计算金额或税额
                if (isInputAmount) {
                    // When isInputAmount and isInputTax are both true, the amount path wins and
                    // tax is recomputed.
                    taxLocal = priceTaxTotalLocal.subtract(amountLocal).subtract(adjustamtlocal);
                } else if (isInputTax) {
                    amountLocal = priceTaxTotalLocal.subtract(taxLocal).subtract(adjustamtlocal);
                }
            } else {
                // 重新计算本位币的价税合计
                if (isFxPricetaxtotal) {
                    // For example tax 13 + amount 100 + adjustment 2 gives a total of 115; without
                    // isFxPricetaxtotal the total is left as given.
                    priceTaxTotalLocal = taxLocal.add(amountLocal).add(adjustamtlocal);
                }
            }
        }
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
}
