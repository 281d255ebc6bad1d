/*
 * Multiplies the two signs, each -1, 0 or 1. The product is negative only when one amount is
 * positive and the other negative.
 */
package kd.fi.arapcommon.validator.amount;

import java.math.BigDecimal;

/**
 * 金额同号校验：源金额与目标金额不能一正一负，零与任何金额视为同号
 */
public class AmountSameDirectionValidatorStrategy implements ValidateStrategy {

    @Override
    public boolean checkAmount(BigDecimal amount1, BigDecimal amount2) {
        // Example: 100 and -5 fail, 100 and 0 pass.
        return amount1.signum() * amount2.signum() >= 0;
    }

}
