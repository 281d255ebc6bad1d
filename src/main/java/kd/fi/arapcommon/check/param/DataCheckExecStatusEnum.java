/*
 * Execution states, each stored as a lowercase string. DataCheckHelper sets running, then success
 * or fail, on headers and on rows; WAIT is never set by it.
 */
package kd.fi.arapcommon.check.param;

/**
 * 数据检查结果的执行状态
 */
public enum DataCheckExecStatusEnum {

    /**
     * 等待执行
     */
    WAIT("wait"),

    /**
     * 执行中
     */
    RUNNING("running"),

    /**
     * 执行成功
     */
    SUCCESS("success"),

    /**
     * 执行失败
     */
    FAIL("fail");

    private final String value;

    DataCheckExecStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
