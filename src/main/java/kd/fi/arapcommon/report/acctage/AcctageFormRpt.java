/*
 * Drives the receivable or payable aging report form, choosing the side from the form id:
 * "ar_acctagerpt" means receivable and any other id means payable. While filters are being set, it
 * limits the organization and bill type pickers and fills the comparison-date combo with the
 * header date fields that every source entity in scope shares. At query time, verifyQuery checks
 * the required filters and aging groups, beforeQuery resolves the groups and builds the amount
 * columns, afterCreateColumn hides dimension columns, and packageData relabels subtotal and total
 * rows. Clicking an aging cell opens the same report with row values in custom params, and
 * beforeBindData there copies them into the filters and searches. The page-cache key "groups"
 * holds the chosen aging groups as JSON and is shared by the group-setting callback, validation,
 * querying and drill-down.
 */
package kd.fi.arapcommon.report.acctage;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;

import org.apache.commons.lang.StringUtils;

/**
 * @className: AcctageFormRpt
 * @description: 账龄报表
 */
public class AcctageFormRpt extends AbstractReportFormPlugin implements HyperLinkClickListener {
    /**
     * Field keys whose text is blanked on subtotal rows. packageData builds it on the first
     * subtotal row from the sum dimensions, minus currency, basecurrency and asstact. Nothing
     * shown resets it, so it keeps the first query's dimensions for the life of this plugin
     * instance.
     */
    private Set<String> displayClearFields;

