/*
 * Scope of a freeze log operation: the whole bill, a detail entry or a payment plan. Note that
 * DETAIL's stored code is "entry", not "detail".
 */
package kd.fi.arapcommon.enums;

/**
 * description: 冻结日志的操作范围 <br/>
 */
public enum OpRangeEnum {

    /**
     * 整单
     */
    WHOLEORDER("wholeorder"),

    /**
     * 明细行
     */
    DETAIL("entry"),

    /**
     * 付款计划
     */
    PAYPLAN("payplan");

    private final String value;

    OpRangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
