/*
 * Kind of entry write-back, either from a push or from a settlement, each mapped to its stored
 * string code by getValue.
 */
package kd.fi.arapcommon.enums;

/**
 * description: 分录反写类型 <br/>
 */
public enum EntryWBTypeEnum {

    /**
     * 下推反写
     */
    PUSH("push"),

    /**
     * 结算反写
     */
    SETTLE("settle");

    private final String value;

    EntryWBTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
