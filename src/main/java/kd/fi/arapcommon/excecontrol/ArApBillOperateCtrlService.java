/*
 * Decides whether an operation key is acceptable for an entity's standard operation type and
 * returns a map holding isSuccess and errMsg. A key equal to the standard operation number passes,
 * as do an unknown standard operation and a few assign-related keys on ap_finapbill and
 * ap_payapply. Any other key fails with a prompt asking whether to continue a non-standard
 * operation.
 */
package kd.fi.arapcommon.excecontrol;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.vo.ArApStandardOperateParam;

/**
 * <h1>对于非标准产品操作重新规范提示控制
 */
public class ArApBillOperateCtrlService implements IExecCtrlService<Object> {

    @Override
    public <T> T execute(Object... params) {
        // Anything other than exactly one argument returns null, so the caller receives no result
        // map.
        if (params == null || params.length != 1) {
            return null;
        }
        Map<String, Object> msgMap = new HashMap<>(2);
        Map<String, String> map = (Map<String, String>) params[0];
        String entityNumber = map.get("entityNumber");
        String opType = map.get("opType");
        String operatekey = map.get("operatekey");

        ArApStandardOperateParam opParam = new ArApStandardOperateParam(entityNumber, opType);
        String standardOpNumber = opParam.getStandardOpNumber();
        if ("unkonw".equals(standardOpNumber) || standardOpNumber.equals(operatekey)) {
            msgMap.put("isSuccess", true);
            msgMap.put("errMsg", null);
        } else {
            // For example, ap_finapbill with opType save and key assignsave passes here even when
            // assignsave is not the standard operation number.
            if ("ap_finapbill".equals(entityNumber) && "save".equals(opType) && "assignsave".equals(operatekey)) {
                msgMap.put("isSuccess", true);
                msgMap.put("errMsg", null);
            } else if ("ap_payapply".equals(entityNumber) && "save".equals(opType) && ("antiassign".equals(operatekey) || "assign".equals(operatekey) || "assignsave".equals(operatekey))) {
                msgMap.put("isSuccess", true);
                msgMap.put("errMsg", null);
            } else {
                String standardOpName = opParam.getStandardOpName();
                msgMap.put("isSuccess", false);
                msgMap.put("errMsg", ResManager.loadKDString("当前执行的操作为非标准产品的%s类操作，继续执行可能造成数据错误，是否继续？", "ArApBillOperateCtrlService_0",
                        "fi-arapcommon", standardOpName));
            }
        }
        return (T) msgMap;
    }
}
