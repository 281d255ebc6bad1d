/*
 * Whether a data check run succeeded or failed, exposed as the string code that getValue returns.
 */
package kd.fi.arapcommon.enums;

/**
 * description: 数据检查执行状态 <br/>
 */
public enum ExecutionStatusEnum {

    /**
     * 执行成功
     */
    SUCCESS("success"),

    /**
     * 执行失败
     */
    FAIL("fail");

    private final String value;

    ExecutionStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
