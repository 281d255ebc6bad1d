/*
 * List plugin base for close-account records. It narrows the org filter to the orgs returned by
 * getFinishedSettingOrgs. It opens a modal settings form to close or anti-close the selected rows,
 * and turns a hyperlink on an entry into a list of the matching bills. A page-cache flag,
 * SELECT_ALL_ORG, is set on first open and whenever a search has an empty org value; it makes
 * setFilter restrict rows to those orgs. When custom param source is PeriodCloseDetail, the org
 * filter is fixed to the passed org and the passed serialized filter is applied instead. Close and
 * anti-close run through showCloseAccountsSettingView and then closedCallBack, which runs the
 * operation with the returned date and refreshes.
 */
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.CloseAccountHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.ViewUtils;

import org.apache.commons.lang.StringUtils;

/**
 * <p/>
 * 【关账列表插件基类】
 * <p/>
 */
public abstract class AbstractCloseAccountList extends AbstractListPlugin {
    /*
     【成员变量】
    */
    private static final String IS_FIRST_OPEN = "isFirstOpen";
    /**
     * Page-cache marker that the org filter is on "all". setFilter checks only whether the key is
     * present, not its value.
     */
    private static final String SELECT_ALL_ORG = "select_all_org";
    /**
     * 关账
     */
    protected static final String OP_CLOSE_ACCOUNT = "closeaccount";
    /**
     * 反关账
     */
    protected static final String OP_ANTI_CLOSE_ACCOUNT = "anticloseaccount";
    /**
     * 打开指定列表
     */
    private static final String OP_OPEN_OTHER_LIST = "openotherlist";

    /*
     【抽象方法】
    */
    protected abstract List<DynamicObject> getFinishedSettingOrgs();

    /**
     * Entity name of the close records. isAr compares it with ar_closeaccount, and the hyperlink
     * handler queries it.
     */
    protected abstract String getCloseAccountEntity();

    /**
     * Permission item that must pass before a hyperlink opens a bill list.
     */
    protected abstract String getViewPermissionItemId();

