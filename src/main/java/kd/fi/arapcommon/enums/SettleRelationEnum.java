/*
 * Lists the settlement relations between ledger documents. Each constant pairs a bridge that
 * yields its display text, a distinct lowercase value used as the relation key, and an isAp flag
 * that puts it on the payable or the receivable side. Callers turn a value back into text with
 * getNameByValue or into a constant with getSettleRelationEnumByValue. They split the constants by
 * side with getApSettleRelation and getArSettleRelation, or turn a value into the two entity
 * identifiers involved through getEntityByRelation. Fields are set only in the constructor, and
 * every method only reads them.
 */
package kd.fi.arapcommon.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * description: 冲销（结算）关联关系 <br/>
 */
public enum SettleRelationEnum {

    /**
     * 应付付款结算
     */
    APPAYSETTLE(new MultiLangEnumBridge("应付付款结算", "SettleRelationEnum_0", "fi-arapcommon"), "appaysettle", true),

    /**
     * 采购期初预付
     */
    APPAIDSETTLE(new MultiLangEnumBridge("采购期初预付", "SettleRelationEnum_1", "fi-arapcommon"), "appaidsettle", true),

    /**
     * Payable month-end liquidation. Its value is liqsettle, while the receivable counterpart
     * ARLIQUIDATIONSETTLE uses arliqsettle. Both pass the key SettleRelationEnum_2, so getName
     * gives them the same text, and only value or isAp tells them apart.
     */
    APLIQUIDATIONSETTLE(new MultiLangEnumBridge("月末清算", "SettleRelationEnum_2", "fi-arapcommon"), "liqsettle", true),

    /**
     * ap应付红蓝对冲
     */
    APSELF(new MultiLangEnumBridge("应付红蓝对冲", "SettleRelationEnum_3", "fi-arapcommon"), "apself", true),

    /**
     * 付款红蓝对冲
     */
    PAYSELF(new MultiLangEnumBridge("付款红蓝对冲", "SettleRelationEnum_4", "fi-arapcommon"), "payself", true),

    /**
     * 应付转付
     */
    PAYTRANS(new MultiLangEnumBridge("应付转付", "SettleRelationEnum_5", "fi-arapcommon"), "paytrans", true),

    /**
     * ar应收收款结算
     */
    RECSETTLE(new MultiLangEnumBridge("应收收款结算", "SettleRelationEnum_6", "fi-arapcommon"), "recsettle", false),

    /**
     * 应收红蓝对冲
     */
    ARSELF(new MultiLangEnumBridge("应收红蓝对冲", "SettleRelationEnum_7", "fi-arapcommon"), "arself", false),

    /**
     * 债权转移
     */
    ARTRANSFER(new MultiLangEnumBridge("债权转移", "SettleRelationEnum_8", "fi-arapcommon"), "artransfer", false),

    /**
     * aparsettle应付冲应收
     */
    APARSETTLE(new MultiLangEnumBridge("应付冲应收", "SettleRelationEnum_9", "fi-arapcommon"), "aparsettle", true),

    /**
     * arapsettle应收冲应付
     */
    ARAPSETTLE(new MultiLangEnumBridge("应收冲应付", "SettleRelationEnum_10", "fi-arapcommon"), "arapsettle", false),

    /**
     * 收款红蓝对冲
     */
    RECSELF(new MultiLangEnumBridge("收款红蓝对冲", "SettleRelationEnum_11", "fi-arapcommon"), "recself", false),

    /**
     * 应收红蓝冲销
     */
    ARWRITEOFF(new MultiLangEnumBridge("应收红蓝冲销", "SettleRelationEnum_12", "fi-arapcommon"), "arwriteoff", false),

    /**
     * 应付红蓝冲销
     */
    APWRITEOFF(new MultiLangEnumBridge("应付红蓝冲销", "SettleRelationEnum_13", "fi-arapcommon"), "apwriteoff", true),

    /**
     * 坏账损失
     */
    BADDEBTLOSS(new MultiLangEnumBridge("坏账损失", "SettleRelationEnum_14", "fi-arapcommon"), "baddebtloss", false),
    /**
     * 坏账收回
     */
    BADDEBTRECOVERY(new MultiLangEnumBridge("坏账收回", "SettleRelationEnum_15", "fi-arapcommon"), "baddebtrecovery",
        false),
    /**
     * 收款冲付款单
     */
    RECPAYSETTLE(new MultiLangEnumBridge("收款冲付款", "SettleRelationEnum_16", "fi-arapcommon"), "recpaysettle", false),

