/*
 * Freeze state of a bill: whole, partial or none. Each constant holds a stored code and a
 * multi-language name, and getName maps a code to its localized display name through
 * MultiLangEnumBridge.
 */
package kd.fi.arapcommon.enums;

/**
 * description: 单据冻结状态 <br/>
 */
public enum FreezeStateEnum {

    /**
     * 全部冻结
     */
    ALLFREEZE(new MultiLangEnumBridge("全部冻结", "FreezeStateEnum_0", "fi-arapcommon"), "allfreeze"),

    /**
     * 部分冻结
     */
    PARTFREEZE(new MultiLangEnumBridge("部分冻结", "FreezeStateEnum_1", "fi-arapcommon"), "partfreeze"),

    /**
     * 未冻结
     */
    UNFREEZE(new MultiLangEnumBridge("未冻结", "FreezeStateEnum_2", "fi-arapcommon"), "unfreeze");

    private final MultiLangEnumBridge bridge;

    private final String value;

    FreezeStateEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按冻结状态值取名称
     *
     * @param value 冻结状态值
     * @return 状态名称，没有对应状态时为空串
     */
    public static String getName(String value) {
        // Linear scan over the three constants. equals is called on each constant's own code, so a
        // null argument simply matches nothing and yields the empty string.
        for (FreezeStateEnum state : values()) {
            if (state.value.equals(value)) {
                return state.bridge.loadKDString();
            }
        }
        return "";
    }
}