    @Override
    public void registerListener(EventObject e) {
        // The toolbar listener routes clicks to itemClick, where only "groupset_btn" is handled,
        // and the list listener routes cell links to hyperLinkClick.
        Toolbar toolBar = this.getControl("toolbarap");
        toolBar.addItemClickListener(this); // 按钮点击事件

        ReportList list = this.getControl("reportlistap");
        list.addHyperClickListener(this);// 列表单据超链接相应

        BasedataEdit orgEdit = this.getControl("orgs");
        // The organization picker lists only the orgs returned by OrgHelper for this form, the
        // fixed key and the AR/AP flag. initDefaultQueryParam and beforeQuery call the same
        // lookup, so the picker and the defaults draw on one set.
        orgEdit.addBeforeF7SelectListener(listener -> {
            ListShowParameter formShowParameter = (ListShowParameter) listener.getFormShowParameter();
            List<Object> orgIds = DynamicObjectHelper.getIdList(
                    OrgHelper.getAuthorizedInitializedOrgs(getFormKey(),
                            "47150e89000000ac", isAr()));
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgIds));
        });
        BasedataEdit billTypeEdit = this.getControl("billtypes");
        // The bill type picker is filtered by billformid against the current data range. For
        // example, on the payable side with "ALL", the filter is billformid in (ap_finapbill,
        // ap_busbill); any other value is used as the only entry.
        billTypeEdit.addBeforeF7SelectListener(listener -> {
            ListShowParameter formShowParameter = (ListShowParameter) listener.getFormShowParameter();
            String billScope = (String) getModel().getValue("sourceentity");
            List<String> billScopes = new LinkedList<>();
            if ("ALL".equals(billScope)) {
                if (isAr()) {
                    billScopes.add("ar_finarbill");
                    billScopes.add("ar_busbill");
                } else {
                    billScopes.add("ap_finapbill");
                    billScopes.add("ap_busbill");
                }
            } else {
                billScopes.add(billScope);
            }
            formShowParameter.getListFilterParameter().setFilter(new QFilter("billformid", "in", billScopes));
        });
    }

    /**
     * 默认查询条件（结算组织是过滤项）
     *
     * @param queryParam
     */
    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        // When no org is set, it defaults to the current org if that org is authorized, otherwise
        // to the first authorized org. For example, current org 100 and authorized [200, 300]
        // gives 200. If the authorized list is empty, orgs stays empty and verifyQuery later
        // rejects the query.
        if (EmptyUtils.isEmpty(getModel().getValue("orgs"))) { // 有可能是超链接打开
            List<DynamicObject> authorizedInitializedOrgs =
                    OrgHelper.getAuthorizedInitializedOrgs(getFormKey(),
                            "47150e89000000ac", isAr());
            List<Object> orgIds = DynamicObjectHelper.getIdList(authorizedInitializedOrgs);
            if (!orgIds.isEmpty()) {
                long orgId = RequestContext.get().getOrgId();
                if (!orgIds.contains(orgId)) {
                    orgId = (Long) orgIds.get(0);
                }
                getModel().setValue("orgs", new Object[]{orgId});
            }
        }
        // The combo items depend on sourceentity and are rebuilt here, which also resets
        // "standard" to bizdate. The sum-setting panel is then synced with showbybill.
        setCompareDateComboItems();
        setSumSettingVisibility();
    }

    /**
     * Shows "sumsetting" only while showbybill is true. The value is cast to a primitive boolean,
     * so the field must hold a non-null Boolean.
     */
    private void setSumSettingVisibility() {
        boolean showSumRow = (boolean) getModel().getValue("showbybill");
        this.getView().setVisible(showSumRow,"sumsetting");
    }

    /**
     * 属性值改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // A data-range change rebuilds the comparison-date options, because the allowed date
        // fields are the ones shared by the entities in the new scope.
        if ("sourceentity".equals(key)) {
            setCompareDateComboItems();  // 根据数据返回类型设定标准下拉的选项值
            Object billScope = getModel().getValue("sourceentity");
            // Bill types are cleared only for a single named entity, since the bill type picker
            // now filters to that entity. Choosing "ALL" keeps the current selection.
            if ("ar_finarbill".equals(billScope) ||
                    "ar_busbill".equals(billScope) ||
                    "ap_finapbill".equals(billScope) ||
                    "ap_busbill".equals(billScope)) {
                getModel().setValue("billtypes", new Object[]{}); // 清空单据类型
            }
            // For the two finance bill entities, onlycontainsamount is forced to false. For
            // business bills and "ALL", the user's choice is left alone.
            if("ar_finarbill".equals(billScope)||
                    "ap_finapbill".equals(billScope)){
                getModel().setValue("onlycontainsamount",Boolean.FALSE);
            }
        } else if ("showbybill".equals(key) || "showlocalamt".equals(key)) {
            setSumSettingVisibility();
        }
    }

    /**
     * 页面初始化（绑定数据）前动作
     *
     * @param e
     */
    @Override
    public void beforeBindData(final EventObject e) {
        // Visibility is synced before the early returns, so it runs on every bind, including plain
        // opens that have no custom params.
        super.beforeBindData(e);
        setSumSettingVisibility();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter == null) {
            return;
        }
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (customParams == null) {
            return;
        }
        Boolean isOpenByHyperlink = (Boolean) customParams.get("isopenbyhyperlink");
        // Only a report opened from an aging-cell link carries this flag, which getCustomParams
        // sets to TRUE. A missing or false flag leaves the filters as they are.
        if (isOpenByHyperlink != null && isOpenByHyperlink) { // 超链接打开的，带入打开条件
            setQueryConditionDeassign(customParams);
        }
    }

    /**
     * 超链接打开带入参数
     */
    private void setQueryConditionDeassign(Map<String, Object> customParams) {
        // The parent view's model supplies the value for any filter the clicked row did not give,
        // so the drill-down report inherits the parent's other filters. A parent view and a
        // "rowData" map must be present.
        IDataModel parentModel = this.getView().getParentView().getModel();
        List<String> filterFieldKeys = getFilterFieldKeys();
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(this.getView().getEntityId());
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        Map<String, Object> rowData = (Map<String, Object>) customParams.get("rowData");
        // The groups are cached before search() runs at the end. That search goes through
        // verifyQuery and beforeQuery, which read this cache key. The drilled report therefore
        // uses the parent's groups and not the saved setting.
        if (EmptyUtils.isNotEmpty(customParams.get("groups"))) {
            String groups = (String) customParams.get("groups");
            this.getPageCache().put("groups", groups);
        }
        for (String originalFieldKey : filterFieldKeys) {
            Object value = null;
            String propKey = originalFieldKey;
            // The "q_" prefixed filter fields read the prefixed row key when it is present, and
            // otherwise the row key without the prefix. The customer, supplier and user fields all
            // read the row's counterparty.
            if (originalFieldKey.startsWith("q_") && !rowData.containsKey(originalFieldKey)) {
                propKey = originalFieldKey.substring(2);
            } else if ("bd_customer".equals(originalFieldKey)
                    || "bd_supplier".equals(originalFieldKey) || "bos_user".equals(originalFieldKey)) {
                propKey = "asstact";
            }

            // A key that is present but mapped to null counts as no value here.
            if (rowData.get(propKey) != null) {
                value = rowData.get(propKey);
            }

            // If the row gives nothing, or an empty value, the parent's current value for the same
            // filter key is used, unchanged apart from the multi-select conversion below.
            if (ObjectUtils.isEmpty(value)) {
                value = parentModel.getValue(originalFieldKey);
            }
            IDataEntityProperty prop = properties.get(originalFieldKey);
            // Multi-select base data filters expect an array of primary keys, so collections,
            // single objects and id maps are converted before setValue.
            if (prop instanceof MulBasedataProp) {
                value = getMutlBasedataPks(value);
            }
            this.getModel().setValue(originalFieldKey, value);
        }
        // Forcing showbybill to true turns off the hyperlinks on the original-currency aging
        // columns in createColumns, so the drilled report cannot drill again. Hiding
        // "groupset_btn" keeps the cached groups from being replaced.
        this.getModel().setValue("showbybill", Boolean.TRUE); // 显示小计
        this.getView().setVisible(Boolean.FALSE, new String[]{"groupset_btn"}); // 隐藏 分组设置按钮
        ReportFilter control = this.getControl("reportfilterap");
        // Starts the query straight away, so the drill-down report opens with results and the user
        // does not have to press search.
        control.search();

    }

    /**
     * 如果是多选基础资料值，需要转为数组
     */
    private Object getMutlBasedataPks(Object value) {
        // Converts a value to a primary-key array. A collection gives the "fbasedataid" key of
        // each row, a single object gives a one-element array, and a map gives its "id" parsed as
        // a Long, for example {"id": "123"} gives [123L]. Other values, including null and
        // existing arrays, are returned unchanged. A map must contain "id".
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection temCollectionValue = (DynamicObjectCollection) value;
            List<Object> pks = new ArrayList<>(((DynamicObjectCollection) value).size());
            for (DynamicObject eachValue : temCollectionValue) {
                pks.add(eachValue.getDynamicObject("fbasedataid").getPkValue());
            }
            value = pks.toArray(new Object[]{});
        } else if (value instanceof DynamicObject) {
            value = new Object[]{((DynamicObject) value).getPkValue()};
        } else if (value instanceof Map) {
            Object id = ((Map) value).get("id");
            value = new Object[]{Long.valueOf(id.toString())};
        }
        return value;
    }

    /**
     * Collects the control keys of the common and the extra filter panels, in that order.
     * setQueryConditionDeassign uses each key directly as a model property key.
     */
    private List<String> getFilterFieldKeys() {
        Container commFilterContainer = this.getView().getControl("reportcommfilterpanelap");
        Container moreFilterContainer = this.getView().getControl("reportmorefilterpanelap");
        List<Control> filterItems = new ArrayList<>();
        filterItems.addAll(commFilterContainer.getItems());
        filterItems.addAll(moreFilterContainer.getItems());
        List<String> filterFieldKeys = filterItems.stream().
                map(Control::getKey).collect(Collectors.toList());
        return filterFieldKeys;
    }

    /**
     * Builds the comparison-date options from the date properties common to every entity in scope,
     * matched by property name. For "ALL" on the receivable side, ar_finarbill's date fields are
     * kept only if ar_busbill also has a field of the same name.
     */
    private void setCompareDateComboItems() {
        String sourceEntity = (String) getModel().getValue("sourceentity");
        String[] allSourceEntityKeys = null;
        if ("ALL".equals(sourceEntity)) {
            if (isAr()) {
                allSourceEntityKeys = new String[]{"ar_finarbill",
                        "ar_busbill"};
            } else {
                allSourceEntityKeys = new String[]{"ap_finapbill",
                        "ap_busbill"};
            }
        } else {
            allSourceEntityKeys = new String[]{sourceEntity};
        }
        List<DateTimeProp> datePropIntersection = null;
        // The first entity's list is used as the starting set, and each later entity removes names
        // it lacks, in place, through iterator.remove. With a single entity, no pruning happens.
        for (String entityKey : allSourceEntityKeys) {
            List<DateTimeProp> dateProps = EntityMetadataUtils.getDateProps(entityKey);
            if (datePropIntersection == null) {
                datePropIntersection = dateProps;
            } else {
                Iterator<DateTimeProp> iterator = datePropIntersection.iterator();
                while (iterator.hasNext()) {
                    DateTimeProp next = iterator.next();
                    boolean contains = false;
                    for (DateTimeProp p : dateProps) {
                        if (p.getName().equals(next.getName())) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        iterator.remove();
                    }
                }
            }
        }
        List<ComboItem> comboItems = new ArrayList<>(64);
        for (DateTimeProp prop : datePropIntersection) {
            String value = prop.getName();
            // Audit-style timestamps and a few specific date fields are left out of the choices,
            // as the inline comment lists.
            if (StringUtils.contains(value, "createtime") || StringUtils.contains(value, "modifytime") ||
                    StringUtils.contains(value, "updatetime") ||
                    "auditdate".equals(value) || "exratedate".equals(value) ||
                    "premduedate".equals(prop.getName())) { // 排除创建、修改、更新时间及 auditdate、exratedate、premduedate 字段
                continue;
            }
            IDataEntityType parent = prop.getParent();
            String displayName = prop.getDisplayName().getLocaleValue();
            // Only header-level dates are offered; fields whose parent is an entry type are
            // skipped.
            if (parent instanceof EntryType) {
                continue;
            } else {
                // Each option shows the localized pattern "按%s" filled with the field's display
                // name, and its value is the property name. createColumns and
                // EntityMetadataUtils.getProperty later use that value as a field key.
                ComboItem comboItem = new ComboItem(new LocaleString(ResManager.loadKDString("按%s",
                        "AcctageFormRpt_0", "fi-arapcommon", new Object[]{displayName})), value);
                comboItems.add(comboItem);
            }
        }
        ComboEdit comboEdit = this.getControl("standard");
        comboEdit.setComboItems(comboItems);
        // Every rebuild resets the selection to bizdate, so a data-range change drops the user's
        // earlier comparison date.
        getModel().setValue("standard", "bizdate");
    }


    /**
     * 校验查询参数
     *
     * @param queryParam
     * @return
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        // Checks run in a fixed order, and the first failing one shows its tip and stops. The
        // order is org, date, standard, data range, subtotal dimensions, then aging groups.
        DynamicObjectCollection orgs = queryParam.getFilter().
                getDynamicObjectCollection("orgs");
        if (orgs == null || orgs.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“结算组织”。",
                    "AcctageFormRpt_1", "fi-arapcommon", new Object[]{}), 3000);
            return false;
        }
        if (filterInfo.getString("date") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请指定查询日期。",
                    "AcctageFormRpt_2", "fi-arapcommon", new Object[]{}));
            return false;
        }
        if (filterInfo.getString("standard") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择账龄计算标准。",
                    "AcctageFormRpt_3", "fi-arapcommon", new Object[]{}));
            return false;
        }
        if (filterInfo.getString("sourceentity") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据范围。",
                    "AcctageFormRpt_4", "fi-arapcommon", new Object[]{}));
            return false;
        }
        // 校验小计维度是否包含在统计维度中
        AcctageCustomizer acctageCustomSettingHelper = new AcctageCustomizer(queryParam);
        if (acctageCustomSettingHelper.showSumRow()) {
            List<String> sumDimensions = acctageCustomSettingHelper.getSumDimensions();
            List<String> statisticalDimensions = acctageCustomSettingHelper.getStatisticalDimensions();
            // Every subtotal dimension must also be a statistical dimension. For example, sum
            // [org, asstact] with statistical [org, asstact, currency] passes, while sum
            // [currency] with statistical [org] fails.
            if (!statisticalDimensions.containsAll(sumDimensions)) {
                this.getView().showTipNotification(ResManager.loadKDString("统计维度没有包含小计维度。",
                        "AcctageFormRpt_5", "fi-arapcommon", new Object[]{}));
                return false;
            }
        }
        // True means no aging groups could be resolved. The org-default path may already have
        // shown a more specific tip. An empty cached list blocks the query without a message.
        if(getGroupsValidator()){
            return false;
        }

        return super.verifyQuery(queryParam);
    }

    /**
     * Resolves groups the same way getGroups does, from the page cache, then the saved setting,
     * then the org default, but without adding the not-due group. It returns true when the result
     * is empty, which makes verifyQuery fail.
     */
    private boolean getGroupsValidator() {
        String groupStr = this.getPageCache().get("groups");
        List<AcctageGroup> groups;
        if (ObjectUtils.isEmpty(groupStr)) {
            groups = AcctageHelper.getGroupsWithAgingGroup(isAr() ? "ar_acctagesetting" : "ap_acctagesetting");
            if (groups.isEmpty()){
                groups = getDefaultAgingGroup();
                return groups.isEmpty();
            }
        } else {
            groups = SerializationUtils.fromJsonStringToList(groupStr, AcctageGroup.class);
        }
        return  groups.isEmpty();
    }

    /**
     * Builds aging groups from the default aging group that all selected orgs share. It returns an
     * empty list, usually with a tip, when the orgs disagree or have no default. orgs must be a
     * non-null collection.
     */
    private List<AcctageGroup> getDefaultAgingGroup() {
        List<AcctageGroup> groups = new ArrayList<>(8);
        //1.获取组织默认账龄分组
        DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("orgs");
        List<Long> ids = new ArrayList<>(8);
        List<Long> groupIds = new ArrayList<>(8);
        for (DynamicObject org : orgs) {
            // Each multi-select row keeps its org under "fbasedataid".
            long orgId = ((DynamicObject) org.get("fbasedataid")).getLong("id");
            ids.add(orgId);
        }
        // 获取标准分组个数
        if (ids.size() > 0) {
            String entityName = isAr() ? "ar_accrualaging" : "ap_accrualaging";
            // Only enabled default groups count. On the receivable side, grouptype must also match
            // "1" through ftlike.
            QFilter filter = new QFilter("enable", "=", true);
            filter.and(new QFilter("isdefault", "=", true));
            if (isAr()) {
                filter.and(new QFilter("grouptype", "ftlike", "1"));
            }
            // The first org's visible group ids become the reference set that every other org is
            // compared with.
            DynamicObjectCollection standardGroups = BaseDataServiceHelper.queryBaseData(entityName, ids.get(0), filter, "id");
            for (DynamicObject standardGroup : standardGroups) {
                groupIds.add(standardGroup.getLong("id"));
            }
            if (ids.size() > 1) {
                for (int i = 1; i < ids.size(); i++) {
                    DynamicObjectCollection validateGroups = BaseDataServiceHelper.queryBaseData(entityName, ids.get(i), filter, "id");
                    // 判断是否分组一致
                    if (validateGroups.size() != groupIds.size()) {
                        getView().showTipNotification(ResManager.loadKDString("所选组织的账龄分组不一致，请重新选择。",
                                "AcctageFormRpt_15", "fi-arapcommon", new Object[0]));
                        return groups;
                    }
                    for (DynamicObject group : validateGroups) {
                        if (!groupIds.contains(group.getLong("id"))) {
                            getView().showTipNotification(ResManager.loadKDString("所选组织的账龄分组不一致，请重新选择。",
                                    "AcctageFormRpt_15", "fi-arapcommon", new Object[0]));
                            return groups;
                        }
                    }
                }
            }
            if (groupIds.size() < 1) {
                getView().showTipNotification(ResManager.loadKDString("组织没有默认的账龄分组，请先维护账龄分组。",
                        "AcctageFormRpt_18", "fi-arapcommon", new Object[0]));
                return groups;
            }
            //查询默认账龄分组实体
            DynamicObject agingGroup = BusinessDataServiceHelper.loadSingle(groupIds.get(0), isAr() ? "ar_accrualaging" : "ap_accrualaging");
           //获取账龄依据，0：天；1：年
            String groupbasis = agingGroup.getString("groupbasis");
             //2.获取账龄组折线
             //除去未到期，剩下的那些就是账龄组折线
             //1~30              （1，30）
             //31~90             （31，90）
             //91~180            （91，180）
             //181~360           （181，360）
             //360以上           （361）
            DynamicObjectCollection entries = agingGroup.getDynamicObjectCollection("entry");
            // 区间名称只保留到最后一个数字字符为止
            for (DynamicObject entry :entries) {
                // The label keeps the section text up to and including its last digit, then adds
                // the day or year unit. For example, "1-30天" has its last digit at index 3, which
                // gives "1-30" and then "1-30天". A section with no digit gives index -1 and an
                // empty prefix.
                String section = entry.getString("e_section");
                int index = findLastDigitIndex(section);                      // 最后一个数字字符的位置
                boolean isDayMore = entry.getBoolean("e_isdaymore");
                String resSection;
                // Open-ended sections use the "以上" patterns, and groupbasis "0" selects days; any
                // other value selects years.
                if (isDayMore) {
                    if("0".equals(groupbasis)){
                        resSection = ResManager.loadKDString("%s天以上",
                                "AcctageFormRpt_23", "fi-arapcommon", new Object[]{section.substring(0, index + 1)});
                    }else {
                        resSection = ResManager.loadKDString("%s年以上",
                                "AcctageFormRpt_24", "fi-arapcommon", new Object[]{section.substring(0, index + 1)});
                    }
                } else {
                    if("0".equals(groupbasis)){
                        resSection = ResManager.loadKDString("%s天",
                                "AcctageFormRpt_21", "fi-arapcommon", new Object[]{section.substring(0, index + 1)});
                    }else {
                        resSection = ResManager.loadKDString("%s年",
                                "AcctageFormRpt_22", "fi-arapcommon", new Object[]{section.substring(0, index + 1)});
                    }
                }
                // Open-ended sections get a null end, so the bucket has no upper bound. Other
                // sections take e_endday.
                AcctageGroup group = new AcctageGroup(resSection, entry.getInt("e_startday"),
                        isDayMore ? null : entry.getInt("e_endday"));
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * 查询数据返回之前的动作
     *
     * @param queryParam
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        // If orgs is empty, every authorized org is written into the filter item, so the query
        // never runs with an empty org filter.
        DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection("orgs");
        if (orgs == null || orgs.isEmpty()) {
            FilterItemInfo orgFilterItem = filterInfo.getFilterItem("orgs");
            List<DynamicObject> authorizedInitializedOrgs =
                    OrgHelper.getAuthorizedInitializedOrgs(getFormKey(),
                            "47150e89000000ac", isAr());
            DynamicObjectCollection col = new DynamicObjectCollection();
            col.addAll(authorizedInitializedOrgs);
            orgFilterItem.setValue(col);
        }

        List<AcctageGroup> groups = getGroups();
        // Exactly one "groups" filter item is left, holding the resolved list. An existing item is
        // reused and any extras are removed; otherwise a new item is added.
        List<FilterItemInfo> filterItems = queryParam.getFilter().getFilterItems("groups");
        if (filterItems != null && !filterItems.isEmpty()) {
            FilterItemInfo filterItemInfo = filterItems.get(0);
            filterItemInfo.setValue(groups);
            filterItems.clear();
            filterItems.add(filterItemInfo);
        } else {
            queryParam.getFilter().addFilterItem("groups", groups);
        }
        // Columns are built from the same list placed in the filter, so the result fields and the
        // column keys come from the same groups.
        createColumns(filterInfo.getBoolean("showlocalamt"), groups);

        // 是否单独显示某一列
        Object hyperLinkClickLineName = this.getView().getFormShowParameter().getCustomParams().get("hyperLinkClickLineName");
        // A report opened by drill-down hides its filter panel and tells the query, through
        // isHyperLinkClickByGroup, that it covers a single aging group.
        if (hyperLinkClickLineName != null) {// 从超链接进入的
            this.getView().setVisible(Boolean.FALSE, "reportfilterap");// 隐藏筛选框
            queryParam.getFilter().addFilterItem("isHyperLinkClickByGroup", Boolean.TRUE);
        } else {
            queryParam.getFilter().addFilterItem("isHyperLinkClickByGroup", Boolean.FALSE);
        }

    }

    /**
     * 账龄分组获取
     *
     * @return
     */
    private List<AcctageGroup> getGroups() {
        // The not-due group is always added at index 0, so the list that comes back from the
        // cache, the saved setting or the org default must allow additions.
        String groupStr = this.getPageCache().get("groups");
        List<AcctageGroup> groups;
        if (ObjectUtils.isEmpty(groupStr)) {
            groups = AcctageHelper.getGroupsWithAgingGroup(isAr() ? "ar_acctagesetting" : "ap_acctagesetting");
            if (groups.isEmpty()) { // 没有配置参数就取默认参数
                groups = getDefaultAgingGroup();
            }
        } else {
            groups = SerializationUtils.fromJsonStringToList(groupStr, AcctageGroup.class);
        }
        // 增加未到期分组
        groups.add(0, new AcctageGroup(ResManager.loadKDString("未到期",
                "AcctageFormRpt_6", "fi-arapcommon"), null, -1)); // 默认加上未到期分组

        // In a drill-down report, only the groups whose balance field name equals the clicked
        // field name are kept. For example, clicking the not-due balance column keeps only the
        // not-due group.
        Object hyperLinkClickLineName = this.getView().getFormShowParameter().getCustomParams().get("hyperLinkClickLineName");
        List<AcctageGroup> hyperLinkClickGroups = new LinkedList<>();
        if (hyperLinkClickLineName != null) {// 从超链接进入的，只显示那一组账龄

            for (int i = 0; i < groups.size(); i++) {
                if (AcctageHelper.getAmountFieldName(groups.get(i), "balance").equals(String.valueOf(hyperLinkClickLineName))) {
                    hyperLinkClickGroups.add(groups.get(i));
                }
            }

        }

        // If the drill-down name matches no group, or there is no drill-down, the full list
        // including the not-due group is returned.
        return (hyperLinkClickGroups != null && hyperLinkClickGroups.size() > 0) ? hyperLinkClickGroups : groups;
    }

    /**
     * 创建报表列
     *
     * @param createLocalAmtColumn
     * @param groups
     */
    private void createColumns(boolean createLocalAmtColumn, List<AcctageGroup> groups) {
        // New columns are appended after the list's existing columns.
        ReportList rptList = this.getControl("reportlistap");
        List<AbstractReportColumn> columns = rptList.getColumns();
        String standard = (String) getModel().getValue("standard");
        // A comparison-date column is added only for a non-bizdate standard with per-bill display.
        // For "ALL", the caption comes from the finance bill entity's property of that name.
        if (!"bizdate".equals(standard)) {
            if((boolean)getModel().getValue("showbybill")){
                String sourceEntity = (String) getModel().getValue("sourceentity");
                if ("ALL".equals(sourceEntity)) {
                    sourceEntity = isAr() ? "ar_finarbill" : "ap_finapbill";
                }
                DynamicProperty property = EntityMetadataUtils.getProperty(sourceEntity, standard);
                ReportColumn compareDateColumn = new ReportColumn();
                compareDateColumn.setCaption(property.getDisplayName());
                compareDateColumn.setFieldKey(standard);
                compareDateColumn.setFieldType("date");
                columns.add(compareDateColumn);
            }
        }
        // showByBill decides whether the original-currency aging columns are links. The
        // local-currency aging columns always pass true and so are never links.
        boolean showByBill = (boolean) getModel().getValue("showbybill");
        String amtCaption = isAr() ? ResManager.loadKDString("应收金额",
                "AcctageFormRpt_7", "fi-arapcommon") :
                ResManager.loadKDString("应付金额", "AcctageFormRpt_8", "fi-arapcommon");
        // With local amounts on, two column groups are built, original and local, each with an
        // amount, a balance and one column per aging group; otherwise the original-currency
        // columns are added flat. For example, three configured groups plus not-due give 2 × (2 +
        // 4) = 12 columns.
        if (createLocalAmtColumn) {
            // 原币所在列组
            ReportColumnGroup columnGroup = createReportColumnGroup(ResManager.loadKDString("原币",
                    "AcctageFormRpt_9", "fi-arapcommon"), "orignalamtgroup");
            columnGroup.getChildren().add(createReportColumn(amtCaption, "recamt", "currency"));
            columnGroup.getChildren().add(createReportColumn(ResManager.loadKDString("余额",
                    "AcctageFormRpt_10", "fi-arapcommon"), "balance", "currency"));
            for (AcctageGroup group : groups) {
                columnGroup.getChildren().add(createReportHyperLinkColumn(group.displayName,
                        AcctageHelper.getAmountFieldName(group, "balance"), "currency", showByBill));
            }
            columns.add(columnGroup);
            // 本位币所在列组
            ReportColumnGroup localAmtColumnGroup = createReportColumnGroup(ResManager.loadKDString("本位币",
                    "AcctageFormRpt_11", "fi-arapcommon"), "localamtgroup");
            localAmtColumnGroup.getChildren().add(createReportColumn(amtCaption, "localrecamt", "basecurrency"));
            localAmtColumnGroup.getChildren().add(createReportColumn(
                    ResManager.loadKDString("余额", "AcctageFormRpt_10", "fi-arapcommon"), "localbalance", "basecurrency"));
            for (AcctageGroup group : groups) {
                localAmtColumnGroup.getChildren().add(createReportHyperLinkColumn(group.displayName,
                        AcctageHelper.getAmountFieldName(group, "localbalance"), "basecurrency", true));
            }
            columns.add(localAmtColumnGroup);
        } else {
            columns.add(createReportColumn(amtCaption, "recamt", "currency"));
            columns.add(createReportColumn(ResManager.loadKDString("余额",
                    "AcctageFormRpt_10", "fi-arapcommon"), "balance", "currency"));
            for (AcctageGroup group : groups) {
                columns.add(createReportHyperLinkColumn(group.displayName,
                        AcctageHelper.getAmountFieldName(group, "balance"), "currency", showByBill));
            }
        }
    }

    /**
     * 创建报表列组
     *
     * @param caption
     * @param key
     * @return
     */
    private ReportColumnGroup createReportColumnGroup(String caption, String key) {
        // A caption-only header group. Its children are added by the caller.
        ReportColumnGroup column = new ReportColumnGroup();
        column.setCaption(new LocaleString(caption));
        column.setFieldKey(key);
        return column;
    }

    /**
     * 创建报表列
     *
     * @param caption
     * @param key
     * @param currencyField
     * @return
     */
    private ReportColumn createReportColumn(String caption, String key, String currencyField) {
        // Plain amount column bound to the given currency field. The not-due group's caption is
        // swapped for the "not-due amount" wording.
        ReportColumn column = new ReportColumn();
        if (ResManager.loadKDString("未到期", "AcctageFormRpt_6", "fi-arapcommon").equals(caption)) {
            column.setCaption(new LocaleString(ResManager.loadKDString("未到期金额",
                    "AcctageFormRpt_12", "fi-arapcommon")));
        } else {
            column.setCaption(new LocaleString(caption));
        }
        column.setFieldKey(key);
        column.setFieldType("amount");
        column.setCurrencyField(currencyField);
        return column;
    }

    /**
     * 创建具有超链接的列
     *
     * @param caption
     * @param key
     * @param currencyField
     * @return
     */
    private ReportColumn createReportHyperLinkColumn(String caption, String key, String currencyField, boolean showbybill) {
        // Same as createReportColumn, but the column links to drill-down only when per-bill
        // display is off.
        ReportColumn column = new ReportColumn();
        if (ResManager.loadKDString("未到期", "AcctageFormRpt_6", "fi-arapcommon").equals(caption)) {
            column.setCaption(new LocaleString(ResManager.loadKDString("未到期金额",
                    "AcctageFormRpt_12", "fi-arapcommon")));
        } else {
            column.setCaption(new LocaleString(caption));
        }
        column.setFieldKey(key);
        column.setFieldType("amount");
        column.setCurrencyField(currencyField);
        column.setHyperlink(!showbybill);
        return column;
    }


    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        // Hides every non-amount column that is not a statistical dimension, except ID and FSEQ.
        // entitykey is shown only for "ALL" with per-bill display, since only then do rows come
        // from several entities.
        super.afterCreateColumn(event);
        AcctageCustomizer acctageCustomSettingHelper = BeanFactory.getBean(AcctageCustomizer.class, getQueryParam());
        List<String> statisticalDimensions = acctageCustomSettingHelper.getStatisticalDimensions();
        List<AbstractReportColumn> columns = event.getColumns();
        FilterInfo filter = event.getQueryParam().getFilter();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                ReportColumn rc = (ReportColumn) column;
                if (!"amount".equals(rc.getFieldType())) { // 非数值列
                    String key = rc.getFieldKey();
                    if (!"ID".equalsIgnoreCase(key) && !"FSEQ".equalsIgnoreCase(key) &&
                            !statisticalDimensions.contains(key)) {
                        rc.setHide(true);
                    }
                    if ("entitykey".equalsIgnoreCase(key)) {
                        String entity = filter.getString("sourceentity");
                        boolean showEntityName = "ALL".equals(entity) ? filter.getBoolean("showbybill") : false;
                        rc.setHide(!showEntityName);
                    }
                }
            } else if (column instanceof ReportColumnGroup) {
                ReportColumnGroup reportColumnGroup = (ReportColumnGroup) column;
                // The local-currency group is found by its zh_CN caption, and all its children are
                // hidden when showlocalamt is off.
                if (ResManager.loadKDString("本位币", "AcctageFormRpt_11", "fi-arapcommon")
                        .equals(reportColumnGroup.getCaption().getLocaleValue_zh_CN())) {
                    List<AbstractReportColumn> children = reportColumnGroup.getChildren();
                    for (AbstractReportColumn rc : children) {
                        ((ReportColumn) rc).setHide(!filter.getBoolean("showlocalamt"));
                    }
                }
            }

        }
    }

    /**
     * 属性赋值后事件
     *
     * @param packageDataEvent
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        DynamicObject rowData = packageDataEvent.getRowData();
        ReportColumn col = (ReportColumn) packageDataEvent.getSource();
        String fieldKey = col.getFieldKey();
        // sumlevel 1 marks subtotal rows and 2 marks the grand total; detail rows are left
        // unchanged.
        if (1 == rowData.getInt("sumlevel")) { //小计
            if (displayClearFields == null) {
                AcctageCustomizer acctageCustomizer = new AcctageCustomizer(getQueryParam());
                displayClearFields = new HashSet<>(acctageCustomizer.getSumDimensions());
                displayClearFields.remove("currency");
                displayClearFields.remove("basecurrency");
                displayClearFields.remove("asstact"); // 不需要清空小计的交易对象名称
            }
            if (displayClearFields.contains(fieldKey)) {
                packageDataEvent.setFormatValue("");// 小计合计只保留显示组织，币别，交易对象类型和交易对象
            }
            // The counterparty cell carries the row label, "小计" for subtotals and "合计" for the
            // total, instead of a name.
            if ("asstact".equals(fieldKey)) {
                packageDataEvent.setFormatValue(ResManager.loadKDString("小计", "total", "fi-ap-report"));
            }
        } else if (2 == rowData.getInt("sumlevel")) { // 合计
            if ("asstact".equals(fieldKey)) {
                packageDataEvent.setFormatValue(ResManager.loadKDString("合计", "total", "fi-ap-report"));
            }
        }
    }

    /**
     * 按钮点击
     *
     * @param evt
     */
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("groupset_btn".equals(key)) {
            // Opens the aging-group list for the form's side, limited below to the groups that
            // every selected org shares.
            ListShowParameter lsp = ShowFormHelper.createShowListForm(isAr() ? "ar_accrualaging" : "ap_accrualaging", false, 2);
            ListFilterParameter lfp = new ListFilterParameter();
            DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("orgs");
            List<Long> ids = new ArrayList<>(8);
            List<Long> groupIds = new ArrayList<>(8);
            for (DynamicObject org : orgs) {
                long orgId = ((DynamicObject) org.get("fbasedataid")).getLong("id");
                ids.add(orgId);
            }
            if (ids.size() > 0) {
                // 获取标准分组个数
                String entityName = isAr() ? "ar_accrualaging" : "ap_accrualaging";
                // Unlike getDefaultAgingGroup, this filter does not require isdefault, so every
                // enabled shared group can be picked.
                QFilter filter = new QFilter("enable", "=", true);
                if(isAr()){
                    filter.and(new QFilter("grouptype", "ftlike", "1"));
                }
                DynamicObjectCollection standardGroups = BaseDataServiceHelper.queryBaseData(entityName, ids.get(0), filter, "id");
                for (DynamicObject standardGroup : standardGroups) {
                    groupIds.add(standardGroup.getLong("id"));
                }
                if (ids.size() > 1) {
                    for (int i = 1; i < ids.size(); i++) {
                        DynamicObjectCollection groups = BaseDataServiceHelper.queryBaseData(entityName, ids.get(i), filter, "id");
                        // 判断是否分组个数一致
                        if (groups.size() != groupIds.size()) {
                            getView().showTipNotification(ResManager.loadKDString("所选组织的账龄分组不一致，请重新选择。",
                                    "AcctageFormRpt_15", "fi-arapcommon", new Object[0]));
                            return;
                        }
                        for (DynamicObject group : groups) {
                            if (!groupIds.contains(group.getLong("id"))) {
                                getView().showTipNotification(ResManager.loadKDString("所选组织的账龄分组不一致，请重新选择。",
                                        "AcctageFormRpt_15", "fi-arapcommon", new Object[0]));
                                return;
                            }
                        }
                    }
                }
                if (groupIds.size() < 1) {
                    getView().showTipNotification(ResManager.loadKDString("组织无可用账龄分组，请先维护账龄分组。",
                            "AcctageFormRpt_16", "fi-arapcommon", new Object[0]));
                    return;
                }

                QFilter groupFilter = new QFilter("id", "in", groupIds);
                lfp.setFilter(groupFilter);
                lsp.setListFilterParameter(lfp);

                // The action id "aginggroup" is what closedCallBack matches to handle the selected
                // group.
                CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(), "aginggroup");
                lsp.setCloseCallBack(closeCallBack);
                this.getView().showForm(lsp);
            } else {
                getView().showTipNotification(ResManager.loadKDString("请先选择结算组织。",
                        "AcctageFormRpt_17", "fi-arapcommon", new Object[0]));
                return;

            }

        }

    }

    /**
     * 关闭列表回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("aginggroup".equals(actionId)) {
            // Only the first selected row is used. An empty or null selection changes nothing.
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();

            boolean isAr = isAr();
            if (rows != null && rows.size() > 0) {
                Long groupId = (Long) rows.get(0).getPrimaryKeyValue();
                DynamicObject agingGroup = BusinessDataServiceHelper.loadSingle(groupId, isAr ? "ar_accrualaging" : "ap_accrualaging");
                //获取账龄依据，0：天；1：年
                String groupbasis = agingGroup.getString("groupbasis");
                List<AcctageGroup> groups = new ArrayList<>(64);

                DynamicObjectCollection entries = agingGroup.getDynamicObjectCollection("entry");
                // Entries are turned into labeled groups by the same rules as
                // getDefaultAgingGroup.
                for (DynamicObject entry : entries) {
                    String section = entry.getString("e_section");
                    int index = findLastDigitIndex(section);                      // 最后一个数字字符的位置
                    boolean isDayMore = entry.getBoolean("e_isdaymore");
                    String resSection;
                    if (isDayMore) {
                        if("0".equals(groupbasis)){
                            resSection = ResManager.loadKDString("%s天以上",
                                    "AcctageFormRpt_23", "fi-arapcommon", new Object[]{section.substring(0, index + 1)});
                        }else {
                            resSection = ResManager.loadKDString("%s年以上",
                                    "AcctageFormRpt_24", "fi-arapcommon", new Object[]{section.substring(0, index + 1)});
                        }
                    } else {
                        if("0".equals(groupbasis)){
                            resSection = ResManager.loadKDString("%s天",
                                    "AcctageFormRpt_21", "fi-arapcommon", new Object[]{section.substring(0, index + 1)});
                        }else {
                            resSection = ResManager.loadKDString("%s年",
                                    "AcctageFormRpt_22", "fi-arapcommon", new Object[]{section.substring(0, index + 1)});
                        }
                    }
                    AcctageGroup group = new AcctageGroup(resSection, entry.getInt("e_startday"),
                            isDayMore ? null : entry.getInt("e_endday"));
                    groups.add(group);
                }
                // A group with no entries is neither saved nor cached. Otherwise the setting is
                // saved, cached as JSON for the other readers of "groups", and the report
                // refreshes so that beforeQuery rebuilds the columns.
                if (groups.size() > 0) {
                    AcctageHelper.saveGroupSetting(groups, isAr, isAr ? "ar_acctagesetting" : "ap_acctagesetting");
                    this.getPageCache().put("groups", SerializationUtils.toJsonString(groups));
                    this.getView().invokeOperation("refresh");
                }
            }

        }
    }

    /**
     * 超链接点击事件处理
     *
     * @param evt
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        // The bill number link opens the source bill read-only in a new main tab, using the row's
        // entitykey as form id and its id as primary key.
        if ("billno".equals(fieldName)) { // 点击单据编号
            ReportList list = this.getControl("reportlistap");
            DynamicObject rowData = list.getReportModel().getRowData(evt.getRowIndex());
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(rowData.getString("entitykey"));
            parameter.setPkId(rowData.getLong("id"));
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setHasRight(true);
            this.getView().showForm(parameter);
        } else { // 点击账龄列
            // Any other link opens this same report form with the current target and show type.
            // The clicked field name selects the single group in getGroups. The cached groups may
            // be null, and the drilled view skips caching them then.
            ReportShowParameter parameter = new ReportShowParameter();
            parameter.setFormId(this.getView().getFormShowParameter().getFormId());
            parameter.getOpenStyle().setTargetKey(this.getView().getFormShowParameter().getOpenStyle().getTargetKey());
            parameter.getOpenStyle().setShowType(this.getView().getFormShowParameter().getFormConfig().getShowType());


            ReportList reportList = (ReportList) evt.getSource();
            IReportListModel reportModel = reportList.getReportModel();
            DynamicObject rowData = reportModel.getRowData(evt.getRowIndex());

            Map<String, Object> customParams = getCustomParams(rowData);
            customParams.put("hyperLinkClickLineName", fieldName);
            customParams.put("groups", this.getPageCache().get("groups"));
            parameter.setCustomParams(customParams);

            this.getView().showForm(parameter);// 显示新报表
        }
    }

    /**
     * Only "ar_acctagerpt" counts as receivable; every other form id takes the payable paths.
     */
    private boolean isAr() {
        String formId = this.getView().getFormShowParameter().getFormId();
        return "ar_acctagerpt".equals(formId);
    }

    private String getFormKey() {
        return this.getView().getFormShowParameter().getFormId();
    }

    /**
     * Builds the drill-down params from a clicked row. The base dimensions are always copied, with
     * org under the filter key "orgs". Every other statistical dimension goes to its "_s" or "q_"
     * filter key when the form defines one.
     */
    private Map<String, Object> getCustomParams(DynamicObject rowDate) {
        Map<String, Object> customParams = new HashMap<>();
        Map<String, Object> rowData = new HashMap<>();

        customParams.put("isopenbyhyperlink", Boolean.TRUE);

        rowData.put("asstacttype", rowDate.get("asstacttype"));
        rowData.put("orgs", rowDate.get("org"));
        rowData.put("asstact", rowDate.get("asstact"));
        rowData.put("currency", rowDate.get("currency"));

        String statisticalDimension = (String) getModel().getValue("statisticaldimension");
        // Spaces are removed before splitting on commas. For example, "org, asstact, material"
        // gives [org, asstact, material], and only material is handled in the loop. The field must
        // not be null.
        String[] dimensions = statisticalDimension.replaceAll(" ", "").split(",");

        Set<String> hasDimension = new HashSet<>(5);

        hasDimension.add("asstacttype");
        hasDimension.add("asstact");
        hasDimension.add("org");
        hasDimension.add("currency");
        hasDimension.add("payorg");

        for (String dimension : dimensions) {

            if (!hasDimension.contains(dimension)) {
                // Each extra dimension must be an object property of the row. If the row value is
                // empty, both filter keys are set to null, and the drilled view then falls back to
                // the parent's values.
                DynamicObject dimensionObj = rowDate.getDynamicObject(dimension);
                if (EmptyUtils.isNotEmpty(dimensionObj)) {
                    Map<String, IDataEntityProperty> allFields = getModel().getDataEntityType().getAllFields();
                    String dimension_s = dimension + "_s";
                    if (allFields.containsKey(dimension_s)) {
                        setRwoDataValue(rowData, dimension_s, dimensionObj);
                    }
                    String q_dimension = "q_" + dimension;
                    if (allFields.containsKey(q_dimension)) {
                        setRwoDataValue(rowData, q_dimension, dimensionObj);
                    }
                } else {
                    rowData.put(dimension + "_s", null);
                    rowData.put("q_" + dimension, null);
                }
            }

        }
        customParams.put("rowData", rowData);
        return customParams;
    }

    /**
     * Writes the row's object into the drill-down map in the form the current filter value uses.
     * An empty filter gets the primary key and a multi-select collection gets the object itself.
     * For any other current value nothing is written, so the drilled view uses the parent's value.
     */
    private void setRwoDataValue(Map<String, Object> rowData, String dimension, DynamicObject dimensionObj) {
        Object newDimension = getModel().getValue(dimension);
        if (newDimension == null) {
            rowData.put(dimension, dimensionObj.getPkValue());
        } else if (newDimension instanceof DynamicObjectCollection) {
            rowData.put(dimension, dimensionObj);
        }
    }

    /**
     * Scans from the end and returns the index of the last digit, or -1 for a null or empty string
     * or one with no digits. For example, "91-180天" returns 5.
     */
    private int findLastDigitIndex(String section) {
        int index = -1; // 默认没有数字字符
        if (section != null && !"".equals(section)) {
            for (int i = section.length() - 1; i >= 0; i--) {
                if (Character.isDigit(section.charAt(i))) {
                    index = i; // 找到最后一个数字字符
                    break;
                }
            }
            return index;
        } else {
            return index;
        }
    }
}
