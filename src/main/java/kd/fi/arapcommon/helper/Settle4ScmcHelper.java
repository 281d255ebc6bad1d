/*
 * Writes settlement and pre-payment results from the receivable and payable side back to sales
 * orders, sales and purchase contracts, purchase orders and sctm_scpo orders in scmc. Two
 * dispatchers, writeBackPurOrderOrContract and writeBackSalOrderOrContract, sort parameter rows by
 * core bill entity and scene, then use the settle relation to pick a target method for each list.
 * Each target method either stamps a shared uniquekey on the rows and registers them through
 * ECServiceHelper.beginAndRegisterWithBusInfo, or calls DispatchServiceHelper.invokeBizService
 * inside a new transaction that is rolled back on failure. newWriteBackPurAndCon instead hands
 * records to an ICallOrderConInvoker chosen by settle relation.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceSwitch;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.service.settle.callscmc.CallOrderConServiceFactory;
import kd.fi.arapcommon.service.settle.callscmc.ICallOrderConInvoker;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.CallSCMCParam;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 供应链回写
 */
public class Settle4ScmcHelper {
    private static final Log logger = LogFactory.getLog(Settle4ScmcHelper.class);
    /**
     * Rows per group in groupListBySeq, which writeBackSalOrderRecAmt uses to split large lists;
     * with 1000, a list of 2500 rows becomes three groups of 1000, 1000 and 500.
     */
    private static int BATCH_SIZE = 1000;


