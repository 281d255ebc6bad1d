/*
 * Immutable, serializable check item. All four values are fixed by the constructor and read back
 * through getters.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;

/**
 * 关账检查项：检查哪个单据、按什么条件、用哪个日期字段划期间
 */
public class CheckItemDetailInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 检查项编码
     */
    private String number;

    /**
     * 检查的单据实体
     */
    private String checkBillId;

    /**
     * 检查条件（序列化的 QFilter），为空时不检查
     */
    private String checkCondition;

    /**
     * 按期间过滤的日期字段
     */
    private String periodPropName;

    /**
     * All four arguments are strings, so the compiler cannot catch a swapped pair. The order is
     * number, bill entity, condition, date field.
     */
    public CheckItemDetailInfo(String number, String checkBillId, String checkCondition, String periodPropName) {
        this.number = number;
        this.checkBillId = checkBillId;
        this.checkCondition = checkCondition;
        this.periodPropName = periodPropName;
    }

    public String getNumber() {
        return number;
    }

    public String getCheckBillId() {
        return checkBillId;
    }

    /**
     * Returned as the stored string; turning it back into a filter is up to the reader.
     */
    public String getCheckCondition() {
        return checkCondition;
    }

    public String getPeriodPropName() {
        return periodPropName;
    }
}
