/*
 * Maps each settle, push, write-off, liquidation and settle-date service to a lowercase string
 * key, which is the only data each constant holds and which getValue returns.
 */
package kd.fi.arapcommon.api.param;

/**
 * 服务名称
 */
public enum ServiceNameEnum {
    APPAYSETTLE("appaysettle"),
    APSELFSETTLE("apselfsettle"),
    PAYSELFSETTLE("payselfsettle"),
    APARSETTLE("aparsettle"),
    PAYRECSETTLE("payrecsettle"),
    ARRECSETTLE("arrecsettle"),
    ARSELFSETTLE("arselfsettle"),
    RECSELFSETTLE("recselfsettle"),
    ARAPSETTLE("arapsettle"),
    RECPAYSETTLE("recpaysettle"),
    ARPAYSETTLE("arpaysettle"),
    APRECSETTLE("aprecsettle"),
    ARRECCLAIMSETTLE("arrecclaimsettle"),
    APUPDATESETTLEDATE("apupdatesettledate"),
    ARUPDATESETTLEDATE("arupdatesettledate"),
    PUSHFINAP("pushfinap"),
    PUSHFINADJUSTAP("pushfinadjustap"),
    PUSHFINADJUSTAR("pushfinadjustar"),
    PUSHBUSAP("pushbusap"),
    BUSAPWOFF("busapwoff"),
    PUSHFINAR("pushfinar"),
    FINARTRANSFER("finartransfer"),
    FINAPTRANSFER("finaptransfer"),
    PUSHBUSAR("pushbusar"),
    BUSARWOFF("busarwoff"),
    INVOICESIGN("invoicesign"),
    FINARWRITEOFF("finarwriteoff"),
    FINAPWRITEOFF("finapwriteoff"),
    REVCFMWRITEOFF("revcfmwritteoff"),
    PUSHAPLIQUIDATION("pushapliquidation"),
    PUSHARLIQUIDATION("pusharliquidation"),
    ARUNSETTLE("arunsettle"),
    APUNSETTLE("apunsettle");

    private String intValue;

    /**
     * Stores the key in intValue; the constant's own name is not used as the key.
     */
    private ServiceNameEnum(String value) {
        this.intValue = value;
    }

    /**
     * Returns the string key, for example "aparsettle" for APARSETTLE.
     */
    public String getValue() {
        return intValue;
    }
}
