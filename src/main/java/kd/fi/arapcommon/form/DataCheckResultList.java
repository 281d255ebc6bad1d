/*
 * Drives re-running data checks from the check-result list. After the "beforeexecute" operation
 * finishes, a modal condition dialog opens with the "checkcondition" callback. When that dialog
 * returns dates, every selected result record is loaded. Its business date range is set and its
 * status reset to WAIT. Its header and entry results are cleared and it is saved. The saved
 * records are then turned into task parameters for one background job. Closing the job's progress
 * form fires "jobcloseback", which refreshes the list again.
 */
package kd.fi.arapcommon.form;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.check.helper.DataCheckHelper;
import kd.fi.arapcommon.check.param.DataCheckExecStatusEnum;
import kd.fi.arapcommon.check.param.DataCheckTaskParam;

/**
 * 数据检查结果明细表-计算结果列表界面
 *
 */
public class DataCheckResultList extends AbstractListPlugin {

    /**
     * The dialog opens only after the operation has run, so it sits on top of the completed
     * "beforeexecute" operation.
     */
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if ("beforeexecute".equalsIgnoreCase(key)) {
            openFilterView();
        }
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();

        if ("checkcondition".equals(actionId)) {
            HashMap returnData = (HashMap) closedCallBackEvent.getReturnData();
            // A null return, such as closing the dialog without confirming, skips the whole reset
            // and job.
            if (returnData != null) {
                // The dialog must return Date values under "startdate" and "enddate"; any other
                // type fails the cast.
                Date bizBeginDate = (Date) returnData.get("startdate");
                Date bizEndDate = (Date) returnData.get("enddate");
                BillList billList = this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // The selected rows' primary keys pick the records to reset, and the property list
                // limits loading to the fields written below plus s_billno.
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                final String properties =
                    "org,bizobj,bizbegindate,bizenddate,execstatus,checkresult,checkdate,"
                        + "traceid,checktime,checkendtime,e_checkitem,e_execbegintime,e_execendtime,"
                        + "e_execstatus,e_cost,e_traceid,e_checkresult,e_billcount,e_errorcount,e_exception,"
                        + "e_exception_tag,s_billno";
                final DynamicObject[] results = BusinessDataServiceHelper.load("ap_datacheckresult",
                    properties, new QFilter[] {new QFilter("id", "in", primaryKeyValues)});

                // If no selected record is found, nothing is saved and no job starts.
                if (ObjectUtils.isEmpty(results)) {
                    return;
                }
                for (DynamicObject result : results) {
                    // 设置业务日期和数据检查状态
                    result.set("bizbegindate", bizBeginDate);
                    result.set("bizenddate", bizEndDate);
                    // Each record is first set back to WAIT so the list shows it as pending until
                    // the job updates it.
                    result.set("execstatus", DataCheckExecStatusEnum.WAIT.getValue());

                    // 清空主单上的业务数据
                    result.set("checkresult", " ");
                    result.set("checkdate", new Date());
                    result.set("traceid", RequestContext.get().getTraceId());
                    result.set("checktime", null);
                    result.set("checkendtime", null);

                    // 清空当前明细行的执行结果数据
                    DynamicObjectCollection entries = result.getDynamicObjectCollection("entry");
                    for (DynamicObject entry : entries) {
                        entry.set("e_execbegintime", null);
                        entry.set("e_execendtime", null);
                        entry.set("e_execstatus", DataCheckExecStatusEnum.WAIT.getValue());
                        entry.set("e_cost", 0);
                        entry.set("e_traceid", " ");
                        entry.set("e_checkresult", " ");
                        entry.set("e_billcount", 0);
                        entry.set("e_errorcount", 0);
                        entry.set("e_exception", " ");
                        entry.set("e_exception_tag", null);
                        // Sub-entry rows are removed outright, so no detail from an earlier run
                        // stays attached to the entry.
                        entry.getDynamicObjectCollection("subentry").clear();
                    }
                }

                // The refresh shows the reset records before the job starts, and the saved objects
                // returned here, not the loaded ones, become the task parameters.
                DynamicObject[] newResults = (DynamicObject[]) SaveServiceHelper.save(results);
                this.getView().invokeOperation("refresh");

                // 调用后台任务，开始数据检查
                List<DataCheckTaskParam> taskParamList = DataCheckHelper.convertTaskParam(newResults);
                execBigJob(taskParamList);
            }
        } else if ("jobcloseback".equals(actionId)) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 打开检查设置条件对话框
     */
    private void openFilterView() {
        // The dialog is modal, and its close callback carries "checkcondition", the action id
        // closedCallBack tests for.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ap_helathcondition");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "checkcondition"));
        this.getView().showForm(showParameter);
    }

    /**
     * 调用后台任务，开始数据检查
     *
     */
    private void execBigJob(List<DataCheckTaskParam> taskParamList) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId(this.getView().getFormShowParameter().getAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName("datacheck job");
        jobInfo.setTaskClassname("kd.fi.arapcommon.check.impl.DataCheckExecTask");
        // A random UUID is used as the job id, so each run is a new job.
        jobInfo.setId(UUID.randomUUID().toString());

        Map<String, Object> parameterMap = new HashMap<>(16);
        // All task parameters go to the task class as one JSON string under "taskParamList", so
        // the task must read that same key.
        parameterMap.put("taskParamList",
            SerializationUtils.toJsonString(taskParamList));
        jobInfo.setParams(parameterMap);

        CloseCallBack closeCallBack = new CloseCallBack(this, "jobcloseback");
        JobFormInfo formInfo = new JobFormInfo(jobInfo);
        formInfo.setCloseCallBack(closeCallBack);
        // The user can send the job to the background or stop it, and the timeout value is 1000 ×
        // 60 × 60 = 3,600,000.
        formInfo.setCanBackground(true);
        formInfo.setCanStop(true);
        formInfo.setTimeout(1000 * 60 * 60);
        JobForm.dispatch(formInfo, this.getView());
    }

}
