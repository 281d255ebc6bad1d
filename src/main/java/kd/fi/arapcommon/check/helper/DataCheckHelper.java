/*
 * Drives the data-check result document. convertTaskParam flattens each header's entry rows into
 * one task parameter each. batchExecTask regroups them by header: it marks the header running and
 * saves it, runs each row's configured AbstractDataCheckService through execTask, then saves the
 * summarised status and result. Each row records its timing, trace ID, bill and error counts, and
 * abnormal bills as sub-entries. On failure a row instead records a truncated message and the full
 * stack trace. A stop request from the background task ends the run between rows or between
 * headers.
 */
package kd.fi.arapcommon.check.helper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.check.base.AbnormalBillInfo;
import kd.fi.arapcommon.check.interf.AbstractDataCheckService;
import kd.fi.arapcommon.check.param.DataCheckExecStatusEnum;
import kd.fi.arapcommon.check.param.DataCheckTaskParam;
import kd.fi.arapcommon.enums.CheckStatusEnum;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 数据检查结果（ap_datacheckresult）的执行：每条明细行是一个检查项，由检查项上配置的检查服务执行，
 * 执行情况、检查单据数、异常单据写回明细行，汇总结果写回表头。
 */
public class DataCheckHelper {

    private static final Log LOG = LogFactory.getLog(DataCheckHelper.class);

    /**
     * Headers are reloaded from this entity by resultId in batchExecTask, so each run works on
     * fresh data rather than on the objects passed to convertTaskParam.
     */
    private static final String RESULT_ENTITY = "ap_datacheckresult";

    /**
     * 异常文本字段的长度上限
     */
    private static final int EXCEPTION_LENGTH = 255;

    private DataCheckHelper() {
    }

    /**
     * 检查结果转换为任务参数：每条明细行（检查项）一个参数
     *
     * @param results 数据检查结果
     * @return 任务参数
     */
    public static List<DataCheckTaskParam> convertTaskParam(DynamicObject[] results) {
        List<DataCheckTaskParam> taskParams = new ArrayList<>(16);
        // A null array gives an empty list, never null, so batchExecTask goes straight to its
        // empty case.
        if (results == null) {
            return taskParams;
        }
        for (DynamicObject result : results) {
            DynamicObject bizObj = result.getDynamicObject("bizobj");
            // A header with no business object gives each of its parameters a null entity.
            String entity = bizObj == null ? null : bizObj.getString("number");
            for (DynamicObject entry : result.getDynamicObjectCollection("entry")) {
                DataCheckTaskParam param = new DataCheckTaskParam();
                param.setResultId(result.getLong("id"));
                param.setEntryId(entry.getLong("id"));
                // The dotted keys read the check item's ID and plugin class through the row's
                // reference; org.id reads the header's organisation in the same way.
                param.setCheckItemId(entry.getLong("e_checkitem.id"));
                param.setServiceClass(entry.getString("e_checkitem.plugin"));
                param.setEntity(entity);
                param.setOrgId(result.getLong("org.id"));
                param.setBeginDate(result.getDate("bizbegindate"));
                param.setEndDate(result.getDate("bizenddate"));
                taskParams.add(param);
            }
        }
        return taskParams;
    }

    /**
     * 逐个执行检查项并写回检查结果；任务被终止时不再执行后续检查项
     *
     * @param taskParamList 任务参数
     * @param task          执行的后台任务，用于反馈进度和判断终止
     * @param taskId        任务ID
     */
    public static void batchExecTask(List<DataCheckTaskParam> taskParamList, AbstractTask task, String taskId) {
        // With nothing to run, progress is still reported as 100 so the task shows as finished.
        if (EmptyUtils.isEmpty(taskParamList)) {
            task.feedbackProgress(100);
            return;
        }
        // LinkedHashMap groups parameters by header ID in first-seen order. Each header is then
        // loaded and saved once, even if its parameters are not next to each other.
        Map<Long, List<DataCheckTaskParam>> resultParams = new LinkedHashMap<>(8);
        for (DataCheckTaskParam param : taskParamList) {
            resultParams.computeIfAbsent(param.getResultId(), k -> new ArrayList<>(8)).add(param);
        }
        int total = taskParamList.size();
        int done = 0;
        for (Map.Entry<Long, List<DataCheckTaskParam>> entry : resultParams.entrySet()) {
            // Checked before each header. A header not yet started keeps whatever status it
            // already had.
            if (task.isStop()) {
                break;
            }
            DynamicObject result = BusinessDataServiceHelper.loadSingle(entry.getKey(), RESULT_ENTITY);
            // Parameters of a missing header still count toward done, so the percentage keeps
            // matching total.
            if (result == null) {
                LOG.info("data check result not found: " + entry.getKey() + ", task " + taskId);
                done += entry.getValue().size();
                continue;
            }
            result.set("execstatus", DataCheckExecStatusEnum.RUNNING.getValue());
            result.set("checktime", new Date());
            // Saved before any row runs, so the running status and check time are stored even if a
            // check takes long.
            SaveServiceHelper.save(new DynamicObject[]{result});

            boolean allSuccess = true;
            boolean abnormal = false;
            for (DataCheckTaskParam param : entry.getValue()) {
                // A stop in the middle of a header marks it failed. The save after the loop still
                // stores the rows already done.
                if (task.isStop()) {
                    allSuccess = false;
                    break;
                }
                DynamicObject row = findEntry(result, param.getEntryId());
                // A row no longer on the header is skipped without affecting allSuccess or
                // abnormal, but it still counts as done.
                if (row != null) {
                    ExecOutcome outcome = execTask(param, row);
                    allSuccess &= outcome.success;
                    abnormal |= outcome.abnormal;
                }
                done++;
                // Example: with 7 parameters, after the third one done*100/total is 300/7, which
                // integer division turns into 42.
                task.feedbackProgress(done * 100 / total, ResManager.loadKDString("数据检查正在执行", "DataCheckExecTask_0", "fi-arapcommon"), null);
            }
            // The header succeeds only if every row that ran succeeded. Its result is abnormal if
            // any row found abnormal bills, even when other rows failed.
            result.set("execstatus", allSuccess ? DataCheckExecStatusEnum.SUCCESS.getValue()
                    : DataCheckExecStatusEnum.FAIL.getValue());
            result.set("checkresult", abnormal ? CheckStatusEnum.ABNORMAL.getValue() : CheckStatusEnum.NORMAL.getValue());
            result.set("checkendtime", new Date());
            // The rows changed by execTask are objects inside this header's entry collection, so
            // they are saved together with it.
            SaveServiceHelper.save(new DynamicObject[]{result});
        }
        // Reported as 100 even after a stop, so the task always ends at full progress.
        task.feedbackProgress(100);
    }

