/*
 * Runs one health-check item for a check record and writes the outcome onto that record's fields.
 * The record's checkitem.plugin path is turned into a DataCheckService through DataCheckFactory,
 * given the filter, and asked for its CheckResult. setBillInfo then sets execution status, check
 * status and detail. Fields are only set on the passed object; nothing is saved here. The static
 * thread pool is shared with DataCheckTask through getDefaultThreadPool.
 */
package kd.fi.arapcommon.check.base;

import java.time.Instant;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.arapcommon.enums.CheckStatusEnum;
import kd.fi.arapcommon.enums.ExecutionStatusEnum;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.InstantUtils;

/**
 * @Description 数据检查服务
 */
public class DataCheckHandler {

    private static final ThreadPool threadPool = ThreadPools.newCachedThreadPool("fi-data-check", 10, 10,"fi");

    public static ThreadPool getDefaultThreadPool(){
        return threadPool;
    }

    /**
     * Returns at once and the check runs later on the shared pool, so the caller cannot rely on
     * the fields being set when this returns.
     */
    public static void execute(DynamicObject bill, QFilter filter) {
        threadPool.execute(() -> executeDataCheck(bill, filter));
    }

    public static void executeDataCheck(DynamicObject entity, QFilter filter) {
        CheckResult result = null;
        String message = "";
        // Any exception becomes the detail text via toString(), and the record is marked failed
        // instead of the error propagating.
        try {
            result = getHealthCheckResult(entity, filter);
        } catch (Exception e) {
            message = e.toString();
        }

        setBillInfo(entity, result, message);
    }

    private static void setBillInfo(DynamicObject entity, CheckResult result, String message) {
        // A null result means no plugin was resolved for the class path, so the detail reads no
        // plugin found unless an exception message is present.
        if (result == null || EmptyUtils.isNotEmpty(message)) {
            entity.set("executestatus", ExecutionStatusEnum.FAIL.getValue());
            entity.set("checkstatus", CheckStatusEnum.ABNORMAL.getValue());
            entity.set("detail", EmptyUtils.isNotEmpty(message)?message:"no plugin found");
            return;
        }

        entity.set("executestatus", ExecutionStatusEnum.SUCCESS.getValue());
        entity.set("checkstatus", CheckStatusEnum.NORMAL.getValue());

        if (EmptyUtils.isEmpty(result.getBills()))
            return;

        int errorCount = result.getBills().size();

        if (errorCount > 0) {
            entity.set("checkstatus", CheckStatusEnum.ABNORMAL.getValue());
            // 截止日期可能为空
            Instant deadLine = EmptyUtils.isEmpty(entity.getDate("enddate")) ? Instant.now() : entity.getDate("enddate").toInstant();
            String detailMessage = String.format(ResManager.loadKDString("截止“%1$s”，存在%2$s张%3$s。",
                "DataCheckHandler_0", "fi-arapcommon"),
                InstantUtils.getInstantString(deadLine, "yyyy-MM-dd HH:mm:ss"),
                errorCount, entity.getString("checkitem.tips"));
            entity.set("detail", detailMessage);
        }
    }

    private static CheckResult getHealthCheckResult(DynamicObject entity, QFilter filter) {
        String classPath = entity.getString("checkitem.plugin");
        DataCheckService dataCheck = DataCheckFactory.getDataCheckInstance(classPath);

        if (dataCheck == null)
            return null;

        dataCheck.setQFilter(filter);
        return dataCheck.getCheckResult();
    }

}
