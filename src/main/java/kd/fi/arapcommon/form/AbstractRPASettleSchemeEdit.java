/*
 * Drives the edit form of an RPA settlement scheme, whose settlement rules are rows of the
 * ruleentry card entry and whose run schedule is held as a scheduler plan id. Clicks on the card
 * controls open a modal rule form filled from the current row, and closedCallBack writes the
 * returned field map into a new row or the focused row. The execution-plan control opens a
 * scheduler form whose result fills sheduleplanid and exceplan, and a successful save then updates
 * that schedule and its job. Subclasses supply the scheme and rule entity ids, and comparing the
 * scheme id with ap_rpa_settlescheme picks AP or AR behaviour throughout.
 */
package kd.fi.arapcommon.form;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.helper.RPASettleSchemeDefaultValueHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.vo.RPAExecuteTaskParam;

/**
 * @description RPA结算方案编辑页基类
 */
public abstract class AbstractRPASettleSchemeEdit extends AbstractBillPlugIn {

    /**
     * License performance group checked both before the form opens and after new data is created.
     */
    private static final String groupNumber = "PRO_ISR";

    /**
     * 注册监听器
     *
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Attaches the F7 filter to the org field here, so the filter is in place before the user
        // can open the selector.
        filterOrg();
        // All these controls report to click, which decides the action from the control key.
        this.addClickListeners("addcard", "addimg", "modifycard", "addlabel", "deleterule", "exceplan","deletecardentry");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new scheme has id 0, so initUserInfo shows the creator card here.
        initUserInfo();
        initOrgEntry();
        //校验许可
        LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup(groupNumber);
        // Without a license the content and title panels are disabled, which leaves the new scheme
        // read-only, and the license message is shown.
        if (!result.getHasLicense()) {
            this.getView().setEnable(Boolean.FALSE, "conentpanel", "titleapanel");
            this.getView().showMessage(result.getMsg());
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        super.preOpenForm(e);
        //校验许可
        LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup(groupNumber);
        if (!result.getHasLicense()) {
            // Cancelling here stops the form from opening at all, and the license message is shown
            // as the reason.
            e.setCancel(true);
            e.setCancelMessage(result.getMsg());
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // A loaded scheme has a nonzero id, so the modifier card is shown instead of the creator
        // card.
        initUserInfo();
    }

    /**
     * 单据事件监听器，监听按钮点击事件
     *
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {
        // Branch order matters: a scheme that is enabled ("1"), saved (id > 0) and opened in EDIT
        // status only lets modifycard open the rule in view mode, and every other key is ignored.
        // Otherwise the add keys add a rule, the two delete keys remove the focused rule,
        // modifycard opens the rule for change and exceplan opens the scheduler form.
        Object enable = this.getModel().getValue("enable");
        Long id = (Long) this.getModel().getValue("id");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String key = ((Control) evt.getSource()).getKey();
        if ("1".equals(enable) && id > 0L && OperationStatus.EDIT.equals(status)) {
            if ("modifycard".equals(key)) {
                this.modifyRule("view");
            }
        } else if ("addimg".equals(key) || "addcard".equals(key) || "addlabel".equals(key)) {
            this.addRule();
        } else if (!"deleterule".equals(key) && !"deletecardentry".equals(key)) {
            if ("modifycard".equals(key)) {
                this.modifyRule("modify");
            } else if ("exceplan".equals(key)) {
                this.showExcePlanPage();
            }
        } else {
            this.deleteRule();
        }
    }

    /**
     * Takes the settlement model shared by every org entry row, defaulting to 1. Rows with an
     * empty settlemodel are skipped, and any later row whose value differs from the first row's
     * value throws a business exception. For example, values "2","2" give 2, while "1","2" throw.
     * When row 0 is empty, later rows are compared against the default 1.
     */
    protected int getSettleModel() {
        int settleModel = 1;
        int entryRowCount = this.getModel().getEntryRowCount("orgentry");
        if (entryRowCount > 0) {
            for(int i =0 ;i < entryRowCount; i++){
                if(!ObjectUtils.isEmpty(this.getModel().getValue("settlemodel", i))){
                    int dynamicSettleModel = Integer.parseInt(((String) this.getModel().getValue("settlemodel", i)));
                    if(i == 0){
                        settleModel = dynamicSettleModel;
                    } else{
                        if(settleModel !=  dynamicSettleModel){
                            throw new KDBizException(ResManager.loadKDString("请选择结算模型一致的组织。", "AbstractRPASettleSchemeEdit_0", "fi-arapcommon", new Object[0]));
                        }
                    }
                }
            }
        }
        return settleModel;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // When the dialog returns no data nothing changes. The action id set in the CloseCallBack
        // decides whether the data fills a new rule row, replaces the focused row, or is a
        // scheduler plan.
        if (e.getReturnData() != null) {
            String actionId = e.getActionId();
            if ("newrule".equals(actionId)) {
                Map<String, Object> returnData = (Map)e.getReturnData();
                this.newRuleCloseCallBack(returnData);
            } else if ("modifyrule".equals(actionId)) {
                Map<String, Object> returnData = (Map)e.getReturnData();
                this.modifyRuleCloseCallBack(returnData);
            } else if ("newshedule".equals(actionId)) {
                DynamicObject scheduleInfo = (DynamicObject)e.getReturnData();
                this.newScheduleCloseCallBack(scheduleInfo);
            }

        }
    }


