/*
 * Lists the bill entities whose journal coverage is checked, pairing each with a localized display
 * name, its entity key and whether it is on the receivable side (true) or the payable side
 * (false). BillNoJournalFactory looks an entry up by its key to pick and configure a checking
 * service.
 */
package kd.fi.arapcommon.journal.enums;

import kd.fi.arapcommon.enums.MultiLangEnumBridge;

/**
 * @Description ：单据是否做流水日志 Enum
 */

public enum BillCheckEnum {

    /**
     * The first six entries pass true for isAr; the six from ENTITY_FINAPBILL onward pass false.
     */
    ENTITY_FINARBILL(new MultiLangEnumBridge("财务应收单", "BillCheckEnum_0", "fi-arapcommon"),
            "ar_finarbill", true),
    ENTITY_ARBUSBILL(new MultiLangEnumBridge("暂估应收单", "BillCheckEnum_1", "fi-arapcommon"),
            "ar_busbill", true),
    ENTITY_RECEIVEDBILL(new MultiLangEnumBridge("预收单", "BillCheckEnum_2", "fi-arapcommon"),
            "ar_receivedbill", true),
    CAS_RECBILL(new MultiLangEnumBridge("收款单", "BillCheckEnum_3", "fi-arapcommon"),
            "cas_recbill", true),
    AR_SETTLERECORD(new MultiLangEnumBridge("应收结算记录", "BillCheckEnum_4", "fi-arapcommon"),
            "ar_settlerecord", true),
    AR_ADJUSTEXCHBILL(new MultiLangEnumBridge("调汇单", "BillCheckEnum_5", "fi-arapcommon"),
            "ar_adjustexchbill", true),

    ENTITY_FINAPBILL(new MultiLangEnumBridge("财务应付单", "BillCheckEnum_6", "fi-arapcommon"),
            "ap_finapbill", false),
    ENTITY_APBUSBILL(new MultiLangEnumBridge("暂估应付单", "BillCheckEnum_7", "fi-arapcommon"),
            "ap_busbill", false),
    ENTITY_PAIDBILL(new MultiLangEnumBridge("期初预付单", "BillCheckEnum_8", "fi-arapcommon"),
            "ap_paidbill", false),
    CAS_PAYBILL(new MultiLangEnumBridge("付款单", "BillCheckEnum_9", "fi-arapcommon"),
            "cas_paybill", false),
    AP_ADJUSTEXCHBILL(new MultiLangEnumBridge("调汇单", "BillCheckEnum_10", "fi-arapcommon"),
            "ap_adjexchbill", false),
    AP_SETTLERECORD(new MultiLangEnumBridge("应付结算记录", "BillCheckEnum_11", "fi-arapcommon"),
            "ap_settlerecord", false);

    private MultiLangEnumBridge bridge;
    private boolean isAr;

    private String value;

    /**
     * Arguments come in the order bridge, entity key, side flag, which differs from the field
     * order above.
     */
    BillCheckEnum(MultiLangEnumBridge bridge, String value, boolean isAr) {
        this.bridge = bridge;
        this.isAr = isAr;
        this.value = value;
    }

    public boolean isAr() {
        return isAr;
    }

    public String getName() {
        // The name is resolved through the bridge on each call, so it follows the current
        // language.
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
