/*
 * Names each amount comparison rule and binds it to one ValidateStrategy object, created when the
 * enum loads and returned by instance() to every caller. Some constants wrap a comparison in a
 * pre-check strategy, and the last one uses a strategy that depends on the exchange rate.
 */
package kd.fi.arapcommon.validator.amount;

/**
 * 金额校验策略枚举
 */
public enum AmountValidator {
    /** 等于 */
    AMOUNT_EQUALS(new AmountEqualsValidateStrategy()),
    /** 大于 */
    AMOUNT_GREATER_THAN(new AmountGreaterThanValidatorStrategy()),
    /** 小于 */
    AMOUNT_LESS_THAN(new AmountLessThanValidatorStrategy()),
    /** 大于等于 */
    AMOUNT_GREATER_THAN_EQUALS(new AmountGreaterThanEqualsValidatorStrategy()),
    /** 小于等于 */
    AMOUNT_LESS_THAN_EQUALS(new AmountLessThanEqualsValidatorStrategy()),
    /** 同号校验 */
    AMOUNT_SAME_DIRECTION(new AmountSameDirectionValidatorStrategy()),
    /** 绝对值大于等于 */
    AMOUNT_ABS_GREATER_THAN_EQUALS(new AmountAbsGreaterThanEqualsValidatorStrategy()),
    /** 绝对值小于等于 */
    AMOUNT_ABS_LESS_THAN_EQUALS(new AmountAbsLessThanEqualsValidatorStrategy()),
    /** NotTanspay 前置校验并且等于 */
    NOTTANSPAY_AND_AMOUNT_EQUALS(new NotTanspayValidateStrategy(new AmountEqualsValidateStrategy())),
    /** NotTransfer 前置校验并且等于 */
    NOTTRANSFER_AND_AMOUNT_EQUALS(new NotTransferValidateStrategy(new AmountEqualsValidateStrategy())),
    /** 非空并且小于等于 */
    NOT_NULL_AND_AMOUNT_LESS_THAN_EQUALS(new NotNullValidateStrategy(new AmountLessThanEqualsValidatorStrategy())),
    /** 本位币金额不为零 */
    NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO(new LocalAmtNotZeroValidateStrategy());

    /**
     * The same object is handed to every caller, so its state is shared across all validations.
     */
    private final ValidateStrategy strategy;

    AmountValidator(ValidateStrategy strategy) {
        this.strategy = strategy;
    }

    /**
     * 获取策略
     *
     * @return 校验策略
     */
    public ValidateStrategy instance() {
        return strategy;
    }
}
