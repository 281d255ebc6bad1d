/*
 * Execution status of a settlement scheme log, done or failed, each with the string code that
 * getValue returns.
 */
package kd.fi.arapcommon.enums;

/**
 * description: 结算方案日志的执行状态 <br/>
 */
public enum SettleLogExecStatusEnum {

    /**
     * 执行完成
     */
    DONE("done"),

    /**
     * 执行失败
     */
    FAILED("failed");

    private final String value;

    SettleLogExecStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
