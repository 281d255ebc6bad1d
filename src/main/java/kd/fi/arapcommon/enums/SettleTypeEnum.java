/*
 * How a settlement was made: automatically, manually, by matching, by RPA matching or by import;
 * getValue returns the lowercase code stored for each.
 */
package kd.fi.arapcommon.enums;

/**
 * description: 结算方式 <br/>
 */
public enum SettleTypeEnum {

    /**
     * 自动结算
     */
    AUTO("auto"),

    /**
     * 手工结算
     */
    MANUAL("manual"),

    /**
     * 匹配结算
     */
    MATCH("match"),

    /**
     * RPA匹配结算
     */
    RPAMATCH("rpamatch"),

    /**
     * 引入结算
     */
    IMPORT("import");

    private final String value;

    SettleTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
