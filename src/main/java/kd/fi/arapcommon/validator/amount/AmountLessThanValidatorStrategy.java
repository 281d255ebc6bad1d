/*
 * Strict signed comparison: 4 against 5 passes, but 5.00 against 5 fails because compareTo ignores
 * scale.
 */
package kd.fi.arapcommon.validator.amount;

import java.math.BigDecimal;

/**
 * 金额小于校验：源金额 < 目标金额
 */
public class AmountLessThanValidatorStrategy implements ValidateStrategy {

    @Override
    public boolean checkAmount(BigDecimal amount1, BigDecimal amount2) {
        return amount1.compareTo(amount2) < 0;
    }

}
