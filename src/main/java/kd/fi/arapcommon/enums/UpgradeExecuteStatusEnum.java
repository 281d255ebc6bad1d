/*
 * Lifecycle of an upgrade task, from waiting through running to done or failed, with each state
 * carrying the string code that getValue returns.
 */
package kd.fi.arapcommon.enums;

/**
 * description: 升级任务执行状态 <br/>
 */
public enum UpgradeExecuteStatusEnum {

    /**
     * 待执行
     */
    WAIT("wait"),

    /**
     * 执行中
     */
    DOING("doing"),

    /**
     * 执行完成
     */
    DONE("done"),

    /**
     * 执行失败
     */
    FAILED("failed");

    private final String value;

    UpgradeExecuteStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
