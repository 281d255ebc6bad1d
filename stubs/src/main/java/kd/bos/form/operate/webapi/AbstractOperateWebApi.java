/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.operate.webapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.bill.BillDataMapper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The web API of an entity operation: initialize with the entity and the request ("datas": the bills as
 * maps), execute builds the bills and runs the operation on them. The result's data has one map per
 * bill, in request order: "dindex" (its index), "success" (whether it went through), "id", "number",
 * "errors" (messages) and, for a bill that failed, "message" (its messages, or the operation's, one a line).
 */
public abstract class AbstractOperateWebApi {

    private final String operateKey;
    private String entityKey;
    private Map<String, Object> dataMap = new HashMap<>();

    protected AbstractOperateWebApi(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void initialize(String entityKey, Map<String, Object> dataMap) {
        this.entityKey = entityKey;
        this.dataMap = dataMap == null ? new HashMap<>() : dataMap;
    }

    @SuppressWarnings("unchecked")
    public ApiResult execute() {
        List<Map<String, Object>> datas = (List<Map<String, Object>>) dataMap.get("datas");
        List<DynamicObject> bills = new ArrayList<>();
        if (datas != null) {
            for (Map<String, Object> d : datas) {
                bills.add(BillDataMapper.build(entityKey, d));
            }
        }
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, entityKey,
                bills.toArray(new DynamicObject[0]), OperateOption.create());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < bills.size(); i++) {
            DynamicObject bill = bills.get(i);
            Object pk = bill.getPkValue();
            HashMap<String, Object> row = new HashMap<>();
            row.put("dindex", i);
            List<String> errors = new ArrayList<>();
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                int index = info instanceof OperateInfo ? ((OperateInfo) info).getDataEntityIndex() : -1;
                if (index >= 0 ? index == i
                        : info.getPkValue() == null || String.valueOf(info.getPkValue()).equals(String.valueOf(pk))) {
                    errors.add(info.getMessage());
                }
            }
            boolean ok = errors.isEmpty() && result.getSuccessPkIds().stream()
                    .anyMatch(s -> String.valueOf(s).equals(String.valueOf(pk)));
            row.put("success", ok);
            row.put("id", pk);
            row.put("number", bill.getDataEntityType().getProperty("billno") == null ? null : bill.getString("billno"));
            row.put("errors", errors);
            if (!ok) {
                row.put("message", errors.isEmpty() ? result.getMessage() : String.join("\n", errors));
            }
            rows.add(row);
        }
        ApiResult api = new ApiResult();
        api.setSuccess(result.isSuccess());
        api.setMessage(result.isSuccess() ? "" : result.getMessage());
        api.setErrorCode(result.isSuccess() ? "" : "500");
        api.setData(rows);
        return api;
    }
}
