/*
 * Bill status codes A, B and C for saved, submitted and audited; getValue returns the letter
 * stored for each constant.
 */
package kd.fi.arapcommon.enums;

/**
 * description: 单据状态 <br/>
 */
public enum BillStatusEnum {

    /**
     * 暂存
     */
    SAVE("A"),

    /**
     * 已提交
     */
    SUBMIT("B"),

    /**
     * 已审核
     */
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