    /**
     * Builds one combo item per org, holding its name and its id as a string. With null or no orgs
     * it returns a single placeholder item with value "0", so the list is never empty.
     */
    private List<ComboItem> getOrgFilterItems(List<DynamicObject> orgs) {
        List<ComboItem> orgItems = new ArrayList<>(64);
        if (orgs != null && orgs.size() > 0) {
            for (DynamicObject org : orgs) {
                orgItems.add(new ComboItem(new LocaleString(org.getString("name")), org.getString("id")));
            }
        } else {
            orgItems.add(new ComboItem(new LocaleString(""), "0"));
        }
        return orgItems;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        //关账明细调用可能为联动打开
        super.filterContainerInit(args);
        // A period-close detail link passes source, org and a serialized filter in custom params.
        // In that case the panel keeps only the org column, fixed to that org and made mandatory.
        ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        boolean isOpenByHyperLink = "PeriodCloseDetail".equals(customParams.get("source"));
        if (isOpenByHyperLink) {
            String orgPk = customParams.get("org").toString();
            DynamicObject orgInfo = BusinessDataServiceHelper.loadSingleFromCache(orgPk, "bos_org", "name");
            List<FilterColumn> custFilterColumns = new ArrayList<>();
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilter.getFieldName();
                // Names such as org.id are cut at the first dot, so only the base name "org" is
                // compared.
                if (StringUtils.indexOf(fieldName, ".") != -1) {
                    fieldName = StringUtils.substringBefore(commonFilter.getFieldName(), ".");
                }
                if (!"org".equals(fieldName)) {
                    continue;
                }
                commonFilter.getComboItems().clear();
                List<ComboItem> comboItems = new ArrayList<>();
                comboItems.add(new ComboItem(new LocaleString(orgInfo.getLocaleString("name").getLocaleValue()), orgPk));
                commonFilter.setMustInput(true);
                commonFilter.setComboItems(comboItems);
                commonFilter.setDefaultValue(orgPk);
                custFilterColumns.add(commonFilter);
                break;
            }
            // All other common filter columns are dropped. The panel ends up with just the org
            // column, or with none if no org column was found.
            args.getCommonFilterColumns().clear();
            args.getCommonFilterColumns().addAll(custFilterColumns);
            return;
        }
        List<ComboItem> orgFilterItems = this.getOrgFilterItems(this.getFinishedSettingOrgs());
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            // On a normal open, the first column whose name starts with "org" gets the combo
            // items. The "all orgs" default and SELECT_ALL_ORG are applied only once per page,
            // guarded by IS_FIRST_OPEN, so later re-inits keep the user's choice.
            if (filterColumn.getFieldName().startsWith("org")) {
                ((CommonFilterColumn) filterColumn).setComboItems(orgFilterItems);
                if (getPageCache().get(IS_FIRST_OPEN) == null) {
                    getPageCache().put(IS_FIRST_OPEN, "false");
                    //setDefaultValue "" 为"全部"组织
                    filterColumn.setDefaultValue("");
                    getPageCache().put(SELECT_ALL_ORG, "true");
                }
                break;
            }
        }

    }

    /**
     * 过滤面板搜索按钮单击事件
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Tracks whether the user picked "all" orgs. For an org field, an empty first value sets
        // SELECT_ALL_ORG and any other value clears it; setFilter reads the flag on the next load.
        Map<String, List<Object>> currentCommonFilter = args.getSearchClickEvent().getCurrentCommonFilter();
        if (currentCommonFilter != null) {
            Object fieldName = currentCommonFilter.get("FieldName").get(0);
            List<Object> value = currentCommonFilter.get("Value");
            if (fieldName.toString().startsWith("org")) {
                if (!value.isEmpty() && "".equals(value.get(0))) {
                    getPageCache().put(SELECT_ALL_ORG, "true");
                } else {
                    getPageCache().remove(SELECT_ALL_ORG);
                }
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // The org F7 list is limited to the ids from getFinishedSettingOrgs, matching the combo
        // items built at init.
        if ("org.id".equals(args.getFieldName())) {
            List<DynamicObject> finishedSettingOrgs = getFinishedSettingOrgs();
            args.getQfilters().add(new QFilter("id", QCP.in, finishedSettingOrgs.stream().map(org -> org.getLong("id")).collect(Collectors.toSet())));
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        boolean isOpenByHyperLink = "PeriodCloseDetail".equals(customParams.get("source"));
        if (isOpenByHyperLink) {
            // In link mode only the passed serialized filter is added, and the all-orgs
            // restriction is skipped.
            e.getQFilters().add(QFilter.fromSerializedString(customParams.get("filter").toString()));
        } else {
            e.getMainOrgQFilter();
            List<QFilter> qFilters = e.getQFilters();
            // When "all" is selected, rows are still limited by an in-filter on the ids of the
            // orgs from getFinishedSettingOrgs.
            if (getPageCache().get(SELECT_ALL_ORG) != null) {
                List<DynamicObject> finishedSettingOrgs = getFinishedSettingOrgs();
                List<Long> finishedSettingOrgIds = new ArrayList<>(64);
                for (DynamicObject dy : finishedSettingOrgs) {
                    finishedSettingOrgIds.add(dy.getLong("id"));
                }
                qFilters.add(new QFilter("org", QCP.in, finishedSettingOrgIds));
            }
        }

    }

    /**
     * @param operationKey       操作标识（关账/反关账）
     * @param closeAccountEntity 关账表名
     * @param settingEntity      关账参数设置界面
     */
    protected void showCloseAccountsSettingView(String operationKey, String closeAccountEntity, String settingEntity) {
        // Works on the rows checked in the billlistap list. If none are checked, it shows a tip
        // and stops.
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if (selectedRows.size() == 0) {
            // 未选择要执行「关账」｜「反关账」操作的数据。
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002", "AbstractCloseAccountList_0", "fi-arapcommon", new Object[0]));
            return;
        }
        String caption = null;
        // 切换提示基准
        if (OP_CLOSE_ACCOUNT.equals(operationKey)) {
            caption = ResManager.loadKDString("\u5173\u8d26", "AbstractCloseAccountList_1", "fi-arapcommon", new Object[0]);
        } else {
            caption = ResManager.loadKDString("\u53cd\u5173\u8d26", "AbstractCloseAccountList_2", "fi-arapcommon", new Object[0]);
        }
        // 判断组织是否启用
        DynamicObject[] infos = BusinessDataServiceHelper.load(closeAccountEntity, "isfinishinit,org", new QFilter[]{new QFilter("id", QCP.in, selectedRows.getPrimaryKeyValues())});
        for (DynamicObject info : infos) {
            if (!info.getBoolean("isfinishinit")) {   //未启用
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("\u7ec4\u7ec7%1$s\u6ca1\u6709\u542f\u7528\uff0c\u65e0\u6cd5\u8fdb\u884c%2$s\u64cd\u4f5c\u3002", "AbstractCloseAccountList_3", "fi-arapcommon", new Object[0]), info.getDynamicObject("org").getString("name"), caption));
                return;
            }
        }

        // 打开「关账设置」|「反关账设置」
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(settingEntity);
        fsp.setCaption(caption);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The settings form receives the selected keys and the operation key. The close callback
        // uses the operation key as its action id, which lets closedCallBack tell close from
        // anti-close.
        fsp.setCustomParam("pks", selectedRows.getPrimaryKeyValues());
        fsp.setCustomParam("operation", operationKey);
        CloseCallBack ccb = new CloseCallBack(this, operationKey);
        fsp.setCloseCallBack(ccb);
        this.getView().showForm(fsp);
    }

    /**
     * 「关账设置」｜「反关账设置」窗口回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Callbacks from other forms, including OP_OPEN_OTHER_LIST, are ignored here.
        String actionId = closedCallBackEvent.getActionId();
        if (!(OP_CLOSE_ACCOUNT.equals(actionId) || OP_ANTI_CLOSE_ACCOUNT.equals(actionId))) {
            return;
        }
        Object returnData = closedCallBackEvent.getReturnData();
        // Null return data means the settings form closed without a date, so no operation runs.
        if (returnData == null) {
            return;
        }
        // 返回选定日期
        String aimDateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(returnData);
        OperateOption param = OperateOption.create();
        // The formatted date reaches the operation as the variable closedate or anticlosedate,
        // depending on the action.
        if (OP_CLOSE_ACCOUNT.equals(actionId)) {
            param.setVariableValue("closedate", aimDateStr);
        } else {
            param.setVariableValue("anticlosedate", aimDateStr);
        }
        // 切换操作，以显示「关账」｜「反关账」结果
        this.getView().invokeOperation(actionId, param);
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        //禁止单据界面显示
        e.setCancel(true);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The default hyperlink action is cancelled and replaced by the handling below.
        args.setCancel(true);
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        int rowIndex = args.getHyperLinkClickEvent().getRowIndex();
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        long entryKey = 0;
        // Finds the clicked row's entry key by matching the event's row index to each selected
        // row's row key. If none matches, entryKey stays 0.
        for (ListSelectedRow row : selectedRows) {
            int rowKey = row.getRowKey();
            if (rowIndex == rowKey) {
                entryKey = (long) row.getEntryPrimaryKeyValue();
                break;
            }
        }

        // Loads the record's org and current date with the entry's bill type, status and due date.
        // These drive the permission check and every drill-down filter.
        DynamicObject entry = QueryServiceHelper.queryOne(this.getCloseAccountEntity(), "id,org.id,org.number,entryentity.id,entryentity.billtype,entryentity.status,entryentity.duedate,currentdate",
                new QFilter[]{new QFilter("entryentity.id", "=", entryKey)});
        long orgId = entry.getLong("org.id");
        String billType = entry.getString("entryentity.billtype");
        //查看权限校验
        if (!BaseDataHelper.checkCurrentUserPermission(orgId, (this.isAr()) ? "ar" : "ap", billType.split("[-]")[0], this.getViewPermissionItemId())) {
            String entityName = MetadataServiceHelper.getDataEntityType(billType).getDisplayName().getLocaleValue();
            String message = String.format(ResManager.loadKDString("\u60a8\u6ca1\u6709%1$s%2$s\u7684\u67e5\u770b\u6743\u9650\u3002", "AbstractCloseAccountList_4", "fi-arapcommon", new Object[0]), entry.getString("org.number"), entityName);
            this.getView().showErrorNotification(message);
            return;
        }
        //原始单列表
        boolean isSimBill = "sim_original_bill".equals(billType);
        if (isSimBill) {
            List<Object> simBillIds = this.querySImBill(orgId, entry.getDate("entryentity.duedate"), entry.getDate("currentdate"));
            ViewUtils.openListPageWithPks(this.getView(), billType, simBillIds, "");
            return;
        }
        //发票特殊处理
        if (billType.contains("invoice")) {
            List<Object> billIds = this.queryInvoiceIds(this.isAr(), orgId, entry.getDate("entryentity.duedate"), entry.getDate("currentdate"), entry.getString("entryentity.status"));
            String entityName = (this.isAr()) ? "ar_invoice" : "ap_invoice";
            ViewUtils.openListPageWithPks(this.getView(), entityName, billIds, "");
            return;
        }
        // Every other bill type gets a list parameter built by CloseAccountHelper from the side,
        // type, org, status and both dates.
        ListShowParameter lsp = CloseAccountHelper.getListShowParameter(this.isAr(), billType, orgId,
                entry.getString("entryentity.status"), entry.getDate("entryentity.duedate"), entry.getDate("currentdate"));

        //沿用当前页面的打开方式
        ShowType showType = getView().getFormShowParameter().getFormConfig().getShowType();
        lsp.getOpenStyle().setTargetKey(getView().getFormShowParameter().getOpenStyle().getTargetKey());
        lsp.getOpenStyle().setShowType(showType);
        lsp.setAppId(getView().getFormShowParameter().getAppId());
        CloseCallBack ccb = new CloseCallBack(this, OP_OPEN_OTHER_LIST);
        lsp.setCloseCallBack(ccb);
        // The list is marked as already permitted, which relies on the permission check above.
        lsp.setHasRight(true);
        this.getView().showForm(lsp);
    }

    /**
     * 查询发票--联查
     */
    private List<Object> queryInvoiceIds(boolean isAr, long orgId, Date duedate, Date currentdate, String billStatus) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("billstatus", "=", billStatus));
        // Invoices must match the org and the entry status. Their date field, bizdate when isAr
        // and issuedate otherwise, must be at most the formatted due date and at least the current
        // date.
        String dateFieldName = (isAr) ? "bizdate" : "issuedate";
        filters.add(new QFilter(dateFieldName, "<=", DateUtils.getDataFormat(duedate, false)));
        filters.add(new QFilter(dateFieldName, ">=", currentdate));

        String entityName = (isAr) ? "ar_invoice" : "ap_invoice";
        return QueryServiceHelper.queryPrimaryKeys(entityName, filters.toArray(new QFilter[0]), "", -1);
    }

    /**
     * 查询原始单--联查
     */
    private List<Object> querySImBill(long orgId, Date duedate, Date currentdate) {
        // Returns a new empty list when nothing matches, otherwise the query's own list.
        List<Object> ids = new ArrayList<>(8);
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("orgid", "=", orgId));
        filters.add(new QFilter("issuetime", ">=", currentdate));
        filters.add(new QFilter("issuetime", "<=", duedate));
        // Only the org and the issue-time window come from the entry; the remaining conditions are
        // fixed constants.
        filters.add(new QFilter("validstate", "=", "2"));
        filters.add(new QFilter("billsourcetype", "=", "A"));
        filters.add(new QFilter("unpushamount", "!=", BigDecimal.ZERO));

        List<Object> simBill = QueryServiceHelper.queryPrimaryKeys("sim_original_bill", filters.toArray(new QFilter[0]), "", -1);
        if (!simBill.isEmpty()) {
            ids = simBill;
        }
        return ids;
    }

    /**
     * True only for ar_closeaccount, so every other close entity takes the "ap" paths.
     */
    protected boolean isAr() {
        return "ar_closeaccount".equals(this.getCloseAccountEntity());
    }
}