    /**
     * Writes purchase order entry quantities and amounts back; the purchase dispatcher uses it for
     * the APSELF relation. When ECServiceHelper.isSettleWbOrderAndConOpened() is true the rows are
     * registered for WbApQtyAndAmountService; otherwise PurFiService.WbApQtyAndAmount is called
     * directly and its result map is checked.
     */
    public static void writeBackPmOrderBillEntry(List<Map<String, Object>> rowList, boolean settle) {
        // A null or empty list returns at once, so no id is generated and nothing is registered or
        // called.
        if (EmptyUtils.isEmpty(rowList)) {
            return;
        }
        logger.info("writeBackPmOrderBillEntry.isSettleWbOrderAndConOpened() is :  " + ECServiceHelper.isSettleWbOrderAndConOpened());
        // 启用回写EC开关则进入一致性逻辑
        if (ECServiceHelper.isSettleWbOrderAndConOpened()) {
            // 填充循环ID
            long uniqueKey = DB.genGlobalLongId();
            // Every row in this call gets the same generated id, written into the caller's own
            // maps, so all rows of one write-back carry one key.
            for (Map<String, Object> param : rowList) {
                param.put("uniquekey", uniqueKey);
            }
            CommonParam param = new CommonParam();
            param.put("list", rowList);
            // 提取所有应收,应付单的ID放置到集合中
            List<Object> arApBillIds = rowList.stream().filter(row -> row.get("ArApBillId") != null).map(row -> row.get("ArApBillId")).distinct().collect(Collectors.toList());
            logger.info("writeBackPmOrderBillEntry-maybe-lock-billid: " + arApBillIds);
            // Registers under "ap_settle" and "ap_settle_wborder" for the scmc/pm service
            // WbApQtyAndAmountService; this branch makes no direct call, so the write-back is left
            // to that registration.
            ECServiceHelper.beginAndRegisterWithBusInfo("ap_settle", "ap_settle_wborder", "scmc", "pm", "WbApQtyAndAmountService", param, "", arApBillIds);
        } else {
            //EC开关未开启逻辑
            try (TXHandle tx = TX.requiresNew("writeBackPmOrderBillEntry")) {
                try {
                    // The result is read as a map. A null result counts as success, while any
                    // other result whose "success" entry is not Boolean.TRUE (missing, false, or
                    // the string "true") raises KDBizException with its "message", which becomes
                    // "null" through String.valueOf when absent.
                    Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scmc", "pm", "PurFiService", "WbApQtyAndAmount", new Object[]{rowList});
                    // 调用未成功时抛出业务异常
                    if (null != result && !Boolean.TRUE.equals(result.get("success"))) {
                        throw new KDBizException(String.valueOf(result.get("message")));
                    }
                } catch (Exception e) {
                    // Marking rollback before rethrowing keeps the requiresNew transaction from
                    // committing when try-with-resources closes it; the exception, including the
                    // KDBizException above, still reaches the caller.
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * Writes pre-payment amounts to purchase order pay plans. Only the ECServiceSwitch branch
     * exists, so with the switch off this method logs and returns without writing anything.
     */
    public static void writeBackPmOrderPayPlanAmt(List<Map<String, Object>> rowList) {
        if (EmptyUtils.isEmpty(rowList)) {
            return;
        }
        logger.info("writeBackPmOrderPayPlanAmt.isOpened() is :  " + ECServiceSwitch.isOpened());
        // EC开关启用，则进入一致性回写
        if (ECServiceSwitch.isOpened()) {
            long uniqueKey = DB.genGlobalLongId();
            for (Map<String, Object> param : rowList) {
                param.put("uniquekey", uniqueKey);
            }
            CommonParam param = new CommonParam();
            param.put("list", rowList);
            // 提取所有应收,应付单的ID放置到集合中
            List<Object> arApBillIds = rowList.stream().filter(row -> row.get("ArApBillId") != null).map(row -> row.get("ArApBillId")).distinct().collect(Collectors.toList());
            logger.info("writeBackPmOrderOtherAmt-maybe-lock-billid: " + arApBillIds);
            // Registered under "pay_wbpuramount" with a null second key, unlike the settlement
            // paths, which pass "ap_settle" and a write-back key.
            ECServiceHelper.beginAndRegisterWithBusInfo("pay_wbpuramount", null, "scmc", "pm", "WbPayPlanPayAmountService", param, "", arApBillIds);
        }
    }


    /**
     * Writes paid amounts to purchase orders; the purchase dispatcher uses it when the relation is
     * not APSELF. Like the pay plan method, it acts only when ECServiceSwitch.isOpened() is true.
     */
    public static void writeBackPmOrderOtherAmt(List<Map<String, Object>> rowList, boolean settle) {
        if (EmptyUtils.isEmpty(rowList)) {
            return;
        }
        logger.info("writeBackPmOrderOtherAmt.isSettleWbOrderAndConOpened() is :  " + ECServiceSwitch.isOpened());
        // 采购订单回写应付金额一致性开启状态
        if (ECServiceSwitch.isOpened()) {
            // 循环ID
            long uniqueKey = DB.genGlobalLongId();
            for (Map<String, Object> param : rowList) {
                param.put("uniquekey", uniqueKey);
            }
            CommonParam param = new CommonParam();
            param.put("list", rowList);
            // The settle relation is read from the first row only and stands for the whole list;
            // get(0) cannot fail because the empty check has already returned.
            param.put("settleRelation", rowList.get(0).get("settleRelation"));// 结算关系
            // 提取所有应收,应付单的ID放置到集合中
            List<Object> arApBillIds = rowList.stream().filter(row -> row.get("ArApBillId") != null).map(row -> row.get("ArApBillId")).distinct().collect(Collectors.toList());
            logger.info("writeBackPmOrderOtherAmt-maybe-lock-billid: " + arApBillIds);
            // Shares the "ap_settle"/"ap_settle_wborder" keys with writeBackPmOrderBillEntry and
            // differs in the target service WbPayAmountService and the added settleRelation entry.
            ECServiceHelper.beginAndRegisterWithBusInfo("ap_settle", "ap_settle_wborder", "scmc", "pm", "WbPayAmountService", param, "", arApBillIds);
        }
    }


    /**
     * sctm_scpo counterpart of writeBackPmOrderBillEntry. Rows go to the scmc/sctm service
     * WbApQtyAndAmount4SctmService under "ap_settle_wbscpoorder", and there is no direct-call
     * branch when ECServiceSwitch is off.
     */
    public static void writeBackScpoOrderBillEntry(List<Map<String, Object>> rowList, boolean settle) {

        if (EmptyUtils.isEmpty(rowList)) {
            return;
        }
        logger.info("writeBackScpoOrderBillEntry.isSettleWbOrderAndConOpened() is :  " + ECServiceSwitch.isOpened());
        // 启用回写EC开关则进入一致性逻辑
        if (ECServiceSwitch.isOpened()) {
            long uniqueKey = DB.genGlobalLongId();
            for (Map<String, Object> param : rowList) {
                param.put("uniquekey", uniqueKey);
            }
            CommonParam param = new CommonParam();
            param.put("list", rowList);
            List<Object> arApBillIds = rowList.stream().filter(row -> row.get("ArApBillId") != null).map(row -> row.get("ArApBillId")).distinct().collect(Collectors.toList());
            logger.info("writeBackScpoOrderBillEntry-maybe-lock-billid: " + arApBillIds);
            ECServiceHelper.beginAndRegisterWithBusInfo("ap_settle", "ap_settle_wbscpoorder", "scmc", "sctm", "WbApQtyAndAmount4SctmService", param, "", arApBillIds);
        }
    }

    /**
     * Pre-payment write-back for sctm_scpo order pay plans, registered under "pay_wbplanamount"
     * with a null second key; nothing happens when ECServiceSwitch is off.
     */
    public static void writeBackScpoOrderPayPlanAmt(List<Map<String, Object>> rowList) {
        if (EmptyUtils.isEmpty(rowList)) {
            return;
        }

        logger.info("writeBackScpoOrderPayPlanAmt.isOpened() is :  " + ECServiceSwitch.isOpened());
        // EC开关启用，则进入一致性回写
        if (ECServiceSwitch.isOpened()) {
            long uniqueKey = DB.genGlobalLongId();
            for (Map<String, Object> param : rowList) {
                param.put("uniquekey", uniqueKey);
            }
            CommonParam param = new CommonParam();
            param.put("list", rowList);
            List<Object> arApBillIds = rowList.stream().filter(row -> row.get("ArApBillId") != null).map(row -> row.get("ArApBillId")).distinct().collect(Collectors.toList());
            logger.info("writeBackScpoOrderPayPlanAmt-maybe-lock-billid: " + arApBillIds);
            ECServiceHelper.beginAndRegisterWithBusInfo("pay_wbplanamount", null, "scmc", "sctm", "WbPayPlanPayAmount4SctmService", param, "", arApBillIds);
        }
    }


    /**
     * Paid amount write-back for sctm_scpo orders when the relation is not APSELF, registered for
     * WbPayAmount4SctmService.
     */
    public static void writeBackScpoOrderOtherAmt(List<Map<String, Object>> rowList, boolean settle) {

        if (EmptyUtils.isEmpty(rowList)) {
            return;
        }
        logger.info("writeBackScpoOrderOtherAmt.isSettleWbOrderAndConOpened() is :  " + ECServiceSwitch.isOpened());
        // 回写应付金额一致性开启状态
        if (ECServiceSwitch.isOpened()) {
            // 循环ID
            long uniqueKey = DB.genGlobalLongId();
            for (Map<String, Object> param : rowList) {
                param.put("uniquekey", uniqueKey);
            }
            CommonParam param = new CommonParam();
            param.put("list", rowList);
            // As in the purchase order variant, the first row's settleRelation stands for all
            // rows.
            param.put("settleRelation", rowList.get(0).get("settleRelation"));// 结算关系
            List<Object> arApBillIds = rowList.stream().filter(row -> row.get("ArApBillId") != null).map(row -> row.get("ArApBillId")).distinct().collect(Collectors.toList());
            logger.info("writeBackScpoOrderOtherAmt-maybe-lock-billid: " + arApBillIds);
            ECServiceHelper.beginAndRegisterWithBusInfo("ap_settle", "ap_settle_wbscpoorder", "scmc", "sctm", "WbPayAmount4SctmService", param, "", arApBillIds);
        }
    }

    /**
     * Writes payable amounts to purchase contracts. Both branches run PurConmService's
     * wbPurContAp: the registered path names it through the "method" entry, and the direct path
     * calls it by name. Unlike writeBackPmOrderBillEntry, the direct call's return value is not
     * checked, so only an exception counts as failure.
     */
    public static void writeBackContractBillEntry(List<Map<String, Object>> rowList, boolean settle) {
        if (EmptyUtils.isEmpty(rowList)) {
            return;
        }
        logger.info("writeBackContractBillEntry.isSettleWbOrderAndConOpened() is :  " + ECServiceHelper.isSettleWbOrderAndConOpened());
        if (ECServiceHelper.isSettleWbOrderAndConOpened()) {
            long uniqueKey = DB.genGlobalLongId();
            for (Map<String, Object> param : rowList) {
                param.put("uniquekey", uniqueKey);
            }
            CommonParam param = new CommonParam();
            param.put("list", rowList);
            // The contract write-backs here register the same PurConmService and differ by this
            // "method" value: wbPurContAp here, wbPurContAmount in writeBackContractOtherAmt.
            param.put("method", "wbPurContAp");
            List<Object> arApBillIds = rowList.stream().filter(row -> row.get("ArApBillId") != null).map(row -> row.get("ArApBillId")).distinct().collect(Collectors.toList());
            logger.info("writeBackContractBillEntry-maybe-lock-billid: " + arApBillIds);
            // Payable-side contract rows register under "ap_settle_wbconm" for the scmc/conm
            // service.
            ECServiceHelper.beginAndRegisterWithBusInfo("ap_settle", "ap_settle_wbconm", "scmc", "conm", "PurConmService", param, "", arApBillIds);
        } else {
            try (TXHandle tx = TX.requiresNew("writeBackContractBillEntry")) {
                try {
                    DispatchServiceHelper.invokeBizService("scmc", "conm", "PurConmService", "wbPurContAp", new Object[]{rowList});
                } catch (Exception e) {
                    // The message is logged before the rollback mark, so it is recorded even
                    // though the exception is rethrown.
                    logger.info("writeBackContractBillEntry use ordinary interface , " + e.getMessage());
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * Writes accumulated paid amounts to purchase contracts; it acts only when ECServiceSwitch is
     * on.
     */
    public static void writeBackContractOtherAmt(List<Map<String, Object>> rowList, boolean settle) {
        if (EmptyUtils.isEmpty(rowList)) {
            return;
        }
        logger.info("writeBackContractOtherAmt.isSettleWbOrderAndConOpened() is :  " + ECServiceSwitch.isOpened());
        // 采购合同回写应付累计付款金额
        if (ECServiceSwitch.isOpened()) {
            long uniqueKey = DB.genGlobalLongId();
            for (Map<String, Object> param : rowList) {
                param.put("uniquekey", uniqueKey);
            }
            CommonParam param = new CommonParam();
            param.put("list", rowList);
            param.put("method", "wbPurContAmount");
            param.put("settleRelation", rowList.get(0).get("settleRelation"));
            List<Object> arApBillIds = rowList.stream().filter(row -> row.get("ArApBillId") != null).map(row -> row.get("ArApBillId")).distinct().collect(Collectors.toList());
            logger.info("writeBackContractOtherAmt-maybe-lock-billid: " + arApBillIds);
            // Only the first row's scene decides the route: "pre_pay_writeback" registers under
            // "pay_wbconamount", and anything else registers under the ap_settle keys. The
            // purchase dispatcher can put pre-payment and settlement rows into one contract list,
            // and the first row then sets the route for all of them.
            if ("pre_pay_writeback".equals(rowList.get(0).get("scene"))) {
                ECServiceHelper.beginAndRegisterWithBusInfo("pay_wbconamount", null, "scmc", "conm", "PurConmService", param, "", arApBillIds);
            } else {
                ECServiceHelper.beginAndRegisterWithBusInfo("ap_settle", "ap_settle_wbconm", "scmc", "conm", "PurConmService", param, "", arApBillIds);
            }
        }
    }

    /**
     * 销售订单回写应收已结算
     */
    public static void writeBackSalOrderRecAmt(List<Map<String, Object>> rowList, boolean settle) {
        // A null or empty list returns before any grouping.
        if (EmptyUtils.isEmpty(rowList)) {
            return;
        }
        logger.info("writeBackSalOrderRecAmt.isSettleWbOrderAndConOpened() is :  " + ECServiceHelper.isSettleWbOrderAndConOpened());
        // 按批次分组处理
        Map<Integer, List<Map<String, Object>>> groupListMap = Settle4ScmcHelper.groupListBySeq(rowList);

        // Each group of at most BATCH_SIZE rows is written separately. With the switch on, each
        // group gets its own uniquekey and registration; with it off, each gets its own
        // requiresNew transaction. So 2500 rows lead to three registrations or three transactions.
        // The switch is read again for every group.
        for (Map.Entry<Integer, List<Map<String, Object>>> entry : groupListMap.entrySet()) {
            Integer seq = entry.getKey();
            List<Map<String, Object>> list = entry.getValue();
            logger.info("writeBackSalOrderRecAmt - groupListMap.size is : " + groupListMap.size() + " current Seq is" + seq);
            if (ECServiceHelper.isSettleWbOrderAndConOpened()) {
                writeBackSalOrderRecAmtEC(list);
                continue;
            }
            writeBackSalOrderRecAmtTX(list);
        }
    }

    /**
     * Stamps a uniquekey for this group only and registers it with method "wbSOAmount" under
     * "ar_settle" and "ar_settle_wborder" for SalWbService.
     */
    private static void writeBackSalOrderRecAmtEC(List<Map<String, Object>> list) {
        long uniqueKey = DB.genGlobalLongId();
        for (Map<String, Object> param : list) {
            param.put("uniquekey", uniqueKey);
        }
        CommonParam param = new CommonParam();
        param.put("list", list);
        param.put("method", "wbSOAmount");
        List<Object> arApBillIds = list.stream().filter(row -> row.get("ArApBillId") != null).map(row -> row.get("ArApBillId")).distinct().collect(Collectors.toList());
        logger.info("writeBackSalOrderRecAmt-maybe-lock-billid: " + arApBillIds);
        ECServiceHelper.beginAndRegisterWithBusInfo("ar_settle", "ar_settle_wborder", "scmc", "sm", "SalWbService", param, "", arApBillIds);
    }

    /**
     * Calls SalWbService.wbSOAmount for one group in its own transaction. A failure marks that
     * transaction for rollback and propagates out of the loop in writeBackSalOrderRecAmt, so later
     * groups are not sent.
     */
    private static void writeBackSalOrderRecAmtTX(List<Map<String, Object>> list) {
        try (TXHandle tx = TX.requiresNew("writeBackSalOrderRecAmt")) {
            try {
                DispatchServiceHelper.invokeBizService("scmc", "sm", "SalWbService", "wbSOAmount", new Object[]{list});
            } catch (Exception e) {
                logger.info("writeBackSalOrderRecAmt use ordinary interface , " + e.getMessage());
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Writes receivable amounts to sales contracts through SalConmService's wbSalContAmount. The
     * rows are registered when isSettleWbOrderAndConOpened() is true and otherwise called directly
     * in a new transaction; unlike sales orders, the whole list goes as one unit with no grouping.
     */
    public static void writeBackSalConRecAmt(List<Map<String, Object>> rowList, boolean settle) {
        if (EmptyUtils.isEmpty(rowList)) {
            return;
        }

        logger.info("writeBackSalConRecAmt.isSettleWbOrderAndConOpened() is :  " + ECServiceHelper.isSettleWbOrderAndConOpened());
        if (ECServiceHelper.isSettleWbOrderAndConOpened()) {
            long uniqueKey = DB.genGlobalLongId();
            for (Map<String, Object> param : rowList) {
                param.put("uniquekey", uniqueKey);
            }
            CommonParam param = new CommonParam();
            param.put("list", rowList);
            param.put("method", "wbSalContAmount");
            List<Object> arApBillIds = rowList.stream().filter(row -> row.get("ArApBillId") != null).map(row -> row.get("ArApBillId")).distinct().collect(Collectors.toList());
            logger.info("writeBackSalConRecAmt-maybe-lock-billid: " + arApBillIds);
            ECServiceHelper.beginAndRegisterWithBusInfo("ar_settle", "ar_settle_wbconm", "scmc", "conm", "SalConmService", param, "", arApBillIds);
        } else {
            try (TXHandle tx = TX.requiresNew("writeBackSalConRecAmt")) {
                try {
                    DispatchServiceHelper.invokeBizService("scmc", "conm", "SalConmService", "wbSalContAmount", new Object[]{rowList});
                } catch (Exception e) {
                    logger.info("writeBackSalConRecAmt use ordinary interface , " + e.getMessage());
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * Dispatches receivable-side settlement rows inside TX.required, so it joins a running
     * transaction or starts one. On the direct-call path, the methods it calls open requiresNew
     * transactions of their own. Any exception is logged, marks this transaction for rollback and
     * is rethrown.
     */
    public static void writeBackSalOrderOrContract(List<Map<String, Object>> paramList, boolean settle) {
        logger.info("writeBackSalOrderOrContract in ");
        if (EmptyUtils.isEmpty(paramList)) {
            return;
        }

        try (TXHandle tx = TX.required("writeBackSalOrderOrContract")) {
            try {
                // 销售订单
                List<Map<String, Object>> salOrderSettleParamList = new ArrayList<Map<String, Object>>(64);
                // 销售合同
                List<Map<String, Object>> salConmSettleParamList = new ArrayList<Map<String, Object>>(64);
                String settleRelation = "";

                // Rows without arMainBillEntity are skipped, so they are neither grouped nor used
                // for the settle relation.
                for (Map<String, Object> param : paramList) {
                    Object coreBillType = param.get("arMainBillEntity");
                    if (ObjectUtils.isEmpty(coreBillType)) {
                        // 无核心单据类型，不予处理
                        continue;
                    }

                    // 数据分组
                    if ("sm_salorder".equals(coreBillType)) {
                        // A sales order row goes into both lists, so the same map is written back
                        // to the order and then to the contract; a conm_salcontract row goes only
                        // to the contract list.
                        salOrderSettleParamList.add(param);
                        salConmSettleParamList.add(param);
                    }
                    if ("conm_salcontract".equals(coreBillType)) {
                        salConmSettleParamList.add(param);
                    }
                    // Each grouped row overwrites the relation, so the last such row decides it
                    // for both lists; a missing value becomes the string "null".
                    settleRelation = String.valueOf(param.get("settleRelation")); // 结算关系
                }

                // 销售订单回写
                if (!salOrderSettleParamList.isEmpty()) {
                    // ARSELF routes sales order rows to disposeArToSalOrder (wbSOAr); any other
                    // relation routes them through the grouped writeBackSalOrderRecAmt
                    // (wbSOAmount).
                    if (SettleRelationEnum.ARSELF.getValue().equals(settleRelation)) {
                        // 销售订单从应收来已结算
                        disposeArToSalOrder(salOrderSettleParamList, settle);
                    } else {
                        // 销售订单回写应收已结算
                        Settle4ScmcHelper.writeBackSalOrderRecAmt(salOrderSettleParamList, settle);
                    }
                }

                // 合同回写
                if (!salConmSettleParamList.isEmpty()) {
                    // Contract rows use the same relation: ARSELF goes to disposeSaleCont
                    // (wbSalContAr), and anything else goes to writeBackSalConRecAmt
                    // (wbSalContAmount). This runs after the order write-back, so sales order maps
                    // end up carrying the uniquekey stamped by this contract call.
                    if (SettleRelationEnum.ARSELF.getValue().equals(settleRelation)) {
                        disposeSaleCont(salConmSettleParamList, settle);
                    } else {
                        // 合同回写应收已结算
                        Settle4ScmcHelper.writeBackSalConRecAmt(salConmSettleParamList, settle);
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage());
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Dispatches payable-side settlement and pre-payment rows to purchase orders, purchase
     * contracts and sctm_scpo orders within one TX.required transaction, which is marked for
     * rollback and rethrown on any exception.
     */
    public static void writeBackPurOrderOrContract(List<Map<String, Object>> paramList, boolean settle) {
        logger.info("writeBackPurOrderOrContract - in ");
        if (EmptyUtils.isEmpty(paramList)) {
            return;
        }

        try (TXHandle tx = TX.required("writeBackPurOrderOrContract")) {
            try {
                // 采购订单结算
                List<Map<String, Object>> purOrderSettleParamList = new ArrayList<Map<String, Object>>(64);
                // 提前付款
                List<Map<String, Object>> purOrderPrePayParamList = new ArrayList<Map<String, Object>>(64);
                // 合同结算
                List<Map<String, Object>> purConmSettleParamList = new ArrayList<Map<String, Object>>(64);
                // sctm_scpo订单结算
                List<Map<String, Object>> scpoOrderSettleParamList = new ArrayList<Map<String, Object>>(64);
                // sctm_scpo订单提前付款
                List<Map<String, Object>> scpoOrderPrePayParamList = new ArrayList<Map<String, Object>>(64);
                String settleRelation = ""; // 结算关系

                // 数据分组
                for (Map<String, Object> param : paramList) {
                    // 依次从各个可能的键中取核心单据类型
                    Object coreBillType = EmptyUtils.isNotEmpty(param.get("mainBillEntity")) ? param.get("mainBillEntity") : param.get("mainbillentity");
                    // The core entity comes from the first non-empty value of mainBillEntity,
                    // mainbillentity, apMainBillEntity, apbill_mainbillentity and
                    // paybill_mainbillentity; a row where all are empty matches no entity type
                    // below.
                    coreBillType = EmptyUtils.isNotEmpty(coreBillType) ? coreBillType : param.get("apMainBillEntity");
                    coreBillType = EmptyUtils.isNotEmpty(coreBillType) ? coreBillType : param.get("apbill_mainbillentity");
                    coreBillType = EmptyUtils.isNotEmpty(coreBillType) ? coreBillType : param.get("paybill_mainbillentity");

                    // 提前付款参数
                    if ("pre_pay_writeback".equals(param.get("scene"))) {
                        // Pre-payment purchase order rows go to the pay plan list and also to the
                        // contract list. Contract rows go only to the contract list, and sctm_scpo
                        // rows go only to their own pay plan list, so sctm_scpo pre-payments reach
                        // no contract.
                        if ("pm_purorderbill".equals(coreBillType)) {
                            purOrderPrePayParamList.add(param);
                            purConmSettleParamList.add(param);
                        }
                        if ("conm_purcontract".equals(coreBillType)) {
                            purConmSettleParamList.add(param);
                        }
                        if ("sctm_scpo".equals(coreBillType)) {
                            scpoOrderPrePayParamList.add(param);
                        }
                    } else {
                        // Settlement rows are grouped the same way, and sctm_scpo rows again stay
                        // out of the contract list.
                        if ("pm_purorderbill".equals(coreBillType)) {
                            purOrderSettleParamList.add(param);
                            purConmSettleParamList.add(param);
                        }
                        if ("conm_purcontract".equals(coreBillType)) {
                            purConmSettleParamList.add(param);
                        }
                        if ("sctm_scpo".equals(coreBillType)) {
                            scpoOrderSettleParamList.add(param);
                        }
                        // Only settlement rows set the relation, and the last one wins. A
                        // settlement row whose entity matched none of the types still sets it,
                        // because this line sits outside the type checks.
                        settleRelation = String.valueOf(param.get("settleRelation")); // 结算关系
                    }
                }

                // 采购订单提前付款
                if (!purOrderPrePayParamList.isEmpty()) {
                    // Pre-payment write-backs run before the settlement ones, and both pay plan
                    // methods act only when ECServiceSwitch is on.
                    Settle4ScmcHelper.writeBackPmOrderPayPlanAmt(purOrderPrePayParamList);
                }

                // sctm_scpo订单提前付款
                if (!scpoOrderPrePayParamList.isEmpty()) {
                    Settle4ScmcHelper.writeBackScpoOrderPayPlanAmt(scpoOrderPrePayParamList);
                }

                // 采购订单回写
                if (!purOrderSettleParamList.isEmpty()) {
                    // APSELF sends purchase order rows to writeBackPmOrderBillEntry, which has a
                    // direct-call fallback; any other relation sends them to
                    // writeBackPmOrderOtherAmt.
                    if (SettleRelationEnum.APSELF.getValue().equals(settleRelation)) {
                        Settle4ScmcHelper.writeBackPmOrderBillEntry(purOrderSettleParamList, settle);
                    } else {
                        Settle4ScmcHelper.writeBackPmOrderOtherAmt(purOrderSettleParamList, settle);
                    }
                }

                // sctm_scpo订单回写
                if (!scpoOrderSettleParamList.isEmpty()) {
                    // sctm_scpo rows use the same relation test with the scpo variants, which have
                    // no direct-call path.
                    if (SettleRelationEnum.APSELF.getValue().equals(settleRelation)) {
                        Settle4ScmcHelper.writeBackScpoOrderBillEntry(scpoOrderSettleParamList, settle);
                    } else {
                        Settle4ScmcHelper.writeBackScpoOrderOtherAmt(scpoOrderSettleParamList, settle);
                    }
                }

                // 合同回写
                if (!purConmSettleParamList.isEmpty()) {
                    // If the contract list holds only pre-payment rows, the relation is still "".
                    // Unless APSELF's value equals "", such rows go to writeBackContractOtherAmt,
                    // whose scene check sends them under "pay_wbconamount".
                    if (SettleRelationEnum.APSELF.getValue().equals(settleRelation)) {
                        Settle4ScmcHelper.writeBackContractBillEntry(purConmSettleParamList, settle);
                    } else {
                        Settle4ScmcHelper.writeBackContractOtherAmt(purConmSettleParamList, settle);
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage());
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 销售订单从应收来已结算
     */
    public static void disposeArToSalOrder(List<Map<String, Object>> params, boolean settle) {
        // params must not be null, since size() is called on it; an empty list does nothing. On
        // the direct path the transaction is named "settleinvokeScmc", as in the other two dispose
        // methods.
        if (params.size() > 0) {
            if (ECServiceHelper.isSettleWbOrderAndConOpened()) {
                long uniqueKey = DB.genGlobalLongId();
                for (Map<String, Object> dispose : params) {
                    dispose.put("uniquekey", uniqueKey);
                }
                logger.info("disposeArToSalOrder-consistency-true");
                CommonParam param = new CommonParam();
                param.put("list", params);
                // wbSOAr is registered under the same "ar_settle_wborder" key that
                // writeBackSalOrderRecAmtEC uses for wbSOAmount; only this "method" value tells
                // them apart.
                param.put("method", "wbSOAr");
                List<Object> arApBillIds = params.stream().filter(row -> row.get("ArApBillId") != null).map(row -> row.get("ArApBillId")).distinct().collect(Collectors.toList());
                logger.info("disposeArToSalOrder-maybe-lock-billid: " + arApBillIds);
                ECServiceHelper.beginAndRegisterWithBusInfo("ar_settle", "ar_settle_wborder", "scmc", "sm", "SalWbService", param, "", arApBillIds);
            } else {
                try (TXHandle tx = TX.requiresNew("settleinvokeScmc")) {
                    try {
                        // 销售订单从应收来已结算
                        DispatchServiceHelper.invokeBizService("scmc", "sm", "SalWbService", "wbSOAr", new Object[]{params});
                    } catch (Exception e) {
                        // Only this requiresNew transaction is rolled back here, but the rethrow
                        // also makes writeBackSalOrderOrContract mark its own transaction for
                        // rollback.
                        tx.markRollback();
                        throw e;
                    }
                }
            }
        }
    }

    public static void disposeArRevcfmToSalOrder(List<Map<String, Object>> params) {
        // Same shape as disposeArToSalOrder but runs SalWbService's wbSORevCfm; it takes no settle
        // flag and is not reached from the dispatchers in this class.
        if (params.size() > 0) {
            if (ECServiceHelper.isSettleWbOrderAndConOpened()) {
                long uniqueKey = DB.genGlobalLongId();
                for (Map<String, Object> dispose : params) {
                    dispose.put("uniquekey", uniqueKey);
                }
                logger.info("disposeArRevcfmToSalOrder-consistency-true");
                CommonParam param = new CommonParam();
                param.put("list", params);
                param.put("method", "wbSORevCfm");
                List<Object> arApBillIds = params.stream().filter(row -> row.get("ArApBillId") != null).map(row -> row.get("ArApBillId")).distinct().collect(Collectors.toList());
                logger.info("disposeArRevcfmToSalOrder-maybe-lock-billid: " + arApBillIds);
                ECServiceHelper.beginAndRegisterWithBusInfo("ar_settle", "ar_settle_wborder", "scmc", "sm", "SalWbService", param, "", arApBillIds);
            } else {
                try (TXHandle tx = TX.requiresNew("settleinvokeScmc")) {
                    try {
                        DispatchServiceHelper.invokeBizService("scmc", "sm", "SalWbService", "wbSORevCfm", new Object[]{params});
                    } catch (Exception e) {
                        tx.markRollback();
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * 销售合同回写
     */
    public static void disposeSaleCont(List<Map<String, Object>> params, boolean settle) {
        // Sales contract counterpart of disposeArToSalOrder, used for the ARSELF relation and
        // running SalConmService's wbSalContAr under "ar_settle_wbconm".
        if (params.size() > 0) {
            if (ECServiceHelper.isSettleWbOrderAndConOpened()) {
                long uniqueKey = DB.genGlobalLongId();
                for (Map<String, Object> dispose : params) {
                    dispose.put("uniquekey", uniqueKey);
                }
                logger.info("disposeSaleCont-consistency-true");
                CommonParam param = new CommonParam();
                param.put("list", params);
                param.put("method", "wbSalContAr");
                List<Object> arApBillIds = params.stream().filter(row -> row.get("ArApBillId") != null).map(row -> row.get("ArApBillId")).distinct().collect(Collectors.toList());
                logger.info("disposeSaleCont-maybe-lock-billid: " + arApBillIds);
                ECServiceHelper.beginAndRegisterWithBusInfo("ar_settle", "ar_settle_wbconm", "scmc", "conm", "SalConmService", param, "", arApBillIds);
            } else {
                try (TXHandle tx = TX.requiresNew("settleinvokeScmc")) {
                    try {
                        DispatchServiceHelper.invokeBizService("scmc", "conm", "SalConmService", "wbSalContAr", new Object[]{params});
                    } catch (Exception e) {
                        tx.markRollback();
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Splits rows into groups of at most BATCH_SIZE, keyed 1, 2, 3 in input order. 2500 rows give
     * {1: 1000, 2: 1000, 3: 500}. Exactly 2000 rows give only keys 1 and 2, because the leftover
     * buffer is then empty. An empty list gives an empty map, and a null list throws.
     */
    public static Map<Integer, List<Map<String, Object>>> groupListBySeq(List<Map<String, Object>> rowList) {
        Integer seq = 1;
        // 按BATCH_SIZE分批，每批最多1000条
        Map<Integer, List<Map<String, Object>>> groupMap = new HashMap<Integer, List<Map<String, Object>>>(8);
        List<Map<String, Object>> groupList = new ArrayList<Map<String, Object>>(BATCH_SIZE);

        for (Map<String, Object> map : rowList) {
            groupList.add(map);
            if (groupList.size() == BATCH_SIZE) {
                List<Map<String, Object>> newList = new ArrayList<Map<String, Object>>(BATCH_SIZE);
                // Without this copy, the clear() below would also empty every group already
                // stored.
                newList.addAll(groupList); // 直接放groupList的内存地址会导致map内存地址都为同一个
                groupMap.put(seq, newList);
                groupList.clear();
                seq = seq + 1;
            }
        }
        // Rows left after the last full group form the final group, sized exactly to them.
        if (!groupList.isEmpty()) {
            List<Map<String, Object>> newList = new ArrayList<Map<String, Object>>(groupList.size());
            newList.addAll(groupList); // 直接放groupList的内存地址会导致map内存地址都为同一个
            groupMap.put(seq, newList);
        }

        return groupMap;
    }

    /**
     * Hands settlement records to an ICallOrderConInvoker chosen by settle relation. The relation
     * comes from the scheme, with the first record's getSettleRela() as fallback. When the factory
     * returns null, nothing happens and the scheme is left unchanged. Otherwise a CallSCMCParam
     * carrying the scheme and the first record's isMainVo() is passed to initParam, and then
     * invoke runs with the records and the after- and before-write-back bills.
     */
    public static void newWriteBackPurAndCon(List<SettleRecordVO> voList, DynamicObject[] wbAfterBills, SettleSchemeVO scheme, DynamicObject[] wbBeforeBills) {

        // voList.get(0) is evaluated here only when the scheme has no relation, but setMain below
        // reads it whenever an invoker is found, so voList must not be empty in that case.
        String settleRelation = ObjectUtils.isEmpty(scheme.getSettleRelation()) ? voList.get(0).getSettleRela() : scheme.getSettleRelation();
        ICallOrderConInvoker callOrderConService = CallOrderConServiceFactory.getCallOrderConService(settleRelation);
        if (callOrderConService != null) {
            if(ObjectUtils.isEmpty(scheme.getSettleRelation())){
                // Filling in the relation changes the caller's scheme object, so later users of
                // that scheme see the resolved value.
                scheme.setSettleRelation(settleRelation);
            }
            CallSCMCParam scmcParam = new CallSCMCParam();
            scmcParam.setScheme(scheme);
            // 是否主单取自结算记录
            scmcParam.setMain(voList.get(0).isMainVo());
            callOrderConService.initParam(scmcParam);
            callOrderConService.invoke(voList, wbAfterBills, wbBeforeBills);
        }
    }
}
