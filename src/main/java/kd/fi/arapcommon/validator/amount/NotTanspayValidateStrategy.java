/*
 * Wraps another strategy and skips it for bills whose istanspay flag is set. Other bills, and all
 * direct checkAmount calls, go to the wrapped strategy unchanged.
 */
package kd.fi.arapcommon.validator.amount;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 非转付前置校验：转付单据（istanspay）直接通过，其余单据按内层策略校验
 */
public class NotTanspayValidateStrategy implements ValidateStrategy {

    /** 前置条件满足后执行的校验 */
    private final ValidateStrategy strategy;

    public NotTanspayValidateStrategy(ValidateStrategy strategy) {
        this.strategy = strategy;
    }

    @Override
    public boolean validate(DynamicObject bill, BigDecimal srcValue, BigDecimal tarValue) {
        // 转付生成的单据不做此项校验
        if (bill.getBoolean("istanspay")) {
            return true;
        }
        // Values pass through untouched, so null handling is left to the inner strategy, for
        // example a NotNullValidateStrategy wrapped inside.
        return strategy.validate(bill, srcValue, tarValue);
    }

    @Override
    public boolean checkAmount(BigDecimal amount1, BigDecimal amount2) {
        return strategy.checkAmount(amount1, amount2);
    }

}
