/*
 * Lists exchange-rate adjustment schemes for either receivables or payables and starts an
 * adjustment run for the selected rows. Which side is used comes from getParam, which reads the
 * bizSystem custom parameter or falls back to the upper-cased service app id; isAr, the entity
 * keys and every form opened here follow that choice. The adjustexch operation runs showForm,
 * which loads the selected schemes, checks them in adjexchValidator and opens a modal scheme form.
 * Closing that form refreshes the list and can open the adjustment bill list for the returned orgs
 * and periods. The filter panel offers only orgs the user may access that have an init record, and
 * caches the chosen org under the page cache key orgForPeriod so the period lookup can be limited
 * to that org's period type.
 */
package kd.fi.arapcommon.form;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.arapcommon.helper.PeriodHelper;
import kd.fi.arapcommon.service.AdjExchService;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * Every AR or AP choice in this plugin goes through getParam, so a list opened without bizSystem
 * and without a service app id fails as soon as isAr or setFilter runs.
 */
public class TerminalAdjustExchList extends AbstractListPlugin {

    /**
     * Scheme entity keys for each side. isAr picks one of them, and it is also the entity used for
     * permission checks and for exists queries in the validator.
     */
    private static final String AP_ADJUSTEXCH = "ap_adjustexch";
    private static final String AR_ADJUSTEXCH = "ar_adjustexch";

    /**
     * Form ids of the adjustment bill lists opened from the gain/loss link and after a run. The
     * two keys are not built the same way, so neither can be derived from the other.
     */
    private static final String AP_ADJEXCHBILL = "ap_adjexchbill";
    private static final String AR_ADJUSTEXCHBILL = "ar_adjustexchbill";

