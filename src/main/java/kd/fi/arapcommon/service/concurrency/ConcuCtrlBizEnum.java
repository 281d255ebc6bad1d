/*
 * Lists the business scenarios under concurrency control. Each one pairs a localized display name
 * with the string value used as biz in BillConcuControlParam.
 */
package kd.fi.arapcommon.service.concurrency;

import kd.fi.arapcommon.enums.MultiLangEnumBridge;

/**
 * 并发控制业务
 *
 */
public enum ConcuCtrlBizEnum {

    /**
     * 结算
     */
    SETTLE(new MultiLangEnumBridge("结算", "ConcuCtrlBizEnum_0", "fi-arapcommon"), "settle"),

    /**
     * 核销
     */
    VERIFY(new MultiLangEnumBridge("核销", "ConcuCtrlBizEnum_1", "fi-arapcommon"), "verify"),

    /**
     * 冲回
     */
    WOFF(new MultiLangEnumBridge("冲回", "ConcuCtrlBizEnum_2", "fi-arapcommon"), "woff"),

    /**
     * 冲销
     */
    WRITEOFF(new MultiLangEnumBridge("冲销", "ConcuCtrlBizEnum_3", "fi-arapcommon"), "writeoff");

    private MultiLangEnumBridge bridge;

    private String value;

    ConcuCtrlBizEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        // The localized text is loaded again on every call through MultiLangEnumBridge.
        return bridge.loadKDString();
    }

    public String getValue() {
        // BillConcuCtrlStrategyFactory compares this string directly, for example "settle".
        return value;
    }
}
