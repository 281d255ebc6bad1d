/*
 * Compares magnitudes only, so -100 against 80 passes and 50 against -80 fails.
 */
package kd.fi.arapcommon.validator.amount;

import java.math.BigDecimal;

/**
 * 金额绝对值大于等于校验：|源金额| >= |目标金额|
 */
public class AmountAbsGreaterThanEqualsValidatorStrategy implements ValidateStrategy {

    @Override
    public boolean checkAmount(BigDecimal amount1, BigDecimal amount2) {
        return amount1.abs().compareTo(amount2.abs()) >= 0;
    }

}
