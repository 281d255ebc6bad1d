/*
 * Retries the microservice calls recorded in log records that are not marked successful. After the
 * operation transaction, each such record with cloudid, appid, servicename and methodname set is
 * replayed through DispatchServiceHelper. Its arguments are rebuilt from the JSON in param_tag.
 * The record is then updated with the outcome, the current trace id and a retry count raised by
 * one. Arguments for the verify and cost-record descriptions are turned back into DynamicObject
 * arrays, sets and Long values before the call.
 */
package kd.fi.arapcommon.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 重试微服务日志中未成功的调用
 */
public class MserviceLogReInvokeOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(MserviceLogReInvokeOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("issuccess");
        e.getFieldKeys().add("successtime");
        e.getFieldKeys().add("description");
        e.getFieldKeys().add("count");
        e.getFieldKeys().add("exceptioninfo");
        e.getFieldKeys().add("cloudid");
        e.getFieldKeys().add("traceid");
        e.getFieldKeys().add("appid");
        e.getFieldKeys().add("servicename");
        e.getFieldKeys().add("methodname");
        e.getFieldKeys().add("param");
        e.getFieldKeys().add("param_tag");

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject data : dataEntities) {
            // Records already marked successful are skipped, so they are not invoked again.
            if (data.getBoolean("issuccess")) {
                continue;
            }

            reInvokeMservice(data);
        }
    }

    private void reInvokeMservice(DynamicObject data) {

        String cloudId = data.getString("cloudid");
        String appId = data.getString("appid");
        String serviceName = data.getString("servicename");
        String methodName = data.getString("methodname");

        // Records missing any of the four parts are left untouched: they are not invoked, not
        // counted and not saved.
        if (StringUtils.isNotEmpty(cloudId) && StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(serviceName)
                && StringUtils.isNotEmpty(methodName)) {
            // 服务全路径有信息才需要重试
            try (
                    // 建立独立的新事务
                    TXHandle tx = TX.requiresNew("reInvokeMservice")) {
                // The arguments are rebuilt inside the try of the new transaction. A conversion
                // failure is therefore caught and recorded like a failed call.
                List<Object> paramList = getParamList(data);
                // 远程调用微服务
                DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, paramList.toArray());

                // 重试成功
                data.set("issuccess", true);
                data.set("successtime", new Date());
                // Clearing exceptioninfo removes the text left by an earlier failed attempt.
                data.set("exceptioninfo", null);
            } catch (Exception ex) {
                String message = ex.getMessage();
                // Messages longer than 2000 characters are stored as their first 1999 characters.
                if (message != null && message.length() > 2000) {
                    message = message.substring(0, 1999);
                }

                // 重试失败
                data.set("exceptioninfo", message);
            } finally {
                // Runs after success and failure alike, so every attempt is saved with the current
                // trace id and a count raised by one, for example from 2 to 3.
                data.set("traceid", RequestContext.get().getTraceId());
                data.set("count", data.getInt("count") + 1);

                SaveServiceHelper.update(data);
            }
        }
    }

    private List<Object> getParamList(DynamicObject data) {
        String description = data.getString("description");
        String param = data.getString("param_tag");
        // param_tag holds the arguments as a JSON array, and each element becomes one list item in
        // order.
        List<Object> paramList = SerializationUtils.fromJsonStringToList(param, Object.class);

        // Descriptions other than these three pass the parsed list through unchanged.
        if ("apverify-cal".equals(description)) {
            // handle param
            paramList = handleParam4VerifyCal(paramList, "ap_verifyrecord");
        } else if ("arverify-cal".equals(description)) {
            paramList = handleParam4VerifyCal(paramList, "ar_verifyrecord");
        } else if ("costrecord-cal".equals(description)) {
            // handle param
            paramList = handleParam4Costrecord(paramList);
        }
        return paramList;
    }

    /**
     * 将第三个参数按核销记录单据类型反序列化为DynamicObject数组
     *
     * @param paramList JSON反序列化后的参数
     * @param entity 核销记录单据标识
     * @return 转换后的参数
     */
    private List<Object> handleParam4VerifyCal(List<Object> paramList, String entity) {

        List<Object> newParamList = new LinkedList<>();
        // The first two arguments are kept as parsed. Only the third, serialized record text, is
        // rebuilt.
        newParamList.add(paramList.get(0));
        newParamList.add(paramList.get(1));

        Object param2 = paramList.get(2);
        // A new empty object of the entity supplies the type used to deserialize the text.
        DynamicObject verifyRecord = BusinessDataServiceHelper.newDynamicObject(entity);
        Object[] deserializeArr = DynamicObjectSerializeUtil.deserialize(param2.toString(), verifyRecord.getDynamicObjectType());

        List<DynamicObject> paramDynObjList = new ArrayList<>(deserializeArr.length);
        for (Object deserializeObj : deserializeArr) {
            // Elements that are not DynamicObject are dropped, so the array can be shorter than
            // the deserialized result.
            if (deserializeObj instanceof DynamicObject) {
                paramDynObjList.add((DynamicObject) deserializeObj);
            }
        }

        newParamList.add(paramDynObjList.toArray(new DynamicObject[0]));

        return newParamList;
    }

    /**
     * 将第二个参数转换为HashSet，第三个参数转换为Long
     *
     * @param paramList JSON反序列化后的参数
     * @return 转换后的参数
     */
    private List<Object> handleParam4Costrecord(List<Object> paramList) {
        List<Object> newparamList = new LinkedList<>();
        // Expects four arguments: a string, an array, a number and a string. A shorter list
        // throws, and the retry records it as a failure.
        newparamList.add((String) paramList.get(0));

        newparamList.add(new HashSet((ArrayList)paramList.get(1)));// 强制转换成HashSet

        // Going through String.valueOf accepts a number parsed as Integer or Long, or a numeric
        // string. For example, 123 becomes 123L.
        newparamList.add(Long.valueOf(String.valueOf(paramList.get(2))));
        newparamList.add((String) paramList.get(3));

        return newparamList;
    }
}