    /**
     * 过滤组织
     */
    private void filterOrg() {
        BasedataEdit orgCtrl = (BasedataEdit) this.getControl("org");
        // Before the org selector opens, its list is limited to the ids returned by
        // OrgHelper.getAuthorizedBankOrgIds for this app and scheme entity.
        orgCtrl.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            List<Long> idList = OrgHelper.getAuthorizedBankOrgIds(this.getView().getFormShowParameter().getAppId(), this.settleSchemeEntity(), "47156aff000000ac");
            QFilter qFilter = new QFilter("id", "in", idList);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * 初始化用户信息
     */
    private void initUserInfo() {
        DynamicObject user;
        // A nonzero id means the scheme was saved before, so the modifier is shown; otherwise the
        // creator is shown. The two avatar controls are toggled so that only one is visible.
        long id = (Long)this.getModel().getValue("id");
        if (id != 0L) {
            user = (DynamicObject)this.getModel().getValue("modifier");
            this.getView().setVisible(Boolean.FALSE, new String[]{"creatoravatar"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"modifieravatar"});
        } else {
            user = (DynamicObject)this.getModel().getValue("creator");
            this.getView().setVisible(Boolean.TRUE, new String[]{"creatoravatar"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"modifieravatar"});
        }

        if (user != null) {
            ((Label)this.getControl("personname")).setText(user.getString("name"));
            // Only the first department in the user's entryentity is shown. A user with no
            // department rows leaves the department label unchanged.
            DynamicObjectCollection entrys = user.getDynamicObjectCollection("entryentity");
            if (entrys != null && entrys.size() > 0) {
                ((Label)this.getControl("persondpt")).setText(entrys.get(0).getString("dpt.name"));
            }

            ((Label)this.getControl("personphone")).setText(user.getString("phone"));
        }

    }

    /**
     * 初始化组织实体
     */
    private void initOrgEntry(){
        // Fills the org field of the first row with the default org.
        Long defaultOrgId = getDefaultOrgId();
        this.getModel().setValue("org", defaultOrgId, 0);
    }

    protected Long getDefaultOrgId(){
        // Keeps the login org when it is in the authorized list or the list is empty, otherwise
        // falls back to the first authorized org. For example, login org 100 with authorized [200,
        // 300] gives 200.
        Long defaultOrgId = RequestContext.get().getOrgId();
        List<Long> idList = OrgHelper.getAuthorizedBankOrgIds(this.getView().getFormShowParameter().getAppId(), this.settleSchemeEntity(), "47156aff000000ac");
        if (!idList.isEmpty()) {
            if (!idList.contains(defaultOrgId)) {
                defaultOrgId = idList.get(0);
            }
        }
        return defaultOrgId;
    }

    /**
     * 新增结算规则
     */
    private void addRule() {
        // getSettleModel runs first, so org rows with mixed settlement models throw before the
        // dialog opens.
        int settleModel = this.getSettleModel();
        Map<String, Object> curRuleData = new HashMap<String, Object>(8);
        curRuleData.put("oper", "new");
        curRuleData.put("settleModel", settleModel);
        Object org = this.getModel().getValue("org");
        Long orgId;
        // With no org chosen, the default org is sent so the rule form always gets an org id.
        if (org != null) {
            orgId =  ((DynamicObject)org).getLong("id");
        } else {
            orgId =this.getDefaultOrgId();
        }
        curRuleData.put("orgId", orgId.toString());
        this.showSettleRulePage("newrule", curRuleData);
    }

    /**
     * 删除规则
     */
    private void deleteRule() {
        CardEntry operEntry = (CardEntry)this.getControl("ruleentry");
        // Removes the row that holds focus in the card entry, so the delete icon acts on the card
        // the user clicked.
        this.getModel().deleteEntryRow("ruleentry", operEntry.getEntryState().getFocusRow());
    }

    /**
     * 修改规则
     */
    private void modifyRule(String openMode) {
        int settleModel = this.getSettleModel();
        IDataModel model = this.getModel();
        // Every field of the current rule row is copied so the rule form opens with the same
        // values. The dialog's result is later written back to this same current row in
        // modifyRuleCloseCallBack.
        int index = model.getEntryCurrentRowIndex("ruleentry");
        Map<String, Object> curRuleData = new HashMap<String, Object>(12);
        curRuleData.put("settlerelation", model.getValue("settlerelation", index));
        curRuleData.put("timeorder", model.getValue("timeorder", index));
        curRuleData.put("description", model.getValue("description", index));
        curRuleData.put("matchfieldinfo", model.getValue("matchfieldinfo", index));
        curRuleData.put("mainbill", model.getValue("mainbill", index));
        curRuleData.put("asstbill", model.getValue("asstbill", index));
        curRuleData.put("mainfilter_tag", model.getValue("mainfilter_tag", index));
        curRuleData.put("asstfilter_tag", model.getValue("asstfilter_tag", index));
        curRuleData.put("maindatesrc", model.getValue("maindatesrc", index));
        curRuleData.put("asstdatesrc", model.getValue("asstdatesrc", index));
        curRuleData.put("currencymatch", model.getValue("currencymatch", index));
        curRuleData.put("asstactmatch", model.getValue("asstactmatch", index));
        curRuleData.put("oper", "modify");
        curRuleData.put("settleModel", settleModel);
        // View mode is only requested from click's branch for an enabled, saved scheme in edit
        // status.
        if ("view".equals(openMode)) {
            curRuleData.put("openMode", "view");
        }
        Object org = this.getModel().getValue("org");
        Long orgId;
        if (org != null) {
            orgId =  ((DynamicObject)org).getLong("id");
        } else {
            orgId =this.getDefaultOrgId();
        }
        curRuleData.put("orgId", orgId);
        this.showSettleRulePage("modifyrule", curRuleData);
    }

    /**
     * 显示结算规则设置页面
     *
     * @param closeActionID 关闭ID
     * @param customParam   自定义参数
     */
    private void showSettleRulePage(String closeActionID, Map<String, Object> customParam) {
        FormShowParameter parameter = new FormShowParameter();
        // Modal, so the rule is finished before the scheme is edited further. The closeActionID is
        // echoed to closedCallBack to route the returned data.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(this.settleSchemeRuleEntity());
        parameter.setCloseCallBack(new CloseCallBack(this, closeActionID));
        parameter.setCustomParams(customParam);
        this.getView().showForm(parameter);
    }

    /**
     * 显示执行计划页面
     */
    private void showExcePlanPage() {
        IBillModel billmodel = (IBillModel) this.getModel();
        // An unsaved scheme has id 0. A new id is generated from the entity's table alias and set
        // on the data entity, so the scheduler task parameter can refer to this scheme before its
        // first save.
        long id = (Long) billmodel.getValue("id");
        if (StringUtils.isBlank(id) || id==0) {
            String tableName = billmodel.getDataEntityType().getAlias();
            long[] ids = DBServiceHelper.genLongIds(tableName, 1);
            id = ids[0];
            billmodel.getDataEntity().set("id", id);
        }

        BillShowParameter parameter = new BillShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("sch_schedule");
        String scheduleId = (String)this.getView().getModel().getValue("sheduleplanid");
        // The scheme entity id alone picks the app: "ap" for the AP scheme entity and "ar" for
        // anything else.
        String appId = "ap_rpa_settlescheme".equals(this.settleSchemeEntity()) ? "ap" : "ar";
        // An existing plan id opens that schedule for editing. Otherwise a new schedule is
        // created, and the task class, serialized task parameter, name, timestamped number and
        // optional executor are passed to it.
        if (scheduleId != null && scheduleId.trim().length() != 0) {
            parameter.setPkId(scheduleId);
            parameter.setStatus(OperationStatus.EDIT);
        } else {
            parameter.setStatus(OperationStatus.ADDNEW);

            RPAExecuteTaskParam param = new RPAExecuteTaskParam(Collections.singletonList(id), appId);
            parameter.setCustomParam("paramjsonstr", SerializationUtils.toJsonString(param));
            parameter.setCustomParam("taskclassname", "kd.fi.arapcommon.task.RPASettleSchemeExecuteTask");
            parameter.setCustomParam("taskname", ResManager.loadKDString("RPA结算方案执行计划", "AbstractRPASettleSchemeEdit_1", "fi-arapcommon", new Object[0]));
            parameter.setCustomParam("tasknumber", "rpa_settleexec" + System.currentTimeMillis());
            DynamicObject executor = (DynamicObject)billmodel.getValue("executor");
            if (executor != null) {
                parameter.setCustomParam("executor", executor.get("id"));
            }
        }

        // The app number, task definition id and return callback are set in both cases, so the
        // closed form always reports back to newScheduleCloseCallBack.
        parameter.setCustomParam("taskappnumber",appId);
        parameter.setCustomParam("taskdefineid",this.getExecClassName(appId));
        parameter.setHasRight(true);
        parameter.setCustomParam("frombiz", "true");
        parameter.setCloseCallBack(new CloseCallBack(this, "newshedule"));
        StyleCss css = new StyleCss();
        css.setWidth("1000");
        css.setHeight("700");
        parameter.getOpenStyle().setInlineStyleCss(css);
        this.getView().showForm(parameter);
    }

    private String getExecClassName(String appId){
        // Looks up the scheduler task definition for the RPA settle task in this app and returns
        // its id. When none exists, one is created and saved, so later calls find it.
        QFilter filter = new QFilter("classname", "=", "kd.fi.arapcommon.task.RPASettleSchemeExecuteTask");
        filter.and("appid", "=", appId);
        DynamicObject[] taskDefines = BusinessDataServiceHelper.load("sch_taskdefine", "id", filter.toArray(), null);
        String taskdefineid;
        if (null != taskDefines && taskDefines.length > 0) {
            taskdefineid = taskDefines[0].getString("id");
        } else {
            DynamicObject taskDyn = BusinessDataServiceHelper.newDynamicObject("sch_taskdefine");
            taskDyn.set("appid", appId);
            taskDyn.set("name",ResManager.loadKDString("RPA结算方案调度作业", "AbstractRPASettleSchemeEdit_2", "fi-arapcommon", new Object[0]));
            taskDyn.set("number", "RPASettleSchemeExceTask-" + appId);
            taskDyn.set("classname", "kd.fi.arapcommon.task.RPASettleSchemeExecuteTask");
            DynamicObject[] result = (DynamicObject[])SaveServiceHelper.save(new DynamicObject[]{taskDyn});
            taskdefineid = result[0].getString("id");
        }
        return taskdefineid;
    }

    private void newRuleCloseCallBack(Map<String, Object> returnData) {
        // A returned new rule is appended as a new card row.
        int rowIndex = this.getModel().createNewEntryRow("ruleentry");
        this.putRuleRowData(rowIndex, returnData);
    }

    private void modifyRuleCloseCallBack(Map<String, Object> returnData) {
        // The returned data goes to the row that is current when the dialog closes, which is the
        // row that modifyRule read.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("ruleentry");
        this.putRuleRowData(rowIndex, returnData);
    }

    private void putRuleRowData(int rowIndex, Map<String, Object> data) {
        IDataModel model = this.getModel();

        // Each returned map key is used as a field name on the row, so the rule form must return
        // keys that match ruleentry fields.
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            model.setValue(entry.getKey(), entry.getValue(), rowIndex);
        }

    }

