/*
 * Wraps another strategy and skips it for bills whose istransfer flag is set. Other bills, and
 * every direct checkAmount call, reach the wrapped strategy unchanged.
 */
package kd.fi.arapcommon.validator.amount;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 非收付转化前置校验：收付转化单据（istransfer）直接通过，其余单据按内层策略校验
 */
public class NotTransferValidateStrategy implements ValidateStrategy {

    /** 前置条件满足后执行的校验 */
    private final ValidateStrategy strategy;

    public NotTransferValidateStrategy(ValidateStrategy strategy) {
        this.strategy = strategy;
    }

    @Override
    public boolean validate(DynamicObject bill, BigDecimal srcValue, BigDecimal tarValue) {
        // 收付转化生成的单据不做此项校验
        if (bill.getBoolean("istransfer")) {
            return true;
        }
        // Wrappers can be stacked in any order. Each returns true as soon as its own flag is set,
        // so any one precondition met ends the chain.
        return strategy.validate(bill, srcValue, tarValue);
    }

    @Override
    public boolean checkAmount(BigDecimal amount1, BigDecimal amount2) {
        return strategy.checkAmount(amount1, amount2);
    }

}
