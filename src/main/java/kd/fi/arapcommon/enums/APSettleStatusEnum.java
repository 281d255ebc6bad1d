/*
 * Settlement status of a payable bill; getValue returns the stored code, here only "settled".
 */
package kd.fi.arapcommon.enums;

/**
 * description: 应付单结算状态 <br/>
 */
public enum APSettleStatusEnum {

    /**
     * 已结算
     */
    SETTLED("settled");

    private final String value;

    APSettleStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
