/*
 * Lists business health-check items and drives checks on them. Rows are filtered to the app's
 * number when one is known. Clicking a row's "detail" link loads that check and opens a list of
 * the bills named in its entry rows. After a successful "task" operation, a modal condition form
 * opens. Its return data becomes a HealthCheckFilter, and dispose dispatches that filter as a
 * realtime background job over the selected rows. When the job form closes, its task info is read
 * and the list is refreshed. A "run" operation only refreshes the list.
 */
package kd.fi.arapcommon.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.check.base.HealthCheckFilter;
import kd.fi.arapcommon.helper.FilterColumnHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.JsonUtils;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.FilterColumnSetting;

/**
 * 业务健康检查列表插件
 */
public class HealthCheckListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        // With an empty app id, no filter is added and rows from every app are listed.
        String appId = this.getView().getFormShowParameter().getAppId();
        if (StringUtils.isNotEmpty(appId)) {
            e.getQFilters().add(new QFilter("bizapp.number", "=", appId));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        String fieldName = args.getFieldName();
        if ("detail".equals(fieldName)) {
            // Cancelling the event stops the default hyperlink handling, so only the bill list
            // opened below appears.
            args.setCancel(true);
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            int rowIndex = args.getHyperLinkClickEvent().getRowIndex();
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // If the clicked row is not among the selected rows, the key is taken from the focused
            // row of the list.
            long KeyValue = 0l;
            for (ListSelectedRow row : selectedRows) {
                int rowKey = row.getRowKey();
                if (rowIndex == rowKey) {
                    KeyValue = (long) row.getPrimaryKeyValue();
                    break;
                }
            }
            // A key still at 0 means no selected row matched the clicked row index.
            if (KeyValue == 0l && billList.getFocusRowPkId() != null) {
                KeyValue = (long) billList.getFocusRowPkId();
            }
            DynamicObject healthCheck = BusinessDataServiceHelper.loadSingle(KeyValue, "ap_healthcheck");
            openLinkBills(healthCheck);
            return;
        }
    }

    public void openLinkBills(DynamicObject healthCheck) {

        // Checking for an empty entry collection first keeps get(0) below from running on an empty
        // collection.
        if (EmptyUtils.isEmpty(healthCheck.getDynamicObjectCollection("entry"))) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到相关关联的单据。", "HealthCheckListPlugin_0", "fi-arapcommon", new Object[0]));
            return;
        }
        DynamicObjectCollection checkEntry = healthCheck.getDynamicObjectCollection("entry");
        // The opened list uses the first entry's bill type for every collected id, and the ids
        // come from all entries, with duplicates kept.
        String billType = checkEntry.get(0).getString("e_billtype");
        if (billType.equals("ccm_analyse_sum_rpt")) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("该巡查项不支持列表点提示信息。", "HealthCheckListPlugin_1", "fi-arapcommon", new Object[0]));
            return;
        }
        List<Long> billIds = checkEntry.stream().map(entity -> {
            return entity.getLong("e_billid");
        }).collect(Collectors.toList());
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(healthCheck.getDynamicObjectCollection("entry").get(0).getString("e_billtype"));
        ListFilterParameter lfp = new ListFilterParameter();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "in", billIds));
        lfp.setQFilters(filters);
        listShowParameter.setListFilterParameter(lfp);
        // The bill list opens with this list's configured show type and in this list's own target
        // container.
        ShowType showType = this.getView().getFormShowParameter().getFormConfig().getShowType();
        listShowParameter.getOpenStyle().setTargetKey(this.getView().getFormShowParameter().getOpenStyle().getTargetKey());
        listShowParameter.getOpenStyle().setShowType(showType);
        CloseCallBack ccb = new CloseCallBack(this, "checkresinfo");
        Map<String, Object> customParams = new HashMap<>();
        // An "org" common filter column with an empty default value is passed to the opened list
        // under "commonfiltercolumns", together with the "isopenbyhyperlink" flag.
        FilterColumnSetting setting = new FilterColumnSetting(FilterColumnSetting.FilterType.CommonFilterColumn, "org", ResManager.loadKDString("组织", "HealthCheckListPlugin_2", "fi-arapcommon", new Object[0]));
        setting.setDefaultValue("");
        customParams.put("commonfiltercolumns", Collections.singleton(FilterColumnHelper.toMap(setting)));
        customParams.put("isopenbyhyperlink", Boolean.TRUE);
        listShowParameter.setCustomParams(customParams);
        listShowParameter.setCloseCallBack(ccb);
        listShowParameter.setHasRight(true);
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        final String key = e.getOperateKey();

        if ("run".equals(key)) {   //操作后刷新列表状态
            this.getView().invokeOperation("refresh");

        }
        if ("task".equals(key)) {//选单条任务巡查
            boolean success = e.getOperationResult().isSuccess();
            if (success){
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("ap_helathcondition");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The condition form receives the first selected row's key as "pkValue", and
                // "isSingle" is true only when exactly one row is selected.
                showParameter.setCustomParam("pkValue",this.getSelectedRows().get(0).getPrimaryKeyValue());
                showParameter.setCustomParam("isSingle",this.getSelectedRows().size()==1);

                CloseCallBack closeCallBack = new CloseCallBack(this,"ap_helathcondition");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);

            }else {
                // On failure, the result's collection of success ids is emptied.
                e.getOperationResult().getSuccessPkIds().clear();
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"taskbtn"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();

        // For the job form's close, the task info is handled first and the list is then refreshed
        // in every case, whether or not task info came back.
        if ("taskcloseback".equals(actionId)) {
            taskCallBack(closedCallBackEvent.getReturnData());
            this.getView().invokeOperation("refresh");
        }

        if ("ap_helathcondition".equals(actionId)) {
            HashMap returnData = (HashMap) closedCallBackEvent.getReturnData();
            // Null return data from the condition form dispatches no job.
            if (returnData != null){
                HealthCheckFilter checkFilter = getHealthCheckFilter(returnData);
                dispose(checkFilter);
            }
        }

    }

    /**
     * The return map is read under these keys: "orgs", whose rows each hold an "fbasedataid" org;
     * "startdate"; and "enddate". The end date passes through DateUtils.getDataFormat with false
     * before it is stored.
     */
    private HealthCheckFilter getHealthCheckFilter(HashMap returnData) {
        HealthCheckFilter filter = new HealthCheckFilter();
        DynamicObjectCollection orgList = (DynamicObjectCollection)returnData.get("orgs");
        Date startDate = (Date)returnData.get("startdate");
        Date endDate = (Date)returnData.get("enddate");
        List<Long> orgIds = (List)orgList.stream().map((entity) -> {
            return entity.getDynamicObject("fbasedataid").getLong("id");
        }).collect(Collectors.toList());
        filter.setOrgIds(orgIds);
        filter.setStartDate(startDate);
        filter.setEndDate(DateUtils.getDataFormat(endDate, false));
        Object moreFilerValTag = returnData.get("morefilterval_tag");
        // "entitynumber" is read only when "morefilterval_tag" is non-empty, and it must then be
        // present, because toString is called on it directly.
        if (EmptyUtils.isNotEmpty(moreFilerValTag)) {
            filter.setMoreFilterVal(moreFilerValTag.toString());
            filter.setEntityNumber(returnData.get("entitynumber").toString());
        }
        return filter;
    }

    private void dispose(HealthCheckFilter checkFilter) {
        // The job runs in the current language and this list's app as a realtime job. It gets a
        // fresh random UUID as its id and names its task class by string.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId(getView().getFormShowParameter().getAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName("data check job");
        jobInfo.setTaskClassname("kd.fi.arapcommon.check.base.DataCheckTask");
        jobInfo.setId(UUID.randomUUID().toString());
        Map<String, Object> parameterMap = new HashMap(16);
        //传入勾选的行ID 巡查项ID
        parameterMap.put("taskBillIds",getSelectedRows().getPrimaryKeyValues());
        parameterMap.put("filter", JsonUtils.objToJson(checkFilter));
        parameterMap.put("orgId", RequestContext.get().getOrgId());
        jobInfo.setParams(parameterMap);

        // The close callback id "taskcloseback" is the one closedCallBack matches to handle the
        // finished job.
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        JobFormInfo formInfo = new JobFormInfo(jobInfo);
        formInfo.setCloseCallBack(closeCallBack);
        formInfo.setCanBackground(true);
        formInfo.setCanStop(true);
        // The timeout of 3600000 ms is one hour. The job form may be sent to the background and
        // may be stopped by the user.
        formInfo.setTimeout(3600000);
        JobForm.dispatch(formInfo, getView());
    }

    private void taskCallBack(Object returnData) {
        // Each guard returns quietly unless the data is a map holding a non-empty "taskinfo"
        // entry, and that entry must be a String, or the cast below throws.
        if (returnData == null) {
            return;
        }
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, Object> result = (Map) returnData;
        if (!result.containsKey("taskinfo")) {
            return;
        }
        String taskInfoStr = (String) result.get("taskinfo");
        if (EmptyUtils.isEmpty(taskInfoStr)) {
            return;
        }
        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        // After deserializing to TaskInfo, the list is refreshed here only when the task reports
        // it has ended.
        if (taskInfo.isTaskEnd()) {
            this.getView().invokeOperation("refresh");
        }
    }

}
