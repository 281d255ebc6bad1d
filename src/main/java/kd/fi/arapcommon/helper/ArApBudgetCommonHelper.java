/*
 * Queries the external budget service for a bill's balance, either for the whole bill as raw JSON
 * text or for one detail row as a parsed map. Both public paths work on a clone of the bill, and
 * the row path also strips that clone down to the single chosen detailentry row through
 * genBgDynamicObject. queryBudgetAmount makes the call and turns caught errors into a one-element
 * JSON array flagged success false. queryBudgetAmountMap then reads that array into a map of
 * success and message, or of budgetAmount.
 */
package kd.fi.arapcommon.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 应收应付预算校验公共方法类
 */
public class ArApBudgetCommonHelper {

    private static Log logger = LogFactory.getLog(ArApBudgetCommonHelper.class);

    public static final String budgetAmountField = "budgetbalance";

    /**
     * 调用预算接口查询余额
     * @param billObj 单据对象
     * @return 预算余额数据（JSON数组字符串）
     */
    private static String queryBudgetAmount(DynamicObject billObj) {
        //调用预算获取余额接口
        logger.info("开始调用预算获取余额接口, 单据实体id:" + billObj.getLong("id"));
        String budgetData = null;
        try {
            // Calls queryBalance of BgControlService in the epm/eb application, and the reply is
            // cast to a String holding JSON.
            budgetData = (String) DispatchServiceHelper.invokeBizService("epm", "eb",
                    "BgControlService", "queryBalance", new Object[]{billObj});
        } catch (UndeclaredThrowableException e) {
            // This catch takes UndeclaredThrowableException before the general one. Only an
            // InvocationTargetException cause yields an error message; any other cause leaves the
            // result null.
            if (e.getUndeclaredThrowable() instanceof InvocationTargetException) {
                budgetData = getErrorMessage(
                        ((InvocationTargetException) e.getUndeclaredThrowable()).getTargetException().getMessage());
                logger.info("调用预算获取余额接口queryBudgetAmount 失败:" + e.getUndeclaredThrowable());
            }
        } catch (Exception e) {
            // Other failures use the exception's own message, so the caller receives error JSON
            // instead of an exception.
            budgetData = getErrorMessage(e.getMessage());
            logger.info("调用预算获取余额接口queryBudgetAmount 失败:" + e.getMessage());
        }
        logger.info("结束调用预算获取余额接口, 预算余额数据:" + budgetData);
        return budgetData;

    }

    private static String getErrorMessage(String message) {
        // The single element carries the success and message keys that queryBudgetAmountMap looks
        // for.
        JSONArray errorArray = new JSONArray();
        JSONObject errorData = new JSONObject();
        errorData.put("success", Boolean.FALSE);
        errorData
                .put("message", String.format(ResManager.loadKDString("查询预算余额失败: %s", "ArApBudgetCommonHelper_0", "fi-arapcommon", new Object[]{message})));
        errorArray.add(errorData);
        return JSONObject.toJSONString(errorArray);
    }

    /**
     * 获取预算余额
     * @param billObj 单据对象
     * @return 预算余额
     */
    public static String buildBudgetBalance(DynamicObject billObj) {
        // The service receives a clone rather than the caller's bill object.
        DynamicObject newBillObj = (DynamicObject) OrmUtils.clone(billObj, false, true);
        return queryBudgetAmount(newBillObj);
    }

    /**
     * 查询预算余额并解析为Map
     * @param billObj 单据对象
     * @return 预算余额或错误信息
     */
    private static Map queryBudgetAmountMap(DynamicObject billObj) {
        // 调用预算接口查询预算余额
        String budgetData = queryBudgetAmount(billObj);
        // 解析返回的余额
        List<JSONObject> budgetDataArray = JSONObject.parseArray(budgetData, JSONObject.class);
        // This map holds either success and message as strings, or budgetAmount as a BigDecimal.
        Map budgetMap = new HashMap();
        if (budgetDataArray != null && budgetDataArray.size() > 0) {
            for (int i = 0; i < budgetDataArray.size(); i++) {
                JSONObject budgetDataJson = budgetDataArray.get(i);
                // An element without success counts as successful, while the first element with
                // success false returns at once and discards any balance already read.
                if (budgetDataJson.get("success") != null && !(Boolean) budgetDataJson.get("success")) {
                    budgetMap.put("success", "false");
                    budgetMap.put("message", budgetDataJson.getString("message"));
                    return budgetMap; // 直接返回错误信息
                }
                // Each element overwrites budgetAmount, so with several elements the last balance
                // is the one kept.
                BigDecimal budgetAmount = budgetDataJson.getBigDecimal("balance");
                // 现有接口传入的行信息只有一行
                budgetMap.put("budgetAmount", budgetAmount);
            }
        } else {
            // When there are no elements, the localized notice is stored as a key whose value is
            // null, and neither success nor budgetAmount is set.
            budgetMap.put(ResManager.loadKDString("当前没有查到预算信息， 请检查预算编制。", "ArApBudgetCommonHelper_1", "fi-arapcommon", new Object[0]), null);
        }
        return budgetMap;
    }

    /**
     * 获取某行预算余额
     * @param billObj 单据对象
     * @param rowIndex 行号
     * @return 预算余额
     */
    public static Map getBudgetBalanceByIndex(DynamicObject billObj, Integer rowIndex) {
        // rowIndex selects a row of the original bill's detailentry, and the service sees only
        // that row.
        DynamicObject newBillObj = genBgDynamicObject(billObj, rowIndex);
        return queryBudgetAmountMap(newBillObj);
    }

    public static DynamicObject genBgDynamicObject(DynamicObject billObj, Integer rowIndex) {
        DynamicObject newBillObj = (DynamicObject) OrmUtils.clone(billObj, false, true);
        // 只保留浮层选中的一行
        DynamicObjectCollection rows = newBillObj.getDynamicObjectCollection("detailentry");
        // Null is returned when the clone has no detailentry collection.
        if (rows == null) {
            return null;
        }
        if (rows.size() > 0) {
            rows.clear();
        }

        DynamicObjectCollection detailentry = billObj.getDynamicObjectCollection("detailentry");
        // A fresh row of the entry type is filled property by property from the original bill's
        // row at rowIndex, so the clone ends up with exactly one row.
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        //属性信息
        DataEntityPropertyCollection entryProps = rows.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : entryProps) {
            String propertyName = property.getName();
            row.set(propertyName, detailentry.get(rowIndex).get(propertyName));
        }
        rows.add(row);
        return newBillObj;
    }
}