    /**
     * 付款冲收款单
     */
    PAYRECSETTLE(new MultiLangEnumBridge("付款冲收款", "SettleRelationEnum_17", "fi-arapcommon"), "payrecsettle", true),

    /**
     * ar应收退款结算
     */
    ARPAYSETTLE(new MultiLangEnumBridge("应收退款结算", "SettleRelationEnum_18", "fi-arapcommon"), "arpaysettle", false),

    /**
     * ap应付退款结算
     */
    APRECSETTLE(new MultiLangEnumBridge("应付退款结算", "SettleRelationEnum_19", "fi-arapcommon"), "aprecsettle", true),

    /**
     * 转出质保金
     */
    PREMSETTLE(new MultiLangEnumBridge("转出质保金", "SettleRelationEnum_20", "fi-arapcommon"), "transwar", true),

    /**
     * 转出质保金
     */
    ARPREMSETTLE(new MultiLangEnumBridge("转出质保金", "SettleRelationEnum_20", "fi-arapcommon"), "artranswar", false),

    /**
     * 月末清算
     */
    ARLIQUIDATIONSETTLE(new MultiLangEnumBridge("月末清算", "SettleRelationEnum_2", "fi-arapcommon"), "arliqsettle",
        false),

    /**
     * 收款清理
     */
    RECCLEARINGSETTLE(new MultiLangEnumBridge("收款清理", "SettleRelationEnum_21", "fi-arapcommon"), "recclearing", false),
    /**
     * 付款清理
     */
    PAYCLEARINGSETTLE(new MultiLangEnumBridge("付款清理", "SettleRelationEnum_22", "fi-arapcommon"), "payclearing", true);

    /**
     * Yields the display text through loadKDString. The enum keeps no copy of the text, so each
     * getName or getNameByValue call asks the bridge again.
     */
    private MultiLangEnumBridge bridge;
    /**
     * Key matched by the lookup methods and by getEntityByRelation. Every constant's value is
     * distinct, so a lookup finds at most one constant.
     */
    private String value;
    /**
     * Splits constants between the two side filters below. For example, APARSETTLE and
     * PAYRECSETTLE are true, while ARAPSETTLE and RECPAYSETTLE are false.
     */
    private boolean isAp;

    SettleRelationEnum(MultiLangEnumBridge bridge, String value, boolean isAp) {
        this.bridge = bridge;
        this.value = value;
        this.isAp = isAp;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }

    /**
     * Linear scan over values() that returns the bridge text of the constant whose value equals
     * the argument; for example, payself gives the text of PAYSELF. equals is called on the
     * constant's value, so a null argument just finds no match.
     */
    public static String getNameByValue(String settleRelation) {
        SettleRelationEnum[] allEnums = SettleRelationEnum.values();
        for (SettleRelationEnum item : allEnums) {
            if (item.value.equals(settleRelation)) {
                return item.bridge.loadKDString();
            }
        }
        // Reached for null or for any string that is not one of the constants' values, so callers
        // get null rather than an exception.
        return null;
    }

