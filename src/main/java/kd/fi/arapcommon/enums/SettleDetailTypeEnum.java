/*
 * Settle by bill head totals or by bill entry, each constant mapped to its stored string code by
 * getValue.
 */
package kd.fi.arapcommon.enums;

/**
 * description: 指定结算的明细类型 <br/>
 */
public enum SettleDetailTypeEnum {

    /**
     * 按单据汇总结算
     */
    BYHEAD("byhead"),

    /**
     * 按单据分录结算
     */
    BYENTRY("byentry");

    private final String value;

    SettleDetailTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