    private void newScheduleCloseCallBack(DynamicObject scheduleInfo) {
        // Stores the plan id and its description. A description longer than 153 characters is cut
        // to 150 and "..." is added, for example 200 characters become 153.
        if (scheduleInfo != null) {
            String planid = (String) scheduleInfo.get("id");
            this.getModel().setValue("sheduleplanid", planid);
            String txtdesc = (String) scheduleInfo.get("txtdesc");
            if (StringUtils.isNotEmpty(txtdesc) && txtdesc.length() > 153) {
                txtdesc = txtdesc.substring(0, 153 - "...".length()) + "...";
            }
            this.getModel().setValue("exceplan", txtdesc);
        }
    }

    /**
     * 执行完操作后调用，例如单据状态、字段值改变时，需要先重新获取对应的DataModel，对这些改变做出响应
     *
     * @param e 事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        OperationResult operationResult = e.getOperationResult();
        // Failed or result-less operations leave the schedule untouched.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }

        String operateKey = e.getOperateKey();
        if ("save".equals(operateKey)) {
            String sheduleplanid = (String)this.getModel().getValue("sheduleplanid");
            // A scheme without a plan id has no schedule to update.
            if (StringUtils.isBlank(sheduleplanid)) {
                return;
            }

            // Copies the scheme name onto the schedule.
            DynamicObject sch = BusinessDataServiceHelper.loadSingle(sheduleplanid, "sch_schedule");
            sch.set("name", this.getModel().getValue("name"));
            DynamicObject schJob = sch.getDynamicObject("job");
            if (schJob == null) {
                return;
            }

            // The job is loaded on its own so its run settings can be updated and saved
            // separately.
            DynamicObject job = BusinessDataServiceHelper.loadSingle(schJob.get("id"), "sch_job");
            if (job == null) {
                return;
            }

            Lang lang = RequestContext.get().getLang();
            // The job runs in the current request language and never concurrently.
            job.set("runbylang", lang.toString());
            job.set("runconcurrent", Boolean.FALSE);
            // The app is picked as in showExcePlanPage: "ap" for the AP scheme entity, else "ar".
            String appId = "ap_rpa_settlescheme".equals(this.settleSchemeEntity()) ? "ap" : "ar";
            job.set("classname", appId);
            // Points the job at the task definition returned by getExecClassName, creating it
            // first if needed.
            job.set("taskclassname", this.getExecClassName(appId));
            IDataModel dataModel = this.getModel();
            DynamicObject executor = (DynamicObject)dataModel.getValue("executor");
            job.set("name", this.getModel().getValue("name"));
            // The run-as user is set only when an executor is selected.
            if (executor != null) {
                DynamicObjectType userType = EntityMetadataCache.getDataEntityType("bos_user");
                DynamicObject userInfo = new DynamicObject(userType);
                userInfo.set("id", executor.getPkValue());
                job.set("runbyuser", userInfo);
            }
            // The schedule and the job are saved as two separate save operations, schedule first.
            OperationServiceHelper.executeOperate("save", "sch_schedule", new DynamicObject[]{sch}, OperateOption.create());
            OperationServiceHelper.executeOperate("save", "sch_job", new DynamicObject[]{job}, OperateOption.create());
        }

    }

    /**
     * 执行操作前调用，控制是否允许执行操作
     *
     * @param args 事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        // Enabling with unsaved changes is cancelled with a prompt to save first, so only the
        // stored version of the scheme is enabled.
        if ("enable".equals(key) && this.getModel().getDataChanged()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存。", "AbstractRPASettleSchemeEdit_3", "fi-arapcommon", new Object[0]));
            args.setCancel(true);
        }

    }

    /**
     * Entity id of the scheme. Comparing it with ap_rpa_settlescheme selects AP or AR handling in
     * this class.
     */
    protected abstract String settleSchemeEntity();

