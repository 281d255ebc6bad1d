/*
 * Lists the verification relations between documents, each pairing a bridge that yields display
 * text with a distinct lowercase value. getNameByValue maps a stored value back to that text,
 * while getName and getValue read one constant's fields. Nothing changes after construction.
 */
package kd.fi.arapcommon.enums;

/**
 * description: 核销（红蓝）关联关系 <br/>
 */
public enum VerifyRelationEnum {

    /**
     * appurin入库核销
     */
    APPURIN(new MultiLangEnumBridge("入库核销", "VerifyRelationEnum_0", "fi-arapcommon"), "appurin"),
    
    /**
     * appurreturn退库核销
     */
    APPURRETURN(new MultiLangEnumBridge("退库核销", "VerifyRelationEnum_1", "fi-arapcommon"), "appurreturn"),
    
    /**
     * purself入库红冲
     */
    PURSELF(new MultiLangEnumBridge("入库红冲", "VerifyRelationEnum_2", "fi-arapcommon"), "purself"),
    
    /**
     * apfinself 发票红冲
     */
    APFINSELF(new MultiLangEnumBridge("发票红冲", "VerifyRelationEnum_3", "fi-arapcommon"), "apfinself"),
    
    /**
     * arsalout出库核销
     */
    ARSALOUT(new MultiLangEnumBridge("出库核销", "VerifyRelationEnum_4", "fi-arapcommon"), "arsalout"),

    /**
     * arsalreturn退货核销
     */
    ARSALRETURN(new MultiLangEnumBridge("退货核销", "VerifyRelationEnum_5", "fi-arapcommon"), "arsalreturn"),
    
    /**
     * salself出库红冲
     */
    SALSELF(new MultiLangEnumBridge("出库红冲", "VerifyRelationEnum_6", "fi-arapcommon"), "salself"),
    
    /**
     * arfinself收入确认红冲
     */
    ARFINSELF(new MultiLangEnumBridge("收入确认红冲", "VerifyRelationEnum_7", "fi-arapcommon"), "arfinself"),
    
    /**
     * appurreced收货核销
     */
    APPURRECED(new MultiLangEnumBridge("收货核销", "VerifyRelationEnum_8", "fi-arapcommon"), "appurreced"),
    
    /**
     * ap委外核销
     */
    APOMIN(new MultiLangEnumBridge("委外核销", "VerifyRelationEnum_9", "fi-arapcommon"), "apomin"),

    /**
     * ap委外退库核销
     */
    APOMINRETURN(new MultiLangEnumBridge("委外退库核销", "VerifyRelationEnum_10", "fi-arapcommon"), "apominreturn"),

    /**
     * ominself委外入库红冲
     */
    OMINSELF(new MultiLangEnumBridge("委外入库红冲", "VerifyRelationEnum_11", "fi-arapcommon"), "ominself"),

    /**
     * finapwrittenoff应付红蓝冲销
     */
    FINAPWRITTENOFF(new MultiLangEnumBridge("应付红蓝冲销", "VerifyRelationEnum_12", "fi-arapcommon"), "finapwrittenoff"),

    /**
     * purwrittenoff入库红蓝冲销
     */
    PURWRITTENOFF(new MultiLangEnumBridge("入库红蓝冲销", "VerifyRelationEnum_13", "fi-arapcommon"), "purwrittenoff"),

    /**
     * purreturnwrittenoff退库红蓝冲销
     */
    PURRETURNWRITTENOFF(new MultiLangEnumBridge("退库红蓝冲销", "VerifyRelationEnum_14", "fi-arapcommon"), "purreturnwrittenoff"),

    /**
     * purrecedwrittenoff收货红蓝冲销
     */
    PURRECEDWRITTENOFF(new MultiLangEnumBridge("收货红蓝冲销", "VerifyRelationEnum_15", "fi-arapcommon"), "purrecedwrittenoff"),

    /**
     * finarwrittenoff应收红蓝冲销
     */
    FINARWRITTENOFF(new MultiLangEnumBridge("应收红蓝冲销", "VerifyRelationEnum_16", "fi-arapcommon"), "finarwrittenoff"),

    /**
     * saloutwrittenoff出库红蓝冲销
     */
    SALOUTWRITTENOFF(new MultiLangEnumBridge("出库红蓝冲销", "VerifyRelationEnum_17", "fi-arapcommon"), "saloutwrittenoff"),

    /**
     * salreturnwrittenoff退库红蓝冲销
     */
    SALRETURNWRITTENOFF(new MultiLangEnumBridge("退库红蓝冲销", "VerifyRelationEnum_18", "fi-arapcommon"), "salreturnwrittenoff"),

    /**
     * The lone semicolon ends the constant list after the trailing comma, so a new constant can be
     * appended above it without touching this line.
     */
    ;


    /**
     * Yields the text shown for a constant. PURRETURNWRITTENOFF and SALRETURNWRITTENOFF pass the
     * same text under different keys, so only value separates them. FINAPWRITTENOFF and
     * FINARWRITTENOFF share their texts with APWRITEOFF and ARWRITEOFF in SettleRelationEnum but
     * use their own keys.
     */
    private MultiLangEnumBridge bridge;

    /**
     * Lookup key. Every value is distinct, so getNameByValue matches at most one constant.
     */
    private String value;

    VerifyRelationEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * Linear scan over values(). For example, apomin returns the text of APOMIN, while an unknown
     * value returns null.
     */
    public static String getNameByValue(String verifyRelation) {
        VerifyRelationEnum[] allEnums = VerifyRelationEnum.values();
        for (VerifyRelationEnum item : allEnums) {
            // equals is called on the constant's value, so a null argument simply matches nothing
            // and the method returns null.
            if (item.value.equals(verifyRelation)) {
                return item.bridge.loadKDString();
            }
        }
        return null;
    }

    /**
     * Loads the text through the bridge on each call, since the enum keeps no copy of it.
     */
    public String getName() {
        return this.bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
