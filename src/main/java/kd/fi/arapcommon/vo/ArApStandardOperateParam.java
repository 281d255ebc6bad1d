/*
 * Maps a bill entity number and an operation type to a standard operation code and its localized
 * display name. The constructor stores both inputs and runs initOperate once, so the two getters
 * only read values fixed at construction. There are no setters, so the result is never worked out
 * again. Pairs that are not supported get the code "unkonw" and leave the name null, so callers
 * should test the code before using the name.
 */
package kd.fi.arapcommon.vo;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 标准单据的标准操作
 */
public class ArApStandardOperateParam {

    /** 业务类型 */
    private String opType;
    /** 单据标识 */
    private String entityNumber;
    /** 标准操作编码 */
    private String standardOpNumber;
    /** 标准操作名称 */
    private String standardOpName;

    /**
     * 当前操作和单据的组合
     * @param entityNumber 单据标识
     * @param opType 业务类型
     */
    public ArApStandardOperateParam(String entityNumber, String opType) {
        this.entityNumber = entityNumber;
        this.opType = opType;
        initOperate();
    }

    private void initOperate() {
        // Only these sixteen entity numbers can yield a standard operation; a null or unlisted
        // entityNumber fails contains and falls to the "unkonw" branch.
        List<String> billTypeList = Arrays.asList(new String[]{"ap_finapbill", "ap_busbill", "ap_invoice",
                "ap_paidbill", "ap_payapply", "ar_finarbill", "ar_busbill", "ar_revcfmbill", "ar_invoice",
                "ar_receivedbill", "ap_liquidation", "ar_liquidation", "ap_settlerecord", "ar_settlerecord",
                "ap_verifyrecord", "ar_verifyrecord"});

        if (billTypeList.contains(entityNumber)) {
            // Switching on a String throws NullPointerException for a null opType, but only once
            // the entity has passed the list check above.
            switch (opType) {
                // Each matched case copies the operation type as the code and loads the display
                // name by its resource key, with the Chinese text as the default.
                case "save":
                    standardOpNumber = "save";
                    standardOpName = ResManager.loadKDString("保存", "ArApStandardOperateParam_4",
                            "fi-arapcommon", new Object[0]);
                    break;
                case "submit":
                    standardOpNumber = "submit";
                    standardOpName = ResManager.loadKDString("提交", "ArApStandardOperateParam_5",
                            "fi-arapcommon", new Object[0]);
                    break;
                case "audit":
                    standardOpNumber = "audit";
                    standardOpName = ResManager.loadKDString("审核", "ArApStandardOperateParam_0",
                            "fi-arapcommon", new Object[0]);
                    break;
                case "unaudit":
                    standardOpNumber = "unaudit";
                    standardOpName = ResManager.loadKDString("反审核", "ArApStandardOperateParam_1",
                            "fi-arapcommon", new Object[0]);
                    break;
                case "delete":
                    // Delete is refused for the two liquidation entities: ("ap_liquidation",
                    // "delete") gives the code "unkonw" and a null name.
                    if (entityNumber.equals("ap_liquidation")
                            || entityNumber.equals("ar_liquidation")) {
                        standardOpNumber = "unkonw";
                    } else {
                        standardOpNumber = "delete";
                        standardOpName = ResManager.loadKDString("删除", "ArApStandardOperateParam_2",
                                "fi-arapcommon", new Object[0]);
                    }
                    break;
                case "invalid":
                    // Invalid is the reverse of delete: only the liquidation entities get it, so
                    // ("ap_busbill", "invalid") yields "unkonw".
                    if (entityNumber.equals("ap_liquidation")
                            || entityNumber.equals("ar_liquidation")) {
                        standardOpNumber = "invalid";
                        standardOpName = ResManager.loadKDString("作废", "ArApStandardOperateParam_3",
                                "fi-arapcommon", new Object[0]);
                    } else {
                        standardOpNumber = "unkonw";
                    }
                    break;
                default:
                    standardOpNumber = "unkonw";
                    break;
            }
        } else {
            standardOpNumber = "unkonw";
        }

    }

    public String getStandardOpNumber() {
        return standardOpNumber;
    }

    /**
     * Null whenever the code is "unkonw", since no branch that sets that code loads a name.
     */
    public String getStandardOpName() {
        return standardOpName;
    }
}