    /**
     * Form id of the modal rule editor opened by showSettleRulePage.
     */
    protected abstract String settleSchemeRuleEntity();

    /**
     * 获取AP结算模型
     * @param orgId 组织
     * @return 结算模型
     */
    protected int getApSettleModel(Long orgId){
        // Reads AP parameter ap_003 for the org. A missing value gives 1, and a value such as "2"
        // gives 2.
        Object value = SystemParameterHelper.getAPAppParameter(orgId, "ap_003");
        if(value == null) {
            return 1;
        }
        return Integer.parseInt(value.toString());
    }

    /**
     * 获取AR结算模型
     * @param orgId 组织
     * @return 结算模型
     */
    protected int getArSettleModel(Long orgId){
        // Same as the AP case but reads AR parameter ar_003.
        Object value = SystemParameterHelper.getARAppParameter(orgId, "ar_003");
        if(value == null) {
            return 1;
        }
        return Integer.parseInt(value.toString());
    }

    /**
     * 更新默认过滤条件
     * @param org 组织
     */
    protected void orgChangeUpdateDefalutFilter(DynamicObject org) {
        // A standard config flag set to "true" turns off the preset rewriting.
        String noUpdatePreSetValue = StdConfig.get("noupdatepresetvalue");
        if("true".equals(noUpdatePreSetValue)){
            return;
        }
        int apSettleModel = this.getApSettleModel(org.getLong("id"));
        int arSettleModel = this.getArSettleModel(org.getLong("id"));

        DynamicObjectCollection ruleEntryColl = this.getModel().getEntryEntity("ruleentry");
        boolean isAp = "ap_rpa_settlescheme".equals(this.settleSchemeEntity());
        if (!ObjectUtils.isEmpty(ruleEntryColl)) {
            for (int i = 0; i < ruleEntryColl.size(); i++) {
                DynamicObject ruleEntry = ruleEntryColl.get(i);

                String settleRelation = ruleEntry.getString("settlerelation");
                // Main and auxiliary settlement models for this row depend on the scheme side and
                // the row's settlement relation.
                Tuple<Integer, Integer> settleModelTuple = this.setMainAndAsstSettleModel(apSettleModel, arSettleModel, settleRelation);

                //主对象过滤条件，过滤条件锁定字段根据结算模型更新
                String mainExpression = ruleEntry.getString("mainfilter_tag");
                CRCondition mainCondition = SerializationUtils.fromJsonString(mainExpression, CRCondition.class);
                FilterCondition mainFilterConditon = mainCondition.getFilterCondition();
                List<SimpleFilterRow> mainFilterRowList= mainFilterConditon.getFilterRow();
                // Only the first main filter row whose field ends in "lockamt" is renamed. Model 1
                // uses unlockamt for AP or e_unlockamt for AR, and any other model uses
                // unplanlockamt. For example, an AP scheme under model 2 turns "unlockamt" into
                // "unplanlockamt".
                for(SimpleFilterRow mainFilterRow:mainFilterRowList){
                    String mainFiledName = mainFilterRow.getFieldName();
                    boolean mainLockEnd = mainFiledName.endsWith("lockamt");
                    if (!mainLockEnd) {
                        continue;
                    }
                    if(settleModelTuple.item1 == 1){
                        if(isAp){
                            mainFilterRow.setFieldName("unlockamt");
                        }else{
                            mainFilterRow.setFieldName("e_unlockamt");
                        }
                    }else{
                        mainFilterRow.setFieldName("unplanlockamt");
                    }
                    break;
                }
                String newMainExpression = SerializationUtils.toJsonString(mainCondition);

                //辅对象过滤条件，过滤条件锁定字段根据结算模型更新
                String asstExpression = ruleEntry.getString("asstfilter_tag");
                CRCondition asstCondition = SerializationUtils.fromJsonString(asstExpression, CRCondition.class);
                FilterCondition asstFilterConditon = asstCondition.getFilterCondition();
                List<SimpleFilterRow> asstFilterRowList= asstFilterConditon.getFilterRow();
                // The auxiliary side uses the opposite names for model 1 (e_unlockamt for AP,
                // unlockamt for AR), and only its first lock-amount row is renamed.
                for(SimpleFilterRow asstFilterRow:asstFilterRowList){
                    String asstFiledName = asstFilterRow.getFieldName();
                    boolean asstLockEnd = asstFiledName.endsWith("lockamt");
                    if (!asstLockEnd) {
                        continue;
                    }
                    if(settleModelTuple.item2 == 1){
                        if(isAp){
                            asstFilterRow.setFieldName("e_unlockamt");
                        }else{
                            asstFilterRow.setFieldName("unlockamt");
                        }
                    }else{
                        asstFilterRow.setFieldName("unplanlockamt");
                    }
                    break;
                }
                String newAsstExpression = SerializationUtils.toJsonString(asstCondition);

                //预置策略规则匹配字段
                String matchFieldInfo = (String) this.getModel().getValue("matchfieldinfo", i);
                // Empty match info is left as is. Otherwise the list is rebuilt as the relation's
                // default entries followed by the user's non-preference entries, so preset entries
                // always come from the defaults.
                if(matchFieldInfo != null && !"".equals(matchFieldInfo.trim())) {
                    List<String> relationList = SettleRelationEnum.getEntityByRelation(settleRelation);
                    String mainEntityKey = relationList.get(0);
                    String asstEntityKey = relationList.get(1);

                    List<Map<String, Object>> defaultEntryList = RPASettleSchemeDefaultValueHelper.getDefaultEntryMap(
                            settleRelation,mainEntityKey, asstEntityKey);
                    List<Map<String,Object>> fieldEntryList = SerializationUtils.fromJsonString(matchFieldInfo, List.class);
                    for(Map<String,Object> fieldEntry: fieldEntryList) {
                        boolean preference = (boolean)fieldEntry.get("preference");
                        if(preference){
                            //预置字段由默认值替换
                            continue;
                        }
                        defaultEntryList.add(fieldEntry);
                    }
                    String newMatchFieldInfo = SerializationUtils.toJsonString(defaultEntryList);
                    this.getModel().setValue("matchfieldinfo", newMatchFieldInfo, i);
                }

                // The rewritten filters are written back after the match fields, row by row.
                this.getModel().setValue("asstfilter_tag", newAsstExpression, i);
                this.getModel().setValue("mainfilter_tag", newMainExpression, i);
            }
        }
    }


    /**
     * Returns (main, auxiliary) settlement models, each defaulting to 1. For example, an AP scheme
     * with AP model 2, AR model 1 and the APARSETTLE relation gives (2, 1), while any other
     * relation gives (2, 2).
     */
    private Tuple<Integer, Integer>  setMainAndAsstSettleModel(int apSettleModel, int arSettleModel, String settleRelation){
        int mainSettleModel = 1;
        int asstSettleModel = 1;
        if("ap_rpa_settlescheme".equals(this.settleSchemeEntity())){
            //如果是AP结算方案
            mainSettleModel = apSettleModel;
            //如果是AP&AR结算关系，辅是AR,否则是AP
            if(SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)){
                asstSettleModel = arSettleModel;
            }else{
                asstSettleModel = apSettleModel;
            }
        }else{
            //如果是AR结算方案
            mainSettleModel = arSettleModel;
            //如果是AR&AP结算关系，辅是AP,否则是AR
            if(SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation)){
                asstSettleModel = apSettleModel;
            }else{
                asstSettleModel = arSettleModel;
            }
        }
        return Tuple.create(mainSettleModel,asstSettleModel);
    }
}