    /**
     * Custom parameter key read by getParam and passed on to every form this plugin opens, so
     * child forms stay on the same side.
     */
    private static final String bizSystem = "bizSystem";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Opens a fixed external exchange-rate page. Nothing from the selected rows is passed to
        // it.
        if ("tblviewrate".equals(key)) {
            // 查看汇率表
            String whpjUrl = "http://www.boc.cn/sourcedb/whpj/";
            getView().openUrl(whpjUrl);
        }
    }

    /**
     * 调汇
     */
    private void showForm() {
        // 获取BillList对象
        BillList billList = (BillList)this.getView().getControl("billlistap");
        // 获取用户选择的数据
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // When no row is selected, the method returns without any message and no form opens.
        Object[] pks = selectedRows.getPrimaryKeyValues();
        // pks为空返回
        if (pks.length < 1) {
            return;
        }

        // 调汇方案
        String entityName = isAr() ? AR_ADJUSTEXCH : AP_ADJUSTEXCH;
        // Loads only the listed fields, but the validator still follows the period reference to
        // its enddate and the init records' references. schemeArr[0] becomes the reference scheme
        // for base currency, period and mode, both here and in the validator.
        DynamicObject[] schemeArr = BusinessDataServiceHelper.load(entityName,
            "org,basecurrency,period,isadjexch,exratetable,isperiod,adjexchdate",
            new QFilter[] {new QFilter("id", "in", pks)});
        // 组织范围
        List<Object> orgList = new ArrayList<>(8);
        // A scheme without an org adds nothing here, so orgList can be shorter than schemeArr.
        // orgList feeds the init query and the form's multyorg parameter.
        for (DynamicObject scheme : schemeArr) {
            DynamicObject org = scheme.getDynamicObject("org");
            if (org != null) {
                orgList.add(org.getPkValue());
            }
        }
        // 调汇校验
        adjexchValidator(schemeArr, orgList);
        // 显示调汇表单
        FormShowParameter fsp = new FormShowParameter();
        // isperiod picks between two modes. When it is true the form gets the scheme's
        // adjexchdate; when it is false the form gets the fixed period's id and name.
        Boolean isPeriod = schemeArr[0].getBoolean("isperiod");
        fsp.setFormId(entityName);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setStatus(OperationStatus.EDIT);
        // 传入参数
        fsp.setCustomParam("multyorg", orgList);

        // isperiod为false时传入调汇方案的期间
        if (!isPeriod) {
            // The period is non-null here because the validator rejects an empty reference period
            // when isperiod is false.
            fsp.setCustomParam("period", schemeArr[0].getDynamicObject("period").getPkValue());
            fsp.setCustomParam("periodname", schemeArr[0].getDynamicObject("period").getString("name"));
        }
        // Exchange-rate table and base currency come from the first scheme only. The validator has
        // already required every scheme to share that base currency.
        fsp.setCustomParam("exratetable", schemeArr[0].getDynamicObject("exratetable").getPkValue());
        fsp.setCustomParam("basecurrency", schemeArr[0].getDynamicObject("basecurrency").getPkValue());
        fsp.setCustomParam("isperiod", isPeriod);
        if (isPeriod) {
            fsp.setCustomParam("adjexchdate", schemeArr[0].getDate("adjexchdate"));
        }
        fsp.setCustomParam("bizSystem", getParam());
        fsp.setCaption(ResManager.loadKDString("调汇方案", "TerminalAdjustExchList_11", "fi-arapcommon"));
        // The action id adjexch is matched in closedCallBack to refresh the list and jump to the
        // resulting bills.
        fsp.setCloseCallBack(new CloseCallBack(this, "adjexch"));
        this.getView().showForm(fsp);
    }

    // 列表超链接点击
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The clicked column decides the result: adjexchmode opens the scheme itself, gainloss
        // opens the bill list filtered to that scheme's org and period.
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        BillList billList = (BillList)args.getHyperLinkClickEvent().getSource();
        // 获取单据id
        Object pkId = billList.getFocusRowPkId();
        // 调汇方案链接
        if ("adjexchmode".equals(fieldName)) {
            // Cancelling stops the default hyperlink handling, so only the form built here is
            // shown.
            args.setCancel(true);
            // 参数对象
            BillShowParameter param = new BillShowParameter();
            // 传入id
            param.setPkId(pkId);
            // 单据状态
            param.setStatus(OperationStatus.VIEW);
            // 标题
            param.setCaption(
                ResManager.loadKDString("调汇方案", "TerminalAdjustExchList_11", "fi-arapcommon"));
            // 显示方式
            param.getOpenStyle().setShowType(ShowType.Modal);
            // 表单标识
            param.setFormId(isAr() ? "ar_adjustexch" : "ap_adjustexch");
            getView().showForm(param);
        } else if ("gainloss".equals(fieldName)) {
            args.setCancel(true);
            // Reloads the focused scheme in full, because its org and period are needed for the
            // bill list filter.
            DynamicObject selectData =
                BusinessDataServiceHelper.loadSingle(pkId, isAr() ? "ar_adjustexch" : "ap_adjustexch");
            ListShowParameter parameter = new ListShowParameter();
            // 设置单据标识
            parameter.setBillFormId(isAr() ? "ar_adjustexchbill" : "ap_adjexchbill");
            // 主页面打开
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 设置是否是查找界面
            parameter.setLookUp(true);
            // false marks this as a jump from the gain/loss link. The jump after an adjustment run
            // sets it to true and passes org and period ids instead of a filter.
            parameter.setCustomParam("isadjexchrecordjump", false);
            parameter.setCustomParam("bizSystem", getParam());
            ListFilterParameter param = new ListFilterParameter();
            param.setFilter(new QFilter("org", "=", selectData.getDynamicObject("org").getPkValue()));
            DynamicObject period = selectData.getDynamicObject("period");
            // A scheme without a period filters on period id 0 instead of failing on a null
            // reference.
            param.setFilter(new QFilter("period", "=", EmptyUtils.isEmpty(period) ? 0 : period.getPkValue()));
            // 数据来源系统过滤
            param.setFilter(new QFilter("bizsystem", "=", getParam()));
            parameter.setListFilterParameter(param);
            getView().showForm(parameter);
        }
    }

    /**
     * 页面关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the close of the form opened by showForm is handled here.
        if ("adjexch".equals(closedCallBackEvent.getActionId())) {
            // The refresh runs before the return-data check, so changed adjustment states show up
            // even when nothing is returned.
            getView().invokeOperation("refresh");
            @SuppressWarnings("unchecked")
            Map<String, List<Long>> jumpData = (Map<String, List<Long>>)closedCallBackEvent.getReturnData();
            if (EmptyUtils.isEmpty(jumpData)) {
                return;
            }
            ListShowParameter parameter = new ListShowParameter();
            // 设置单据标识
            parameter.setBillFormId(isAr() ? "ar_adjustexchbill" : "ap_adjexchbill");
            // 主页面打开
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 设置是否是查找界面
            parameter.setLookUp(true);
            parameter.setCustomParam("isadjexchrecordjump", true);
            // The ids travel as the custom parameters orgFilter and periodFilter, not as a
            // ListFilterParameter as in the gain/loss link.
            parameter.setCustomParam("orgFilter", jumpData.get("org"));
            parameter.setCustomParam("periodFilter", jumpData.get("period"));
            parameter.setCustomParam("bizSystem", getParam());
            getView().showForm(parameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        e.getOperationResult();
        // canceladj only refreshes. adjustexch opens the scheme form after the operation has run.
        // Other operation keys are ignored.
        switch (e.getOperateKey()) {
            case "canceladj":
                this.getView().invokeOperation("refresh");
                break;
            case "adjustexch":
                showForm();
                break;
            default:
                break;
        }
    }

    // 过滤条件
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
        // Compared against the string "true", so a Boolean value passed under isPeriod would not
        // match.
        String isPeriod = (String)listShowParameter.getCustomParam("isPeriod");
        // 过滤条件 bizSystem
        List<QFilter> qFilters = e.getQFilters();
        qFilters.add(new QFilter("bizsystem", "=", getParam()));
        if ("true".equals(isPeriod)) {
            // When isPeriod is "true", the list narrows to one org's period-mode schemes. initOrg
            // must then be a Long, or the cast fails.
            Long orgId = (Long)listShowParameter.getCustomParam("initOrg");
            qFilters.add(new QFilter("org", "=", orgId));
            qFilters.add(new QFilter("isperiod", "=", true));
        }
        // Unless the list is shown inside botp_trackerlist, the business-system condition is
        // appended to the event's filter list again.
        if (!"botp_trackerlist".equals(this.getView().getFormShowParameter().getFormId())) {
            qFilters = e.getQFilters();
            String param = getParam();
            if (param != null) {
                qFilters.add(new QFilter("bizsystem", "=", param));
            }
        }
    }

    /**
     * Init entity holding each org's start period, current period and current date. It is used by
     * the validator to check that initialization has finished.
     */
    protected String getInitEntityKey() {
        return isAr() ? "ar_init" : "ap_init";
    }

    /**
     * The comparison ignores case, and any value other than AR, such as AP, counts as payables.
     */
    protected boolean isAr() {
        return "AR".equalsIgnoreCase(getParam());
    }

    private String getParam() {
        // The custom parameter wins. Otherwise a service app id of "ar" becomes "AR". When both
        // are empty the method throws, and so does every caller such as isAr and setFilter.
        String param = (String)this.getView().getFormShowParameter().getCustomParam(bizSystem);
        // 若当前业务单据未传，尝试手动取一下
        if (EmptyUtils.isEmpty(param)) {
            String serviceAppID = this.getView().getFormShowParameter().getServiceAppId();
            if (EmptyUtils.isEmpty(serviceAppID)) {
                throw new KDBizException(
                    String.format(ResManager.loadKDString("业务系统异常", "TerminalAdjustExchList_1", "fi-arapcommon")));
            }
            param = serviceAppID.toUpperCase();
        }
        return param;
    }

    /**
     * Checks run in this order: scheme not yet adjusted, org participates, org initialized, then
     * mode-specific checks on base currency, period and dates. Each failure throws KDBizException.
     */
    private void adjexchValidator(DynamicObject[] schemeArr, List<Object> orgList) {

        if (EmptyUtils.isEmpty(schemeArr)) {
            throw new KDBizException(
                String.format(ResManager.loadKDString("选中的数据不存在。", "TerminalAdjustExchList_0", "fi-arapcommon")));
        }

        // The service is built with the lower-case side name. It returns the scheme org ids and
        // each org's participate-in-adjustment flag.
        AdjExchService adjExchService = new AdjExchService(isAr() ? "ar" : "ap");
        List<Long> orgIds = adjExchService.getOrgIds(schemeArr);

        // 获取组织对应的【是否参与调汇】
        Map<Long, Boolean> orgAndParamMap = adjExchService.getIsParticipateInAdjExchMap(orgIds);
        // Collects the names of orgs whose flag is missing or false, one per line. For example,
        // two such orgs A and B give "A\nB\n", which fills the %s in one message.
        StringBuffer errorMessage = new StringBuffer();
        for (DynamicObject scheme : schemeArr) {
            // A scheme already adjusted stops the run at once, before the names are collected.
            if (scheme.getBoolean("isadjexch")) {
                throw new KDBizException(
                    String.format(ResManager.loadKDString("只有未调汇的组织才可以进行调汇，请取消调汇后重试。",
                        "TerminalAdjustExchList_9", "fi-arapcommon")));
            }
            DynamicObject org = scheme.getDynamicObject("org");
            Long orgId = (Long)org.getPkValue();
            if (orgAndParamMap.get(orgId) == null || !orgAndParamMap.get(orgId)) {
                errorMessage.append(org.getString("name"));
                errorMessage.append('\n');
            }
        }

        // 如果错误信息不为空，则抛出异常
        if (EmptyUtils.isNotEmpty(errorMessage) && errorMessage.length() > 1) {
            throw new KDBizException(
                String.format(
                    ResManager.loadKDString("以下组织：\n%s不参与调汇，请取消后重试。", "TerminalAdjustExchList_8",
                        "fi-arapcommon"),
                    errorMessage));
        }

        // Reference values from the first scheme. Every other scheme is compared against them
        // below.
        Long baseCurrencyStandard = (Long)schemeArr[0].getDynamicObject("basecurrency").getPkValue();
        DynamicObject periodStandard = schemeArr[0].getDynamicObject("period");
        Boolean isPeriod = schemeArr[0].getBoolean("isperiod");
        // An org with no init record produces no row here, so it skips both the initialization
        // check and the date checks further down.
        DynamicObject[] initArr = BusinessDataServiceHelper.load(getInitEntityKey(),
            "id,org,startperiod,curperiod,currentdate", new QFilter[] {new QFilter("org", "in", orgList)});
        // 未结束初始化的结算组织不允许调汇
        for (DynamicObject init : initArr) {
            // An empty current period means the org has not finished initialization.
            if (EmptyUtils.isEmpty(init.getDynamicObject("curperiod"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("组织“%s” 未结束初始化不允许调汇。",
                    "TerminalAdjustExchList_7", "fi-arapcommon", init.getDynamicObject("org").getString("name"))));
            }
        }
        // Period mode checks only that base currency matches and that every scheme is also in
        // period mode. No period or date comparison is made.
        if (isPeriod) {
            for (DynamicObject scheme : schemeArr) {
                if (!scheme.getDynamicObject("basecurrency").getPkValue().equals(baseCurrencyStandard)) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("存在本位币不相同的组织，无法同时调汇。", "TerminalAdjustExchList_2",
                            "fi-arapcommon")));
                }
                if (!scheme.getBoolean("isperiod")) {
                    throw new KDBizException(String.format(ResManager.loadKDString("存在调汇期间不相同的组织，无法同时调汇。",
                        "TerminalAdjustExchList_3", "fi-arapcommon")));
                }
            }
        } else {
            // Fixed-period mode needs a period on the reference scheme, because every scheme's
            // period is compared against it.
            if (EmptyUtils.isEmpty(periodStandard)) {
                throw new KDBizException(String.format(
                    ResManager.loadKDString("请维护选中数据的当前期间。", "TerminalAdjustExchList_6", "fi-arapcommon")));
            }
            Long periodStandardId = (Long)periodStandard.getPkValue();
            // When the reference period has no previous period, the previous-period check is
            // skipped and only the start-period check below applies.
            DynamicObject lastPeriod = PeriodHelper.getPrevPeriod(periodStandardId);
            Map<Long, Date> adjExchPeriodDateMap = new HashMap<>(16);
            // 上一期间不为空
            if (EmptyUtils.isNotEmpty(lastPeriod)) {
                // 验证所选组织的调汇期间上一期间状态是否为已调汇，不是则提示
                QFilter isAdjExchFilter = new QFilter("org.id", "in", orgList);
                // exists is true when any selected org still has an unadjusted scheme for the
                // previous period under the same business system.
                isAdjExchFilter.and(new QFilter("isadjexch", "=", false));
                QFilter periodFilter = new QFilter("period.id", "=", lastPeriod.getPkValue());
                QFilter isArFilter = new QFilter("bizsystem", "=", getParam());

                // 查出包含了上一期间并且isadjexch状态为false的所有组织的调汇方案
                boolean isAdjExchFlag =
                    QueryServiceHelper.exists(isAr() ? AR_ADJUSTEXCH : AP_ADJUSTEXCH, new QFilter[] {isAdjExchFilter,
                        periodFilter, isArFilter});
                if (isAdjExchFlag) {
                    throw new KDBizException(
                        String.format(
                            ResManager.loadKDString("选中组织调汇期间的上一期状态为已调汇时，才允许对当前期间调汇，请检查后重试。",
                                "TerminalAdjustExchList_4", "fi-arapcommon")));
                }
            }
            // Each scheme must match the reference base currency and period id. Its period end
            // date is recorded per org for the date checks that follow.
            for (DynamicObject scheme : schemeArr) {
                if (!scheme.getDynamicObject("basecurrency").getPkValue().equals(baseCurrencyStandard)) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("存在本位币不相同的组织，无法同时调汇。", "TerminalAdjustExchList_2",
                            "fi-arapcommon")));
                }
                DynamicObject period = scheme.getDynamicObject("period");
                if (EmptyUtils.isEmpty(period) || !periodStandardId.equals(period.getPkValue())) {
                    throw new KDBizException(String.format(ResManager.loadKDString("存在调汇期间不相同的组织，无法同时调汇。",
                        "TerminalAdjustExchList_3", "fi-arapcommon")));
                }
                // Maps org id to the end date of the adjustment period, which is then compared
                // with that org's init record.
                adjExchPeriodDateMap.put((Long)scheme.getDynamicObject("org").getPkValue(), period.getDate("enddate"));
            }

            // Collects orgs whose start period is the adjustment period itself. They have no
            // earlier period, so they are checked against schemes with period id 0.
            List<Long> stratPeriodOrgIds = new ArrayList<>(orgIds.size());
            for (DynamicObject init : initArr) {
                Long currentOrg = (Long)init.getDynamicObject("org").getPkValue();
                Date validatorDate = adjExchPeriodDateMap.get(currentOrg);
                Date curperiodEndDate = init.getDynamicObject("curperiod").getDate("enddate");
                Date currentDate = init.getDate("currentdate");
                Long startPeriodId = (Long)init.getDynamicObject("startperiod").getPkValue();
                // When the adjustment period ends before the org's current period ends, the period
                // lies behind the org and the run is refused.
                if (validatorDate.compareTo(curperiodEndDate) < 0) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("调汇期间早于结算组织的当前期间，无法调汇。",
                            "TerminalAdjustExchList_5", "fi-arapcommon")));
                }

                // The org's current date must be after the period end date. If the two are equal,
                // compareTo returns 0 and the run is refused as not closed.
                if (validatorDate.compareTo(currentDate) >= 0) {
                    throw new KDBizException(
                        String.format(
                            ResManager.loadKDString("调汇期间未关账，无法调汇。", "TerminalAdjustExchList_10", "fi-arapcommon")));
                }

                if (periodStandardId.equals(startPeriodId)) {
                    stratPeriodOrgIds.add(currentOrg);
                }
            }
            QFilter isAdjExchFilter = new QFilter("org.id", "in", stratPeriodOrgIds);
            isAdjExchFilter.and(new QFilter("isadjexch", "=", false));
            // Period id 0 selects schemes without a period. It stands in for the previous period
            // of orgs that start in the adjustment period.
            QFilter periodFilter = new QFilter("period.id", "=", 0);
            QFilter isArFilter = new QFilter("bizsystem", "=", getParam());

            // 起始期间的组织：查出期间为空并且isadjexch状态为false的调汇方案
            boolean periodIsAdjExchFlag =
                QueryServiceHelper.exists(isAr() ? AR_ADJUSTEXCH : AP_ADJUSTEXCH, new QFilter[] {isAdjExchFilter,
                    periodFilter, isArFilter});
            if (periodIsAdjExchFlag) {
                throw new KDBizException(
                    String.format(
                        ResManager.loadKDString("选中组织调汇期间的上一期状态为已调汇时，才允许对当前期间调汇，请检查后重试。",
                            "TerminalAdjustExchList_4", "fi-arapcommon")));
            }
        }
    }

    /*
     * 过滤组织：仅显示有权限且已初始化的组织
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The combo items are the permitted orgs that have an init record. getOrgFilterItems
        // throws when there are none, so the page cannot open with an empty org filter.
        super.filterContainerInit(args);
        // 有权限且已初始化的组织集合
        List<ComboItem> orgFilterItems = getOrgFilterItems(this.getFinishedSettingOrgs());
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Object initOrg = this.getView().getFormShowParameter().getCustomParam("initOrg");// 传入的组织值
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        if ("gl_periodclosedetails".equals(parentFormId)) {// 从关账明细打开时，组织不设默认值
            for (FilterColumn column : commonFilterColumns) {
                CommonFilterColumn control = (CommonFilterColumn)column;
                String fieldName = control.getFieldName();
                // Only the first column whose field name starts with "org" is changed.
                if (fieldName.startsWith("org")) {
                    control.setComboItems(orgFilterItems);
                    control.setDefaultValue("");
                    break;
                }
            }
            return;
        }
        for (FilterColumn column : commonFilterColumns) {
            CommonFilterColumn control = (CommonFilterColumn)column;
            String fieldName = column.getFieldName();
            if (fieldName.startsWith("org")) {
                control.setComboItems(orgFilterItems);
                // A passed-in initOrg becomes the default value, and in this case orgForPeriod is
                // not seeded.
                if (!ObjectUtils.isEmpty(initOrg)) {
                    control.setDefaultValue(initOrg.toString());
                } else {
                    Long orgId = RequestContext.get().getOrgId();
                    // contains tests the items against a new ComboItem with a placeholder caption
                    // and the current org id. The current org is the default only when that test
                    // passes.
                    ComboItem curOrgId = new ComboItem(new LocaleString("curOrg"), orgId.toString());
                    if (EmptyUtils.isNotEmpty(orgId) && orgFilterItems.contains(curOrgId)) {
                        control.setDefaultValue(orgId.toString());
                        // orgForPeriod is written only when absent, so a value already cached for
                        // this page is kept.
                        if (EmptyUtils.isEmpty(this.getPageCache().get("orgForPeriod"))) {
                            this.getPageCache().put("orgForPeriod", orgId.toString());
                        }
                    } else {
                        // Falls back to the first permitted org. The list cannot be empty here,
                        // because getOrgFilterItems throws on empty input.
                        String value = orgFilterItems.get(0).getValue();
                        control.setDefaultValue(value);
                        if (EmptyUtils.isEmpty(this.getPageCache().get("orgForPeriod"))) {
                            this.getPageCache().put("orgForPeriod", value);
                        }
                    }
                }
                break;
            }
        }
    }

    /*
     * 缓存组织值
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues =
            args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFilterValues = filterValues.get("customfilter");
        if (customFilterValues != null) {
            for (Map<String, List<Object>> map : customFilterValues) {
                // Only the custom-filter entry for org.id is used. Clearing the org selection
                // leaves the cache at "0".
                if (map.get("FieldName").get(0).equals("org.id")) {
                    this.getPageCache().put("orgForPeriod", "0");
                    List<Object> values = map.get("Value");
                    if (values != null && values.size() > 0) {
                        Object value = values.get(0);
                        if (value != null) {
                            String orgValue = value.toString();
                            if (orgValue != null && !orgValue.equals("")) {
                                // Only the first selected org is cached, even when several are
                                // chosen.
                                this.getPageCache().put("orgForPeriod", orgValue);
                            }
                        }
                    }
                }
            }
        }
    }

    // 期间F7按所选组织起始期间的期间类型过滤
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        if ("period.id".equals(args.getFieldName())) {
            // A cached "0" from a cleared org filter also passes this check and is queried as org
            // id 0.
            String orgForPeriod = this.getPageCache().get("orgForPeriod");
            if (orgForPeriod != null && !orgForPeriod.equals("")) {
                // Here any value other than AP selects ar_init, while getInitEntityKey treats any
                // value other than AR as AP.
                String entityInit = "AP".equalsIgnoreCase(getParam()) ? "ap_init" : "ar_init";
                QFilter[] filters = {new QFilter("org", "in", Long.parseLong(orgForPeriod))};
                DynamicObject finishSettingInitInfo =
                    BusinessDataServiceHelper.loadSingle(entityInit, "startperiod", filters);
                if (finishSettingInitInfo != null) {
                    DynamicObject startPeriod = finishSettingInitInfo.getDynamicObject("startperiod");
                    if (startPeriod != null) {
                        // Limits the period lookup to the period type of the org's start period.
                        // Without an init record or a start period, no condition is added.
                        args.getQfilters().add(new QFilter("periodtype", "=", startPeriod.getLong("periodtype.id")));
                    }
                }
            }
        }
    }

    /* 将组织集合转化为过滤条件项的集合 */
    private List<ComboItem> getOrgFilterItems(List<DynamicObject> orgs) {
        List<ComboItem> orgItems = new ArrayList<>();
        if (orgs != null && orgs.size() > 0) {
            for (DynamicObject org : orgs) {
                // Each org becomes an item captioned with its name and valued with its id as a
                // string. That string form is what filterContainerInit compares and stores.
                orgItems.add(new ComboItem(new LocaleString(org.getString("name")), org.getString("id")));
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("当前不存在已经结束初始化的组织。", "AdjustExchangeList_7",
                "fi-arapcommon"));
        }
        return orgItems;
    }

    private List<DynamicObject> getFinishedSettingOrgs() {
        // finishedSettingOrgs存放符合条件的组织对象；orgs存放员工有权限的全部组织对象
        List<DynamicObject> finishedSettingOrgs = new LinkedList<>();
        Long userId = RequestContext.get().getCurrUserId();
        // Falls back to AP when the side is empty. The value is used both for the permission app
        // id and for choosing the init entity.
        String param = ObjectUtils.isEmpty(this.getParam()) ? "AP" : this.getParam();
        DynamicObjectCollection orgs =
            getAuthorizedBankOrg(userId, isAr() ? AR_ADJUSTEXCH : AP_ADJUSTEXCH, "47150e89000000ac",
                "fisaccounting", param);

        // 在已经权限过滤的组织中，过滤出已经完成设置的组织作为查询条件
        String entityInit = "AP".equalsIgnoreCase(param) ? "ap_init" : "ar_init";
        // Orgs without an init record drop out. The result holds the org references read from the
        // init rows, not the bos_org rows loaded above.
        QFilter[] filters = {new QFilter("org", "in", getIdList(orgs))};
        DynamicObject[] finishSettingInitInfos = BusinessDataServiceHelper.load(entityInit, "org", filters);
        for (DynamicObject info : finishSettingInitInfos) {
            finishedSettingOrgs.add(info.getDynamicObject("org"));
        }
        return finishedSettingOrgs;
    }

    /*
     * 获取用户有权限的业务单元
     */
    public static DynamicObjectCollection getAuthorizedBankOrg(Long userID, String entityID,
        String permissionItem, String attributes, String appID) {
        // 取业务单元权限
        HasPermOrgResult result =
            PermissionServiceHelper.getAllPermOrgs(userID, appID.toLowerCase(), entityID, permissionItem);

        QFilter enableFilter = new QFilter("enable", "=", true);
        QFilter functionFilter = new QFilter(attributes, "=", true);

        Map<Object, DynamicObject> orgMap;
        // With all-org permission, every enabled org with the function flag is returned. Otherwise
        // the same query is limited to the permitted org ids.
        if (result.hasAllOrgPerm()) {
            // 查出启用且具备指定职能的组织
            orgMap = BusinessDataServiceHelper.loadFromCache("bos_org",
                new QFilter[] {enableFilter, functionFilter});
        } else {
            // 在有权限的组织中查出启用且具备指定职能的组织
            List<Long> orgIdList = result.getHasPermOrgs();
            QFilter pkFilter = new QFilter("id", "in", orgIdList);
            orgMap = BusinessDataServiceHelper.loadFromCache("bos_org",
                new QFilter[] {enableFilter, functionFilter, pkFilter});
        }

        DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");
        // Wraps the cached rows in a collection typed as bos_org, in the map's iteration order, so
        // callers can treat it as a List.
        DynamicObjectCollection orgColl = new DynamicObjectCollection(orgType, null);

        for (DynamicObject org : orgMap.values()) {
            orgColl.add(org);
        }
        return orgColl;
    }

    public static List<Long> getIdList(List<DynamicObject> orgList) {
        // Reads each org's id as a long, keeping the input order. The result is used only as the
        // value list of an "in" filter.
        List<Long> idList = new ArrayList<>(orgList.size());
        for (DynamicObject org : orgList) {
            idList.add(org.getLong("id"));
        }
        return idList;
    }
}