    /**
     * 依据冲销关联关系标识获取对应的结算单据
     * @param settleRelation 关联关系标识
     * @return list 结算单据
     */
    public static List<String> getEntityByRelation(String settleRelation) {
        // Each known relation adds exactly two identifiers in a fixed order; 64 is only the
        // initial capacity.
        List<String> list = new ArrayList<>(64);
        // 收款结算
        if (SettleRelationEnum.RECSETTLE.value.equals(settleRelation)) {
            list.add("ar_finarbill");
            list.add("cas_recbill");
            // 应收红蓝对冲、债权转移
        } else if (SettleRelationEnum.ARSELF.value.equals(settleRelation) || SettleRelationEnum.ARTRANSFER.value
            .equals(settleRelation)) {
            // Both sides are the same entity, so the list holds ar_finarbill twice and keeps the
            // two-entry shape.
            list.add("ar_finarbill");
            list.add("ar_finarbill");
        } else if (SettleRelationEnum.RECSELF.value.equals(settleRelation)) {
            list.add("cas_recbill");
            list.add("cas_recbill");
            // 应收应付冲应收应付
        } else if (SettleRelationEnum.ARAPSETTLE.value.equals(settleRelation)) {
            list.add("ar_finarbill");
            list.add("ap_finapbill");
            // 收付冲收付
        } else if (SettleRelationEnum.RECPAYSETTLE.value.equals(settleRelation)) {
            list.add("cas_recbill");
            list.add("cas_paybill");
            // 收款清理
        } else if (SettleRelationEnum.RECCLEARINGSETTLE.value.equals(settleRelation)) {
            list.add("cas_recbill");
            list.add("ar_liquidation");
            // 月末清算
        } else if (SettleRelationEnum.ARLIQUIDATIONSETTLE.value.equals(settleRelation)) {
            list.add("ar_finarbill");
            list.add("ar_liquidation");
            // 付款结算
        } else if (SettleRelationEnum.APPAYSETTLE.value.equals(settleRelation)) {
            list.add("ap_finapbill");
            list.add("cas_paybill");
            // 应付红蓝对冲
        } else if (SettleRelationEnum.APSELF.value.equals(settleRelation) || SettleRelationEnum.PAYTRANS.value
            .equals(settleRelation)) {
            // PAYTRANS shares this branch with APSELF and gets the same pair.
            list.add("ap_finapbill");
            list.add("ap_finapbill");
            // 付款红蓝对冲
        } else if (SettleRelationEnum.PAYSELF.value.equals(settleRelation)) {
            list.add("cas_paybill");
            list.add("cas_paybill");
        } else if (SettleRelationEnum.APARSETTLE.value.equals(settleRelation)) {
            list.add("ap_finapbill");
            list.add("ar_finarbill");
        } else if (SettleRelationEnum.APRECSETTLE.value.equals(settleRelation)) {
            list.add("ap_finapbill");
            list.add("cas_recbill");
        } else if (SettleRelationEnum.ARPAYSETTLE.value.equals(settleRelation)) {
            list.add("ar_finarbill");
            list.add("cas_paybill");
        } else if (SettleRelationEnum.PAYRECSETTLE.value.equals(settleRelation)) {
            list.add("cas_paybill");
            list.add("cas_recbill");
        } else if ("arpaymentsettle".equals(settleRelation)) {
            list.add("ar_finarbill");
            list.add("cas_paybill");
        } else if ("apreceivesettle".equals(settleRelation)) {
            list.add("ap_finapbill");
            list.add("cas_recbill");
        } else if (SettleRelationEnum.PAYCLEARINGSETTLE.value.equals(settleRelation)) {
            list.add("cas_paybill");
            list.add("ap_liquidation");
        } else if (SettleRelationEnum.APLIQUIDATIONSETTLE.value.equals(settleRelation)) {
            list.add("ap_finapbill");
            list.add("ap_liquidation");
        }
        // Empty for null, for unknown strings, and for constants with no branch here:
        // APPAIDSETTLE, APWRITEOFF, ARWRITEOFF, BADDEBTLOSS, BADDEBTRECOVERY, PREMSETTLE and
        // ARPREMSETTLE.
        return list;
    }

    /**
     * Collects the constants whose isAp flag is true, in declaration order, into a new array on
     * each call. Because the two filters are exact opposites, this and getArSettleRelation
     * together place every constant on exactly one side.
     */
    public static SettleRelationEnum[] getApSettleRelation() {
        SettleRelationEnum[] allEnums = SettleRelationEnum.values();
        List<SettleRelationEnum> apSettleRelation = new ArrayList<>();
        for (SettleRelationEnum item : allEnums) {
            if (item.isAp()) {
                apSettleRelation.add(item);
            }
        }
        return apSettleRelation.toArray(new SettleRelationEnum[0]);
    }

    /**
     * Mirror of getApSettleRelation that keeps the constants with isAp false, for example
     * RECSETTLE and ARAPSETTLE but not APARSETTLE.
     */
    public static SettleRelationEnum[] getArSettleRelation() {
        SettleRelationEnum[] allEnums = SettleRelationEnum.values();
        List<SettleRelationEnum> apSettleRelation = new ArrayList<>();
        for (SettleRelationEnum item : allEnums) {
            if (!item.isAp()) {
                apSettleRelation.add(item);
            }
        }
        return apSettleRelation.toArray(new SettleRelationEnum[0]);
    }

    /**
     * Reverse of getValue, returning the matching constant or null when none matches. value must
     * be non-null because equals is called on it, so a null argument raises a NullPointerException
     * instead of returning null.
     */
    public static SettleRelationEnum getSettleRelationEnumByValue(String value) {
        SettleRelationEnum[] allEnums = SettleRelationEnum.values();
        for (SettleRelationEnum item : allEnums) {
            if (value.equals(item.getValue())) {
                return item;
            }
        }
        return null;
    }

    public boolean isAp() {
        return isAp;
    }
}
