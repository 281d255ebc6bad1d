/*
 * Result of a data check, normal or abnormal, with getValue giving the lowercase code stored for
 * each.
 */
package kd.fi.arapcommon.enums;

/**
 * description: 数据检查结果状态 <br/>
 */
public enum CheckStatusEnum {

    /**
     * 正常
     */
    NORMAL("normal"),

    /**
     * 异常
     */
    ABNORMAL("abnormal");

    private final String value;

    CheckStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
