package kd.fi.arapcommon.validator.amount;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 金额校验策略：比较源字段金额与目标字段（汇总）金额
 */
public interface ValidateStrategy {

    /**
     * 校验单据上的一组金额，默认直接比较两个金额；需要读取单据前置条件的策略覆盖此方法
     *
     * @param bill 单据
     * @param srcValue 源字段金额
     * @param tarValue 目标字段金额（多个目标字段时为其合计）
     * @return 校验是否通过
     */
    default boolean validate(DynamicObject bill, BigDecimal srcValue, BigDecimal tarValue) {
        // Wrapper strategies override this to add bill preconditions. Null amounts reach
        // checkAmount unchanged.
        return checkAmount(srcValue, tarValue);
    }

    /**
     * 比较两个金额
     *
     * @param amount1 源金额
     * @param amount2 目标金额
     * @return 校验是否通过
     */
    boolean checkAmount(BigDecimal amount1, BigDecimal amount2);
}
