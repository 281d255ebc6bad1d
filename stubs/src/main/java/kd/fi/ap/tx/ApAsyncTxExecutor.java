/*
 * Stand-in for the AP application (see README.md): an execute class that async tx records name
 * (AsyncTxService calls its execute(String params)).
 */
package kd.fi.ap.tx;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.dataentity.OperateOption;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Runs the operation the params name on the bills they name: {"entity", "operation", "ids"}. */
public class ApAsyncTxExecutor {

    public void execute(String params) {
        JSONObject p = JSONObject.parseObject(params);
        OperationResult result = OperationServiceHelper.executeOperate(p.getString("operation"), p.getString("entity"),
                p.getJSONArray("ids").toArray(), OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }
}