    /**
     * 执行一个检查项并写回明细行；异常不外抛，记为执行失败
     */
    private static ExecOutcome execTask(DataCheckTaskParam param, DynamicObject row) {
        ExecOutcome outcome = new ExecOutcome();
        long begin = System.currentTimeMillis();
        // Begin time and running status are set first, so the finishing code can compute the cost
        // and overwrite the status.
        row.set("e_execbegintime", new Date(begin));
        row.set("e_execstatus", DataCheckExecStatusEnum.RUNNING.getValue());
        RequestContext context = RequestContext.get();
        // With no request context, the trace ID is a single space.
        row.set("e_traceid", context == null ? " " : context.getTraceId());
        DynamicObjectCollection subEntries = row.getDynamicObjectCollection("subentry");
        // Old sub-entries are cleared first, so a rerun replaces earlier abnormal bills instead of
        // adding to them. A failed run leaves the row with none.
        subEntries.clear();
        try {
            AbstractDataCheckService service = createService(param.getServiceClass());
            // The same ID list is both checked and counted, so e_billcount matches what the
            // service examined.
            List<Long> billIds = service.listBillIds(param);
            List<AbnormalBillInfo> abnormalBills = service.check(param, billIds);
            for (AbnormalBillInfo abnormalBill : abnormalBills) {
                DynamicObject subEntry = subEntries.addNew();
                subEntry.set("s_billid", abnormalBill.getBillId());
                subEntry.set("s_billno", abnormalBill.getBillNo());
                subEntry.set("s_errormessage", abnormalBill.getErrorMessage());
            }
            // Example: 2500 bills with 3 abnormal give e_billcount 2500, e_errorcount 3 and an
            // abnormal e_checkresult.
            row.set("e_billcount", billIds.size());
            row.set("e_errorcount", abnormalBills.size());
            outcome.abnormal = !abnormalBills.isEmpty();
            row.set("e_checkresult", outcome.abnormal ? CheckStatusEnum.ABNORMAL.getValue() : CheckStatusEnum.NORMAL.getValue());
            row.set("e_execstatus", DataCheckExecStatusEnum.SUCCESS.getValue());
            outcome.success = true;
        } catch (RuntimeException | ReflectiveOperationException | LinkageError e) {
            // Class loading, reflection and runtime failures are all caught here. The failure is
            // recorded on the row instead of ending the remaining checks.
            LOG.error("data check failed: " + param.getServiceClass(), e);
            String message = String.valueOf(e);
            row.set("e_exception", message.length() > EXCEPTION_LENGTH ? message.substring(0, EXCEPTION_LENGTH) : message);
            row.set("e_exception_tag", getStackTrace(e));
            row.set("e_execstatus", DataCheckExecStatusEnum.FAIL.getValue());
            outcome.success = false;
        }
        // End time and cost in milliseconds are written on both success and failure.
        long end = System.currentTimeMillis();
        row.set("e_execendtime", new Date(end));
        row.set("e_cost", end - begin);
        return outcome;
    }

    private static AbstractDataCheckService createService(String serviceClass) throws ReflectiveOperationException {
        // Unlike DataCheckFactory, problems here throw instead of returning null, so execTask
        // records the row as failed with this message.
        if (EmptyUtils.isEmpty(serviceClass)) {
            throw new IllegalStateException("no data check service configured on the check item");
        }
        Class<?> clazz = Class.forName(serviceClass.trim());
        // The type is checked before instantiation, so a wrong class fails with a clear message
        // instead of a ClassCastException.
        if (!AbstractDataCheckService.class.isAssignableFrom(clazz)) {
            throw new IllegalStateException(serviceClass + " is not a data check service");
        }
        return (AbstractDataCheckService) clazz.getDeclaredConstructor().newInstance();
    }

    private static DynamicObject findEntry(DynamicObject result, long entryId) {
        for (DynamicObject row : result.getDynamicObjectCollection("entry")) {
            // Linear scan of the header's rows. It returns null when no row has this ID.
            if (row.getLong("id") == entryId) {
                return row;
            }
        }
        return null;
    }

    /**
     * Produces the full multi-line trace text that printStackTrace would write, for storage on the
     * row.
     */
    private static String getStackTrace(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * 一个检查项的执行情况
     */
    private static class ExecOutcome {
        /**
         * Both flags start false. success turns true only when the check finishes without an
         * exception, and abnormal only when it reports at least one bill.
         */
        private boolean success;
        private boolean abnormal;
    }
}
