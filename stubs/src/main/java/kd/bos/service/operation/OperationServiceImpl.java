/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The operation service as a remote caller sees it: results come back as JSON text.
 */
public class OperationServiceImpl {

    /**
     * Runs the operation on the bills with these primary keys and returns the result as JSON:
     * {"success", "message", "successPkIds", "errors": [messages]}.
     */
    public String invokeOperation(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entityNumber, pkIds, option);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("success", result.isSuccess());
        json.put("message", result.getMessage());
        json.put("successPkIds", result.getSuccessPkIds());
        List<String> errors = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            errors.add(info.getMessage());
        }
        json.put("errors", errors);
        return JSON.toJSONString(json);
    }
}
