/*
 * Wraps another strategy. validate returns early on a null or zero source, and otherwise delegates
 * with a null target replaced by zero. checkAmount delegates unchanged.
 */
package kd.fi.arapcommon.validator.amount;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 非空前置校验：源金额为空或为零时直接通过，否则按内层策略校验
 */
public class NotNullValidateStrategy implements ValidateStrategy {

    /** 前置条件满足后执行的校验 */
    private final ValidateStrategy strategy;

    public NotNullValidateStrategy(ValidateStrategy strategy) {
        this.strategy = strategy;
    }

    @Override
    public boolean validate(DynamicObject bill, BigDecimal srcValue, BigDecimal tarValue) {
        // 源金额为空或为零时不校验
        if (srcValue == null || srcValue.signum() == 0) {
            return true;
        }
        // Example: a source of 100 with no target is checked as 100 against 0, so a
        // greater-or-equal inner strategy passes.
        return strategy.validate(bill, srcValue, tarValue == null ? BigDecimal.ZERO : tarValue);
    }

    @Override
    public boolean checkAmount(BigDecimal amount1, BigDecimal amount2) {
        // Direct calls skip the null and zero handling in validate and reach the inner strategy
        // exactly as given.
        return strategy.checkAmount(amount1, amount2);
    }

}
