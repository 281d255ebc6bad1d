/*
 * Drives the receivable or payable prepaid aging analysis report form. It fills default filters,
 * checks the query, works out the aging bands, adds one amount column per band and labels subtotal
 * and total rows. The bands move through the page cache under "groups". getGroups or the band
 * dialog's closedCallBack writes them there as JSON. beforeQuery then copies them into the
 * "groups" filter item and builds the columns from them, and hyperLinkClick passes them on to a
 * child report. isAr decides receivable or payable from the form id, and that switches entity
 * names, captions and resource keys throughout. A drill-down opens this same form with the custom
 * params "isopenbyhyperlink", "rowData", "groups" and "hyperLinkClickLineName". In that child,
 * beforeBindData copies them into the filters and starts a search.
 */
package kd.fi.arapcommon.report.acctage;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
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
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 应收应付账龄分析表(预收预付)报表插件类
 */
public class PrePayAcctageFormRpt extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /**
     * Subtotal dimension keys whose cells are blanked on subtotal rows. packageData builds the set
     * on the first subtotal row it formats, and it is only assigned while null, so later rows
     * reuse the same set.
     */
    private Set<String> displayClearFields;//显示相同数据的字段key的集合

    /**
     * 注册监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks go to itemClick, where "groupset_btn" opens the aging band list.
        Toolbar toolBar = this.getControl("toolbarap");
        toolBar.addItemClickListener(this);

        // Grid hyperlink clicks go to hyperLinkClick, which either opens a bill or drills into a
        // child report.
        ReportList list = this.getControl("reportlistap");
        list.addHyperClickListener(this);

        // The org picker is limited to the authorized initialized orgs that OrgHelper returns for
        // this form and business side, the same list initDefaultQueryParam and beforeQuery use.
        BasedataEdit orgEdit = this.getControl("orgs");
        //增加orgEdit新事件
        orgEdit.addBeforeF7SelectListener((BeforeF7SelectEvent listener) -> {
            ListShowParameter formShowParameter = (ListShowParameter) listener.getFormShowParameter();
            List<Object> orgIds = DynamicObjectHelper.getIdList(
                    OrgHelper.getAuthorizedInitializedOrgs(this.getFormKey(), "47150e89000000ac", isAr()));
            // Overwrites the F7 list's filter with an id "in" condition on those org ids, so only
            // they can be picked.
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgIds));
        });
    }

    /**
     * Runs when the query form is set up. If no org is chosen yet, it prefers the current request
     * org when that org is in the authorized list, and otherwise takes the first listed org. For
     * example, with authorized ids [101, 205] and request org 300, org 101 is set. It then resets
     * the subtotal setting, shows the counterparty field for the current type and fills the
     * statistical dimension combo.
     */
    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        //设置组织默认值
        if (EmptyUtils.isEmpty(this.getModel().getValue("orgs"))) {
            List<DynamicObject> authorizedInitializedOrgs = OrgHelper.getAuthorizedInitializedOrgs(this.getFormKey(), "47150e89000000ac", isAr());
            List<Object> orgIds = DynamicObjectHelper.getIdList(authorizedInitializedOrgs);
            // With no authorized orgs, the field stays empty, and verifyQuery will then stop the
            // query with its empty-org tip.
            if (!orgIds.isEmpty()) {
                long orgId = RequestContext.get().getOrgId();
                if (!orgIds.contains(orgId)) {
                    orgId = (long) orgIds.get(0);
                }
                // "orgs" is a multi-basedata field, so the value is set as an array of primary
                // keys.
                this.getModel().setValue("orgs", new Object[]{orgId});
            }
        }
        this.setSumSettingVisibility();
        this.setAsstactVisibility();
        this.setStatisticalDimensionCombo();
    }

    /**
     * 设置统计维度文本框默认值
     */
    private void setStatisticalDimensionCombo() {
        ComboEdit comboEdit = this.getControl("statisticaldimension");
        comboEdit.getCustomeStyles();

        // Each item's value is a comma-separated list of field keys. The receivable and payable
        // lists differ only in captions, so later logic sees the same keys on both sides.
        List<ComboItem> data = new ArrayList<>();
        //加入asstacttype和asstact是因为账龄结果中固定需要包含该列数据，因此无论按什么都会传递这两个字段过去
        if (this.isAr()) {
            //应收业务
            data.add(new ComboItem(new LocaleString(ResManager.loadKDString("按付款人", "PrePayAcctageFormRpt_1", "fi-arapcommon", new Object[0])), "asstacttype,asstact"));
            // The four options build up from the counterparty pair by adding org, payorg or both.
            // verifyQuery later requires the chosen list to contain every subtotal dimension.
            data.add(new ComboItem(new LocaleString(ResManager.loadKDString("按付款人+结算组织", "PrePayAcctageFormRpt_2", "fi-arapcommon", new Object[0])), "asstacttype,asstact,org"));
            data.add(new ComboItem(new LocaleString(ResManager.loadKDString("按付款人+收款组织", "PrePayAcctageFormRpt_3", "fi-arapcommon", new Object[0])), "asstacttype,asstact,payorg"));
            data.add(new ComboItem(new LocaleString(ResManager.loadKDString("按付款人+结算组织+收款组织", "PrePayAcctageFormRpt_4", "fi-arapcommon", new Object[0])), "asstacttype,asstact,org,payorg"));
        } else {
            //应付业务
            data.add(new ComboItem(new LocaleString(ResManager.loadKDString("按收款人", "PrePayAcctageFormRpt_5", "fi-arapcommon", new Object[0])), "asstacttype,asstact"));
            data.add(new ComboItem(new LocaleString(ResManager.loadKDString("按收款人+结算组织", "PrePayAcctageFormRpt_6", "fi-arapcommon", new Object[0])), "asstacttype,asstact,org"));
            data.add(new ComboItem(new LocaleString(ResManager.loadKDString("按收款人+付款组织", "PrePayAcctageFormRpt_7", "fi-arapcommon", new Object[0])), "asstacttype,asstact,payorg"));
            data.add(new ComboItem(new LocaleString(ResManager.loadKDString("按收款人+结算组织+付款组织", "PrePayAcctageFormRpt_8", "fi-arapcommon", new Object[0])), "asstacttype,asstact,org,payorg"));
        }

        // Replaces the whole item list each time initDefaultQueryParam runs, so items are not
        // duplicated.
        comboEdit.setComboItems(data);
    }

    //处理小计行
    private void setSumSettingVisibility() {
        // The subtotal setting only applies when the report shows rows by bill, so its visibility
        // follows showbybill.
        boolean showSumRow = (boolean) this.getModel().getValue("showbybill");
        //清空合计行字段，并按是否显示小计行控制其可见性
        this.getModel().setValue("sumsetting", "NULL");
        this.getView().setVisible(showSumRow, new String[]{"sumsetting"});
    }

    //根据业务对象设置账龄中可供选择的字段
    private void setAsstactVisibility() {
        // Hides all five counterparty filter fields first, so only one can be visible after this
        // method.
        this.getView().setVisible(false, new String[]{"bd_customer"});
        this.getView().setVisible(false, new String[]{"bd_supplier"});
        this.getView().setVisible(false, new String[]{"bos_user"});
        this.getView().setVisible(false, new String[]{"bos_org"});
        this.getView().setVisible(false, new String[]{"other"});
        // The q_asstacttype value is also the key of the field to show. For example, "bd_supplier"
        // shows the supplier field and "other" shows the free-text field.
        String asstacttype = (String) this.getModel().getValue("q_asstacttype");
        this.getView().setVisible(true, new String[]{asstacttype});
    }

    /**
     * 值改变事件
     *
     * @param e
     */
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void propertyChanged(PropertyChangedArgs e) {
        // Handles value changes. showbybill and showlocalamt both rerun setSumSettingVisibility,
        // which also clears sumsetting. A change of q_asstacttype clears the old counterparty
        // field and shows the new one.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        changeData[0].getNewValue();
        // The old counterparty type is needed because it names the field that holds the value
        // picked under that type.
        Object oldValue = changeData[0].getOldValue();
        switch (key) {
            case "showbybill":
            case "showlocalamt":
                /* 是否显示小计行 和 是否显示本位币 字段控制 插件按钮显示隐藏逻辑一致
                 * */
                this.setSumSettingVisibility();
                break;
            case "q_asstacttype":
                // For example, switching from "bd_customer" to "bd_supplier" sets bd_customer to
                // "", so a hidden customer value cannot still filter the query.
                if (EmptyUtils.isNotEmpty(oldValue)) {
                    //这里是为了字段发生变化时清空之前选择的值
                    this.getModel().setValue((String) oldValue, "");
                }
                this.setAsstactVisibility();
                break;
            default:
                break;
        }
    }

    /**
     * 数据绑定前事件
     *
     * @param e
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public void beforeBindData(EventObject e) {
        // Before binding, resets the subtotal field. The drill-down copy runs only when the form
        // was opened with the custom param isopenbyhyperlink set to true, which getCustomParams
        // sets for band hyperlinks.
        super.beforeBindData(e);
        this.setSumSettingVisibility();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter == null) {
            return;
        }
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (customParams == null) {
            return;
        }
        Boolean isOpenByHyperlink = (Boolean) customParams.get("isopenbyhyperlink");
        if ((isOpenByHyperlink != null) && isOpenByHyperlink) {
            // Both a missing form parameter and missing custom params return earlier, so this line
            // only runs for drill-down pages.
            setQueryConditionDeassign(customParams);
        }
    }

    /**
     * 下钻穿透查询：根据行数据和父页面回填过滤条件后重新查询
     *
     * @param customParams
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void setQueryConditionDeassign(Map<String, Object> customParams) {
        // The parent report's model supplies any filter value that the clicked row does not carry,
        // such as the aging date. This needs a parent view, which the drill-down from
        // hyperLinkClick provides.
        IDataModel parentModel = this.getView().getParentView().getModel();
        // Every control in the common and more filter panels is treated as a filter field to fill.
        List<String> filterFieldKeys = getFilterFieldKeys();

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(this.getView().getEntityId());
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        //从customParams上获取行数据，行数据可能存在asstact,org,asstact_name等字段
        Map<String, Object> rowData = (Map<String, Object>) customParams.get("rowData");
        if (EmptyUtils.isNotEmpty(customParams.get("groups"))) {
            String groups = (String) customParams.get("groups");
            // Caches the parent's band JSON here, so getGroups and getGroupsValidator in the child
            // use the same bands instead of reloading them.
            this.getPageCache().put("groups", groups);
        }
        //给过滤条件赋值
        for (String originalFieldKey : filterFieldKeys) {
            Object value = null;
            String propKey = originalFieldKey;
            // These four keys are the per-type counterparty fields, and all of them read the row's
            // single "asstact" value.
            boolean isBaseData = "bd_customer".equals(originalFieldKey) || "bd_supplier".equals(originalFieldKey)
                    || "bos_user".equals(originalFieldKey) || "bos_org".equals(originalFieldKey);

            // Maps filter keys to rowData keys. "q_asstacttype" becomes "asstacttype", "other"
            // becomes "asstact_name", "bd_customer" becomes "asstact", and keys such as "orgs" and
            // "currency" match rowData directly.
            if (originalFieldKey.startsWith("q_")) {
                // q_asstact,q_org ->asstact,org
                propKey = originalFieldKey.substring(2);
            } else if ("other".equals(originalFieldKey)) {
                //other asstact_name
                propKey = "asstact_name";
            } else if (isBaseData) {
                // bd_supplier,bos_org,bd_customer,bos_user ->asstact
                propKey = "asstact";
            }

            // The propKey is looked up twice, and value stays null when the key is missing.
            if (rowData.get(propKey) != null) {
                value = rowData.get(propKey);
            }

            // Empty or missing row values fall back to the parent's value under the original
            // filter key. For example, "date" and "standard" always come from the parent.
            if (ObjectUtils.isEmpty(value)) {
                //去父页面查询
                value = parentModel.getValue(originalFieldKey);
            }

            IDataEntityProperty prop = properties.get(originalFieldKey);
            // Multi-basedata fields cannot take a single object or map, so the value is converted
            // to an array of primary keys first.
            if (prop instanceof MulBasedataProp) {
                value = getMutlBasedataPks(value);
            }
            this.getModel().setValue(originalFieldKey, value);
        }
        //穿透查询时按单据显示
        this.getModel().setValue("showbybill", Boolean.TRUE);
        //穿透查询时，账龄分组不需要展示
        this.getView().setVisible(Boolean.FALSE, new String[]{"groupset_btn"});

        // Starts a new query once every filter is filled, which runs verifyQuery and then
        // beforeQuery.
        ReportFilter control = this.getControl("reportfilterap");
        control.search();
    }

    /**
     * Turns one multi-basedata value into an Object[] of primary keys. It handles three shapes: a
     * collection of link rows whose fbasedataid holds the object, a single DynamicObject, or a Map
     * whose "id" is parsed into a Long, so {"id": "1001"} becomes [1001L]. Any other value,
     * including null, is returned unchanged.
     */
    private Object getMutlBasedataPks(Object value) {
        //多基础资料在单据存储格式为DynamicObjectCollection; 在报表会换成DynamicObject和Map<String, Object>
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection temCollectionValue = (DynamicObjectCollection) value;
            List<Object> pks = new ArrayList<>(((DynamicObjectCollection) value).size());
            for (DynamicObject eachValue : temCollectionValue) {
                pks.add(eachValue.getDynamicObject("fbasedataid").getPkValue());
            }
            value = pks.toArray(new Object[0]);
        } else if (value instanceof DynamicObject) {
            value = new Object[]{((DynamicObject) value).getPkValue()};
        } else if (value instanceof Map) {
            Object id = ((Map) value).get("id");
            value = new Object[]{Long.valueOf(id.toString())};
        }
        return value;
    }

    /**
     * Collects the control keys of the common filter panel, then those of the more-filters panel.
     * Keys that appear in both panels are kept twice.
     */
    private List<String> getFilterFieldKeys() {
        Container commFilterContainer = this.getView().getControl("reportcommfilterpanelap");
        Container moreFilterContainer = this.getView().getControl("reportmorefilterpanelap");
        List<Control> filterItems = new ArrayList<>();
        filterItems.addAll(commFilterContainer.getItems());
        filterItems.addAll(moreFilterContainer.getItems());
        List<String> filterFieldKeys = filterItems.stream().map(Control::getKey)
                .collect(Collectors.toList());
        return filterFieldKeys;
    }

    /**
     * 查询前校验
     *
     * @param queryParam
     * @return
     */
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Checks the query in this order: orgs, date, aging standard, subtotal dimensions against
        // statistical dimensions, then aging bands. The first check that fails shows a tip and
        // returns false, and only the org tip has an explicit 3000 duration.
        FilterInfo filterInfo = queryParam.getFilter();

        DynamicObjectCollection orgs = queryParam.getFilter().getDynamicObjectCollection("orgs");
        if (orgs == null || orgs.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("结算组织不能为空。",
                    "PrePayAcctageFormRpt_9", "fi-arapcommon", new Object[0]), 3000);
            return false;
        }

        if (filterInfo.getString("date") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请指定日期。",
                    "PrePayAcctageFormRpt_10", "fi-arapcommon", new Object[0]));
            return false;
        }

        if (filterInfo.getString("standard") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择账龄计算标准。",
                    "PrePayAcctageFormRpt_11", "fi-arapcommon", new Object[0]));
            return false;
        }

        //是否显示小计行
        AcctageCustomizer acctageCustomSettingHelper = new AcctageCustomizer(queryParam);
        // The dimension check only applies when AcctageCustomizer reports that subtotal rows are
        // on.
        boolean showSumRow = acctageCustomSettingHelper.showSumRow();
        if (showSumRow) {
            //小计维度与统计维度
            List<String> sumDimensions = acctageCustomSettingHelper.getSumDimensions();
            List<String> statisticalDimensions = acctageCustomSettingHelper.getStatisticalDimensions();
            //统计维度没有包含小计维度时不允许查询
            if (!statisticalDimensions.containsAll(sumDimensions)) {
                this.getView().showTipNotification(ResManager.loadKDString("统计维度没有包含小计维度。",
                        "PrePayAcctageFormRpt_12", "fi-arapcommon", new Object[0]));
                return false;
            }
        }

        //账龄分组为空时不允许查询
        if (this.getGroupsValidator()) {
            return false;
        }
        return super.verifyQuery(queryParam);
    }


    /**
     * 验证组合集为空
     *
     * @return
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private boolean getGroupsValidator() {
        // Returns true when no aging band is available. It resolves bands in the same order as
        // getGroups: first the page cache, then the saved band setting, then the orgs' default
        // band. Unlike getGroups, it writes nothing to the cache.
        String groupStr = this.getPageCache().get("groups");
        List<AcctageGroup> groups;
        if (ObjectUtils.isEmpty(groupStr)) {
            groups = AcctageHelper.getGroupsWithAgingGroup(this.isAr() ? "ar_prerecacctagerpt" : "ap_prepayacctagerpt");
            if (groups.isEmpty()) {
                groups = getDefaultAgingGroup();
                // getDefaultAgingGroup may already have shown a tip about inconsistent or missing
                // defaults, so an empty result here just blocks the query.
                return groups.isEmpty();
            }
        } else {
            // A cached value is trusted as it is, even if it holds an empty list.
            groups = SerializationUtils.fromJsonStringToList(groupStr, AcctageGroup.class);
        }
        return groups.isEmpty();

    }

    /**
     * 获取默认的分组
     *
     * @return
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<AcctageGroup> getDefaultAgingGroup() {
        // Builds bands from the default enabled aging band record shared by every selected org.
        // The first org's band ids are the reference, and each later org must return as many ids,
        // all of them in the reference list. For example, org A {11} with org B {11} passes, while
        // B {11, 12} fails the size check. On a mismatch or with no default it shows a tip and
        // returns an empty list.
        List<AcctageGroup> groups = new ArrayList<>(8);
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("orgs");
        List<Long> ids = new ArrayList<>(8);
        List<Long> groupIds = new ArrayList<>(8);
        for (DynamicObject org : orgs) {
            // Each row of the multi-basedata "orgs" value holds the org itself under fbasedataid.
            long orgId = ((DynamicObject) org.get("fbasedataid")).getLong("id");
            ids.add(orgId);
        }
        if (ids.size() > 0) {
            String entityName = isAr() ? "ar_accrualaging" : "ap_accrualaging";
            QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
            filter.and(new QFilter("isdefault", "=", Boolean.TRUE));
            if (isAr()) {
                // Receivable band records are also filtered by a grouptype "ftlike" "1" condition,
                // and payable records are not.
                filter.and(new QFilter("grouptype", "ftlike", "1"));
            }
            // queryBaseData is given one org id at a time, so each org is checked against the band
            // records it can use.
            DynamicObjectCollection standardGroups = BaseDataServiceHelper.queryBaseData(entityName,
                    ids.get(0),
                    filter,
                    "id");
            for (DynamicObject standardGroup : standardGroups) {
                groupIds.add(standardGroup.getLong("id"));
            }
            if (ids.size() > 1) {
                for (int i = 1; i < ids.size(); i++) {
                    DynamicObjectCollection validateGroups = BaseDataServiceHelper.queryBaseData(entityName,
                            ids.get(i),
                            filter,
                            "id");
                    // The equal size and the containment check together mean that both orgs have
                    // the same set of ids, as long as no id repeats.
                    if (validateGroups.size() != groupIds.size()) {
                        this.getView().showTipNotification(ResManager.
                                loadKDString("所选组织的账龄分组不一致，请重新选择。", "PrePayAcctageFormRpt_13",
                                        "fi-arapcommon", new Object[0]));
                        return groups;
                    } else {
                        for (DynamicObject group : validateGroups) {
                            if (!groupIds.contains(group.getLong("id"))) {
                                this.getView().showTipNotification(ResManager.
                                        loadKDString("所选组织的账龄分组不一致，请重新选择。", "PrePayAcctageFormRpt_13",
                                                "fi-arapcommon", new Object[0]));
                                return groups;
                            }
                        }
                    }
                }
            }

            // The reference org had no enabled default band, and any later org had none either, or
            // the size check would have returned earlier.
            if (groupIds.size() < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("组织没有默认的账龄分组，请先维护账龄分组。", "PrePayAcctageFormRpt_14",
                        "fi-arapcommon", new Object[0]));
                return groups;
            }

            //走到这一步就能确定多组织的分组信息一致
            DynamicObject agingGroup =
                    BusinessDataServiceHelper.loadSingle(groupIds.get(0), this.isAr() ? "ar_accrualaging" : "ap_accrualaging");
            // groupbasis "0" selects day captions and any other value selects year captions.
            String groupbasis = agingGroup.getString("groupbasis");
            DynamicObjectCollection entries = agingGroup.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                String section = entry.getString("e_section");
                // The caption keeps the section text up to its last digit. For example, "30-60
                // days" gives "30-60". A section with no digit gives index -1, and substring(0, 0)
                // then yields "".
                int index = findLastDigitIndex(section);
                boolean isDayMore = entry.getBoolean("e_isdaymore");
                String resSection;
                // Open-ended entries use the "or more" caption templates.
                if (isDayMore) {
                    if ("0".equals(groupbasis)) {
                        resSection = ResManager.loadKDString("%s天以上", "PrePayAcctageFormRpt_25",
                                "fi-arapcommon", new Object[]{section.substring(0, index + 1)});
                    } else {
                        resSection = ResManager.loadKDString("%s年以上", "PrePayAcctageFormRpt_26",
                                "fi-arapcommon", new Object[]{section.substring(0, index + 1)});
                    }
                } else {
                    if ("0".equals(groupbasis)) {
                        resSection = ResManager.loadKDString("%s天", "PrePayAcctageFormRpt_23",
                                "fi-arapcommon", new Object[]{section.substring(0, index + 1)});
                    } else {
                        resSection = ResManager.loadKDString("%s年", "PrePayAcctageFormRpt_24",
                                "fi-arapcommon", new Object[]{section.substring(0, index + 1)});
                    }
                }
                //"以上"区间没有结束天数
                AcctageGroup group = new AcctageGroup(resSection,
                        entry.getInt("e_startday"),
                        isDayMore ? null : entry.getInt("e_endday"));
                // Open-ended entries get a null end day, so the band has no upper bound.
                groups.add(group);
            }
        }
        // Bands keep the order of the band record's entry rows, which is the column order later.
        return groups;
    }

    /**
     * Runs before each query. An empty org filter is filled with all authorized initialized orgs.
     * The resolved bands are then written as JSON into one "groups" filter item, the columns are
     * built from them, and isHyperLinkClickByGroup is set to true only on a band drill-down page.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();

        DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection("orgs");
        if (orgs == null || orgs.isEmpty()) {
            FilterItemInfo orgFilterItem = filterInfo.getFilterItem("orgs");
            List<DynamicObject> authorizedInitializedOrgs = OrgHelper.getAuthorizedInitializedOrgs(this.getFormKey(), "47150e89000000ac", isAr());
            DynamicObjectCollection col = new DynamicObjectCollection();
            col.addAll(authorizedInitializedOrgs);
            // Writes the orgs into the existing "orgs" filter item, so the query filters on them
            // without changing the form field.
            orgFilterItem.setValue(col);
        }

        //获取账龄分组并写入过滤条件
        List<AcctageGroup> groups = getGroups();
        // If several "groups" items exist, the first is kept with the new JSON and the rest are
        // removed, so the query reads exactly one band list.
        List<FilterItemInfo> filterItems = queryParam.getFilter().getFilterItems("groups");
        if (filterItems != null && !filterItems.isEmpty()) {
            FilterItemInfo filterItemInfo = filterItems.get(0);
            filterItemInfo.setValue(SerializationUtils.toJsonString(groups));
            filterItems.clear();
            filterItems.add(filterItemInfo);
        } else {
            queryParam.getFilter().addFilterItem("groups", SerializationUtils.toJsonString(groups));
        }

        //创建列
        boolean showlocalamt = filterInfo.getBoolean("showlocalamt");
        // Columns are built here, before the query runs, so the band columns match the bands sent
        // in the filter.
        this.createColumns(showlocalamt, groups);

        //设置下钻条件
        Object hyperLinkClickLineName = this.getView().getFormShowParameter().getCustomParams().get("hyperLinkClickLineName");
        if (hyperLinkClickLineName != null) {
            // A band drill-down page hides its filter panel, so its filters stay as beforeBindData
            // copied them.
            this.getView().setVisible(Boolean.FALSE, new String[]{"reportfilterap"});
            queryParam.getFilter().addFilterItem("isHyperLinkClickByGroup", Boolean.TRUE);
        } else {
            queryParam.getFilter().addFilterItem("isHyperLinkClickByGroup", Boolean.FALSE);
        }

    }


    /**
     * 根据分组获取需下钻的行
     *
     * @return groups
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<AcctageGroup> getGroups() {
        // Resolves the bands from the page cache, else from AcctageHelper's saved setting for this
        // report, else from the orgs' default band, and caches the result as JSON. On a band
        // drill-down page it then keeps only the bands whose balance column key equals the clicked
        // field. If none match, it returns the full list.
        String groupStr = this.getPageCache().get("groups");
        List<AcctageGroup> groups;
        if (ObjectUtils.isEmpty(groupStr)) {
            groups = AcctageHelper.getGroupsWithAgingGroup(isAr() ? "ar_prerecacctagerpt" : "ap_prepayacctagerpt");
            if (groups.isEmpty()) {
                groups = getDefaultAgingGroup();
            }
            // Caching here lets later queries, hyperlinks and the child report reuse the same
            // bands without querying again.
            this.getPageCache().put("groups", SerializationUtils.toJsonString(groups));
        } else {
            groups = SerializationUtils.fromJsonStringToList(groupStr, AcctageGroup.class);
        }

        //查找是否存在是从点击超链接跳转的账龄详情页面
        Object hyperLinkClickLineName = this.getView().getFormShowParameter().getCustomParams().get("hyperLinkClickLineName");
        List<AcctageGroup> hyperLinkClickGroups = new LinkedList<>();

        //点击了超链接就直接去找到对应账龄分组那一行的group信息
        if (hyperLinkClickLineName != null) {
            for (int i = 0; i < groups.size(); i++) {
                // getAmountFieldName(group, "balance") yields the same key createColumns gave that
                // band's column, so the clicked column name selects its own band.
                if (AcctageHelper.getAmountFieldName(groups.get(i), "balance").equals(String.valueOf(hyperLinkClickLineName))) {
                    hyperLinkClickGroups.add(groups.get(i));
                }
            }
        }

        if (hyperLinkClickGroups != null && hyperLinkClickGroups.size() > 0) {
            return hyperLinkClickGroups;
        } else {
            return groups;
        }
    }

    /**
     * 创建列
     *
     * @param createLocalAmtColumn
     * @param groups
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void createColumns(boolean createLocalAmtColumn, List<AcctageGroup> groups) {
        //获取报表控件
        ReportList rptList = this.getControl("reportlistap");
        // Appends to the grid's existing columns. With local amounts it adds two groups,
        // "orignalamtgroup" and "localamtgroup", each holding an amount column, a balance column
        // and one column per band. Otherwise it adds the same columns flat, in original currency.
        List<AbstractReportColumn> columns = rptList.getColumns();

        // Original-currency band cells are hyperlinks only when rows are not shown by bill, so
        // only summary rows can drill into a band.
        boolean showByBill = (boolean) this.getModel().getValue("showbybill");
        //应收金额（收款单金额）
        String amtCaption = isAr() ? ResManager.loadKDString("应收金额", "PrePayAcctageFormRpt_15", "fi-arapcommon", new Object[0]) :
                ResManager.loadKDString("应付金额", "PrePayAcctageFormRpt_16", "fi-arapcommon", new Object[0]);

        if (createLocalAmtColumn) {//需要展示本位币字段
            ReportColumnGroup columnGroup = this.createReportColumnGroup(ResManager.loadKDString("原币", "PrePayAcctageFormRpt_17", "fi-arapcommon", new Object[0]), ("orignalamtgroup"));
            // Original amounts take their currency from the row's "currency" field, and local
            // amounts use "basecurrency".
            columnGroup.getChildren().add(this.createReportColumn(amtCaption, "recamt", "currency"));
            columnGroup.getChildren().add(this.createReportColumn(ResManager.loadKDString("余额",
                    "PrePayAcctageFormRpt_18", "fi-arapcommon", new Object[0]), "balance", "currency"));
            for (AcctageGroup group : groups) {
                columnGroup.getChildren().add(this.createReportHyperLinkColumn(group.displayName,
                        AcctageHelper.getAmountFieldName(group, "balance"), "currency", showByBill));
            }

            columns.add(columnGroup);

            ReportColumnGroup localAmtColumnGroup = this.createReportColumnGroup(ResManager.loadKDString("本位币",
                    "PrePayAcctageFormRpt_19", "fi-arapcommon", new Object[0]), ("localamtgroup"));
            localAmtColumnGroup.getChildren().add(this.createReportColumn(amtCaption, "localrecamt", "basecurrency"));
            localAmtColumnGroup.getChildren().add(this.createReportColumn(ResManager.loadKDString("余额",
                    "PrePayAcctageFormRpt_18", "fi-arapcommon", new Object[0]), "localbalance", "basecurrency"));
            for (AcctageGroup group : groups) {
                localAmtColumnGroup.getChildren().add(this.createReportHyperLinkColumn(group.displayName,
                        AcctageHelper.getAmountFieldName(group, "localbalance"), "basecurrency", true));
            }
            columns.add(localAmtColumnGroup);
        } else {
            columns.add(this.createReportColumn(amtCaption, "recamt", "currency"));
            columns.add(this.createReportColumn(ResManager.loadKDString("余额", "PrePayAcctageFormRpt_18",
                    "fi-arapcommon", new Object[0]), "balance", "currency"));
            for (AcctageGroup group : groups) {
                columns.add(this.createReportHyperLinkColumn(group.displayName,
                        AcctageHelper.getAmountFieldName(group, "balance"), "currency", showByBill));

            }
        }
    }

    /**
     * 创建分组列
     *
     * @param caption
     * @param key
     * @return
     */
    private ReportColumnGroup createReportColumnGroup(String caption, String key) {
        // A column group has only a caption and key, and its child columns are added by
        // createColumns.
        ReportColumnGroup column = new ReportColumnGroup();
        column.setCaption(new LocaleString(caption));
        column.setFieldKey(key);
        return column;
    }

    /**
     * 创建列
     *
     * @param caption
     * @param key
     * @param currencyField
     * @return
     */
    private ReportColumn createReportColumn(String caption, String key, String currencyField) {
        // The "amount" type with a currency field formats values by the row's currency.
        // afterCreateColumn also never hides columns of this type.
        ReportColumn column = new ReportColumn();
        column.setCaption(new LocaleString(caption));
        column.setFieldKey(key);
        column.setFieldType("amount");
        column.setCurrencyField(currencyField);
        return column;
    }

    /**
     * 创建超链接列
     *
     * @param caption
     * @param key
     * @param currencyField
     * @return
     */
    private ReportColumn createReportHyperLinkColumn(String caption, String key, String currencyField, boolean showbybill) {
        // A plain amount column whose hyperlink flag is the inverse of showbybill. For example,
        // showbybill false gives clickable cells that open a band drill-down through
        // hyperLinkClick.
        ReportColumn column = new ReportColumn();
        column.setCaption(new LocaleString(caption));
        column.setFieldKey(key);
        column.setFieldType("amount");
        column.setCurrencyField(currencyField);
        column.setHyperlink(!showbybill);
        return column;
    }

    /**
     * 设置返回字段超链接
     *
     * @param event
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        // Runs after the columns are created. A provider from PreAcctageRptFactory, keyed
        // "cas_recbill" for receivables and "ap_paidbill" for payables, lists the non-amount field
        // keys to keep visible. Every other non-amount column except ID and FSEQ is hidden. For
        // receivables, ASSTACT is also hidden. Children of the local-currency group are hidden
        // when showlocalamt is off.
        super.afterCreateColumn(event);

        IPreAcctageRptProvider provider = null;
        if (this.isAr()) {
            provider = PreAcctageRptFactory.getPerAcctageRptProvider("cas_recbill");
        } else {
            provider = PreAcctageRptFactory.getPerAcctageRptProvider("ap_paidbill");
        }
        // Hide list comes from the provider, based on the current query param.
        List<String> selectFields = provider.getHideFields(this.getQueryParam());

        List<AbstractReportColumn> columns = event.getColumns();
        //根据过滤条件决定创建哪些字段
        FilterInfo filter = event.getQueryParam().getFilter();

        // 还需要根据字段进行过滤
        columns.forEach(column -> {
            if (column instanceof ReportColumn) {
                ReportColumn rc = (ReportColumn) column;
                String key = rc.getFieldKey();
                // ID and FSEQ are matched case-insensitively because tables name them differently,
                // but the provider's list is matched with contains, which is case-sensitive.
                if (!"amount".equals(rc.getFieldType())
                        //存在表字段名称不统一，都是ID
                        && !"ID".equalsIgnoreCase(key)
                        && !"FSEQ".equalsIgnoreCase(key)
                        && !selectFields.contains(key)) {
                    rc.setHide(true);
                }
                // 应收时隐藏往来户列
                if (isAr() && "ASSTACT".equalsIgnoreCase(key)) {
                    rc.setHide(true);
                }

            } else if (column instanceof ReportColumnGroup) {
                ReportColumnGroup reportColumnGroup = (ReportColumnGroup) column;
                // Finds the local-currency group by comparing its zh_CN caption with the text
                // loaded for PrePayAcctageFormRpt_19. createColumns built that caption from the
                // same resource key.
                if (ResManager.loadKDString("本位币",
                        "PrePayAcctageFormRpt_19", "fi-arapcommon", new Object[0])
                        .equals(reportColumnGroup.getCaption().getLocaleValue_zh_CN())) {
                    List<AbstractReportColumn> children = reportColumnGroup.getChildren();
                    for (AbstractReportColumn rc : children) {
                        ((ReportColumn) rc).setHide(!filter.getBoolean("showlocalamt"));
                    }
                }
            }
        });
    }

    /**
     * 插件包装报表数据与显示对象的映射关系事件。
     *
     * @param packageDataEvent
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        // Formats cells by the row's sumlevel. On level 1, the subtotal rows, it blanks the cells
        // of subtotal dimensions and writes the subtotal label into asstact or asstact_name. On
        // level 2, the total rows, it writes the total label there. Other rows keep their values.
        super.packageData(packageDataEvent);

        DynamicObject rowData = packageDataEvent.getRowData();
        // The event source is the column being formatted, and its key decides which rule applies.
        ReportColumn col = (ReportColumn) packageDataEvent.getSource();
        String fieldKey = col.getFieldKey();

        if (1 == rowData.getInt("sumlevel")) {
            if (this.displayClearFields == null) {
                AcctageCustomizer acctageCustomizer = new AcctageCustomizer(getQueryParam());
                this.displayClearFields = new HashSet<>(acctageCustomizer.getSumDimensions());
                //固定要显示的字段，防止在自定义账龄时，重复设置内置固定的字段
                this.displayClearFields.remove("currency");
                this.displayClearFields.remove("basecurrency");
                this.displayClearFields.remove("asstact");
                this.displayClearFields.remove("asstact_name");
            }

            // Blanking repeated dimension values leaves a subtotal row showing only its amounts.
            if (this.displayClearFields.contains(fieldKey)) {
                packageDataEvent.setFormatValue("");
            }

            //固定的小计字段
            if ("asstact".equals(fieldKey) || "asstact_name".equals(fieldKey)) {
                // The label is loaded from the "fi-ap-report" resource project, unlike most
                // strings here, and is used for both receivables and payables.
                packageDataEvent.setFormatValue(ResManager.loadKDString("小计", "PrePayAcctageFormRpt_20", "fi-ap-report", new Object[0]));
            }
        } else if (2 == rowData.getInt("sumlevel")) {
            //固定的合计字段
            if ("asstact".equals(fieldKey) || "asstact_name".equals(fieldKey)) {
                packageDataEvent.setFormatValue(ResManager.loadKDString("合计", "PrePayAcctageFormRpt_21", "fi-ap-report", new Object[0]));
            }
        }
    }

    /**
     * 按钮事件
     *
     * @param evt
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void itemClick(ItemClickEvent evt) {
        // Handles the "groupset_btn" click. It opens the band list for the selected orgs, limited
        // to enabled band ids that are the same for every selected org, with no default-only
        // condition. The choice comes back to closedCallBack under action id "aginggroup".
        String key = evt.getItemKey();
        if ("groupset_btn".equals(key)) {
            ListShowParameter lsp = ShowFormHelper.createShowListForm(this.isAr() ? "ar_accrualaging" :
                    "ap_accrualaging", false, 2);
            ListFilterParameter lfp = new ListFilterParameter();
            DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("orgs");
            List<Long> ids = new ArrayList<>(8);
            List<Long> groupIds = new ArrayList<>(8);
            for (DynamicObject org : orgs) {
                long orgId = ((DynamicObject) org.get("fbasedataid")).getLong("id");
                ids.add(orgId);
            }
            // Without orgs there is no reference org to look up bands, so the dialog is not
            // opened.
            if (ids.size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("结算组织为空，请先选择结算组织。", "PrePayAcctageFormRpt_22", "fi-arapcommon", new Object[0]));
                return;
            }

            String entityName = isAr() ? "ar_accrualaging" : "ap_accrualaging";
            // Unlike getDefaultAgingGroup, this filter has no isdefault condition, so the user can
            // pick any enabled band record the orgs share.
            QFilter filter = new QFilter("enable", "=", Boolean.TRUE);

            if (isAr()) {
                filter.and(new QFilter("grouptype", "ftlike", "1"));
            }

            DynamicObjectCollection standardGroups = BaseDataServiceHelper.queryBaseData(entityName,
                    ids.get(0),
                    filter,
                    "id");
            for (DynamicObject standardGroup : standardGroups) {
                groupIds.add(standardGroup.getLong("id"));
            }

            // Uses the same consistency check as getDefaultAgingGroup: each later org must have
            // the same count of ids as the first org, all of them in its list.
            if (ids.size() > 1) {
                for (int i = 1; i < ids.size(); i++) {
                    DynamicObjectCollection groups = BaseDataServiceHelper.queryBaseData(entityName,
                            ids.get(i),
                            filter,
                            "id");
                    if (groups.size() != groupIds.size()) {
                        this.getView().showTipNotification(ResManager.
                                loadKDString("所选组织的账龄分组不一致，请重新选择。", "PrePayAcctageFormRpt_13", "fi-arapcommon", new Object[0]));
                        return;
                    } else {
                        for (DynamicObject group : groups) {
                            if (!groupIds.contains(group.getLong("id"))) {
                                this.getView().showTipNotification(ResManager.
                                        loadKDString("所选组织的账龄分组不一致，请重新选择。", "PrePayAcctageFormRpt_13", "fi-arapcommon", new Object[0]));
                                return;
                            }
                        }
                    }
                }
            }

            // No enabled band exists for the orgs, so there is nothing to list.
            if (groupIds.size() < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("组织没有默认的账龄分组，请先维护账龄分组。", "PrePayAcctageFormRpt_14", "fi-arapcommon", new Object[0]));
                return;
            }

            // The list only offers the shared band ids found above.
            QFilter groupFilter = new QFilter("id", "in", groupIds);
            lfp.setFilter(groupFilter);
            lsp.setListFilterParameter(lfp);

            // The callback is tied to this plugin by name, so closedCallBack receives the chosen
            // rows.
            CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(), "aginggroup");
            lsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(lsp);
        }
    }


    /**
     * 窗口关闭时回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles the band dialog closing. Only the first selected row is used. Its entries become
        // bands with the same captions as in getDefaultAgingGroup, are saved through AcctageHelper
        // for this report, are cached, and the report is refreshed. Nothing happens if the dialog
        // is cancelled or the record has no entries.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("aginggroup".equals(actionId)) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            boolean isAr = this.isAr();
            if (rows != null && rows.size() > 0) {
                // The list's primary key value is cast to Long and used to load the full band
                // record with its entries.
                Long groupId = (Long) rows.get(0).getPrimaryKeyValue();

                DynamicObject agingGroup =
                        BusinessDataServiceHelper.loadSingle(groupId, isAr ? "ar_accrualaging" : "ap_accrualaging");
                String groupbasis = agingGroup.getString("groupbasis");
                List<AcctageGroup> groups = new ArrayList<>(64);
                DynamicObjectCollection entries = agingGroup.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    String section = entry.getString("e_section");
                    int index = findLastDigitIndex(section);
                    boolean isDayMore = entry.getBoolean("e_isdaymore");
                    String resSection;
                    if (isDayMore) {
                        if ("0".equals(groupbasis)) {
                            resSection = ResManager.loadKDString("%s天以上", "PrePayAcctageFormRpt_25", "fi-arapcommon", new Object[]{section.substring(0, index + 1)});
                        } else {
                            resSection = ResManager.loadKDString("%s年以上", "PrePayAcctageFormRpt_26", "fi-arapcommon", new Object[]{section.substring(0, index + 1)});
                        }
                    } else {
                        if ("0".equals(groupbasis)) {
                            resSection = ResManager.loadKDString("%s天", "PrePayAcctageFormRpt_23", "fi-arapcommon", new Object[]{section.substring(0, index + 1)});
                        } else {
                            resSection = ResManager.loadKDString("%s年", "PrePayAcctageFormRpt_24", "fi-arapcommon", new Object[]{section.substring(0, index + 1)});
                        }
                    }
                    //"以上"区间没有结束天数
                    AcctageGroup group = new AcctageGroup(resSection,
                            entry.getInt("e_startday"),
                            isDayMore ? null : entry.getInt("e_endday"));
                    groups.add(group);
                }
                if (groups.size() > 0) {
                    AcctageHelper.saveGroupSetting(groups, isAr,
                            isAr ? "ar_prerecacctagerpt" : "ap_prepayacctagerpt");
                    // Overwrites the cached bands, so getGroups uses the new choice instead of the
                    // saved or default setting.
                    this.getPageCache().put("groups", SerializationUtils.toJsonString(groups));
                    // Refreshing reruns the query, so beforeQuery rebuilds the band columns from
                    // the new cache.
                    this.getView().invokeOperation("refresh");
                }
            }
        }
    }

    /**
     * 超链接事件
     *
     * @param evt
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Handles grid hyperlinks. A billno link opens that bill read-only in a new main tab. Any
        // other link, a band cell, opens this report again as a child with the row's values, the
        // clicked column key and the cached bands.
        String fieldName = evt.getFieldName();

        if ("billno".equals(fieldName)) {
            //分录行层级下单据编号，点击打开对应单据
            ReportList list = this.getControl("reportlistap");
            DynamicObject rowData = list.getReportModel().getRowData(evt.getRowIndex());
            String entityKey = rowData.getString("entitykey");
            Long id = rowData.getLong("id");

            //收、付款单，需要获取其上一级的id
            if ("cas_paybill".equals(entityKey) || "cas_recbill".equals(entityKey)) {
                DynamicObject[] casPayBill = BusinessDataServiceHelper.load(entityKey, "id", new QFilter[]
                        {new QFilter("entry.id", "=", id)});
                id = casPayBill[0].getLong("id");
            }
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(entityKey);
            parameter.setPkId(id);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Marks the parameter as already having permission to open the bill.
            parameter.setHasRight(true);
            this.getView().showForm(parameter);
        } else {
            ReportShowParameter parameter = new ReportShowParameter();
            // Reusing this form id makes the child another instance of this report, so isAr gives
            // the same side there.
            parameter.setFormId(this.getView().getFormShowParameter().getFormId());

            // The child opens in the same target container and with the same show type as the
            // current page.
            parameter.getOpenStyle().setTargetKey(this.getView().getFormShowParameter().getOpenStyle().getTargetKey());
            //获取当前页面打开方式
            parameter.getOpenStyle().setShowType(this.getView().getFormShowParameter().getFormConfig().getShowType());
            ReportList reportList = (ReportList) evt.getSource();
            IReportListModel reportModel = reportList.getReportModel();
            DynamicObject rowData = reportModel.getRowData(evt.getRowIndex());
            Map<String, Object> customParams = this.getCustomParams(rowData);
            // The clicked column key lets the child's getGroups narrow to that one band and makes
            // its beforeQuery hide the filter panel.
            customParams.put("hyperLinkClickLineName", fieldName);
            // Sends the current bands as JSON, so the child's band columns match the parent's.
            customParams.put("groups", this.getPageCache().get("groups"));
            parameter.setCustomParams(customParams);
            this.getView().showForm(parameter);
        }
    }

    /**
     * 判断是否为ar预收账龄
     *
     * @return
     */
    private boolean isAr() {
        // Only the form id "ar_prerecacctagerpt" counts as receivable, and every other form id is
        // treated as payable.
        String formId = this.getView().getFormShowParameter().getFormId();
        return "ar_prerecacctagerpt".equals(formId);
    }

    private String getFormKey() {
        // The form id also serves as the form key for the authorized-org lookups.
        return this.getView().getFormShowParameter().getFormId();
    }

    /***
     * 获取账龄详情页面在超链接穿透下的打开所需的数据
     * @param rowDate
     * @return
     */
    private Map<String, Object> getCustomParams(DynamicObject rowDate) {
        // Builds the drill-down params that setQueryConditionDeassign reads in the child. The
        // row's "org" is stored under "orgs" so it fills the "orgs" filter field, and asstact_name
        // is added only for receivables.
        Map<String, Object> customParams = new HashMap<>();
        Map<String, Object> rowData = new HashMap<>();
        customParams.put("isopenbyhyperlink", Boolean.TRUE);
        rowData.put("asstacttype", rowDate.get("asstacttype"));
        rowData.put("orgs", rowDate.get("org"));
        if (isAr()) {
            rowData.put("asstact_name", rowDate.get("asstact_name"));
        }
        rowData.put("asstact", rowDate.get("asstact"));
        rowData.put("currency", rowDate.get("currency"));
        customParams.put("rowData", rowData);
        return customParams;
    }

    /***
     * 重置操作后，需要根据再次初始化账龄报表客商字段显示与隐藏
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // After the "reset" operation, works out again from the current q_asstacttype value which
        // counterparty filter field is visible.
        super.afterDoOperation(e);
        if ("reset".equals(e.getOperateKey())) {
            this.setAsstactVisibility();
        }
    }

    /**
     * 返回 最后一位数字的索引值
     *
     * @param section
     * @return
     */
    private int findLastDigitIndex(String section) {
        // Returns the index of the last digit, scanning from the right. It returns -1 for null,
        // empty or digit-free text. For example, "1-30" gives 3 and "abc" gives -1, and callers
        // then cut with substring(0, index + 1).
        int index = -1;
        if (section == null || "".equals(section)) {
            return index;
        }
        for (int i = section.length() - 1; i >= 0; i--) {
            if (Character.isDigit(section.charAt(i))) {
                index = i;
                break;
            }
        }
        return index;
    }
}
