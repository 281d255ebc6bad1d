/*
 * Drives an accounts-receivable or accounts-payable account report form, choosing the receivable
 * side only when the form id is ar_accountcheck. initDefaultQueryParam fills in default
 * organisation, date ranges and currency. beforeQuery sends a map of extension fields to the
 * query, appends amount and account columns based on the filter, and hides columns that do not
 * apply. Clicking a debit or credit amount opens a new instance of the same report with the
 * clicked row packed into custom parameters. In that instance, beforeBindData stores the bill id
 * in billId, rebuilds the filter from the row and the parent view, and runs the search.
 * beforeQuery then passes billId on.
 */
package kd.fi.arapcommon.report.account;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 * Report plugin that also receives hyperlink clicks from the report list; its only state is
 * billId, which is written while binding and read while querying.
 */
public class AccountFormRpt extends AbstractReportFormPlugin implements HyperLinkClickListener {
    /**
     * Set in beforeBindData from the "billid" custom parameter only when the form was opened by a
     * hyperlink, otherwise reset to null; beforeQuery copies it into the query's custom parameters
     * in the drill-down instance.
     */
    private Object billId = null;

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin for clicks on the "toolbarap" toolbar items.
        Toolbar toolBar = this.getControl("toolbarap");
        toolBar.addItemClickListener(this);

        ReportList list = this.getControl("reportlistap");
        // Routes hyperlink cells of the report list to hyperLinkClick below.
        list.addHyperClickListener(this);
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {

        //默认组织
        if (OrgHelper.checkloginOrg(isAr())) {
            // The organisation filter takes an Object[] of ids, so even a single login org is
            // wrapped in an array.
            getModel().setValue("orgs", new Object[]{RequestContext.get().getOrgId()});
        } else {
            //校验当前组织是否有 当前页面的查询权限且是否有初始化动作。
            List<DynamicObject> authorizedInitializedOrgs = OrgHelper.getAuthorizedInitializedOrgs(getFormKey(), "47150e89000000ac", isAr());
            // When the user has no authorized, initialized organisation for this form, the
            // organisation filter is left empty.
            if (!authorizedInitializedOrgs.isEmpty()) {
                getModel().setValue("orgs", new Object[]{authorizedInitializedOrgs.get(0).getPkValue()});
            }
        }

        //默认业务日期
        if (ObjectUtils.isEmpty(getModel().getValue("beginbizdate"))) {
            Date newDate = new Date();
            getModel().setValue("beginbizdate", DateUtils.getMinMonthDate(newDate));
            getModel().setValue("endbizdate", newDate);
        }

        //默认记账日期
        if (ObjectUtils.isEmpty(getModel().getValue("beginbookdate"))) {
            Date newDate = new Date();
            getModel().setValue("beginbookdate", DateUtils.getMinMonthDate(newDate));
            getModel().setValue("endbookdate", newDate);
        }

        //默认核算币别
        Long orgId = RequestContext.get().getOrgId();
        String entity = isAr() ? "ar_init" : "ap_init";
        // queryOne yields one row or null; with no initialization record for the organisation the
        // currency filter stays empty.
        DynamicObject initOrgData = QueryServiceHelper.queryOne(entity, "id,standardcurrency", new QFilter[]{new QFilter("org", "=", orgId)});
        if (initOrgData != null) {
            // Wrapped in an array for the same reason as the organisation filter.
            getModel().setValue("q_currency", new Object[]{initOrgData.getLong("standardcurrency")});
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter == null) {
            return;
        }
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (customParams == null) {
            return;
        }
        // A missing key gives null and is treated as a normal open, which clears billId.
        Boolean isOpenByHyperlink = (Boolean) customParams.get("isopenbyhyperlink");
        if (isOpenByHyperlink != null && isOpenByHyperlink) {
            billId = customParams.get("billid");
            // Drill-down open: the filter is rebuilt from the clicked row and the search runs
            // before the user sees the form.
            setQueryConditionDesign(customParams);
        } else {
            billId = null;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is read.
        Object newValue = changeData[0].getNewValue();
        if ("sourceentity".equals(key)) {
            // Only payable settlement records and liquidation hide the booking-date range; every
            // other value, including ar_settlerecord, shows it again.
            if ("ap_settlerecord".equals(newValue) || "ap_liquidation".equals(newValue)) {
                getView().setVisible(Boolean.FALSE, new String[]{"bookdaterange"});
            } else {
                getView().setVisible(Boolean.TRUE, new String[]{"bookdaterange"});
            }
        }
    }

    /**
     * 往来账户查询多条件语句还原
     *
     * @param customParams 自定义参数对象
     */
    private void setQueryConditionDesign(Map<String, Object> customParams) {
        // The parent view's model supplies values for filter fields the clicked row did not carry,
        // so this path needs the form to have been opened from a parent view.
        IDataModel parentModel = this.getView().getParentView().getModel();
        List<Control> controlList = getFilterFieldKeys();
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(getView().getEntityId());
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // The row map built by getCustomParams in the parent report instance.
        Map rowData = (Map) customParams.get("rowData");
        for (Control control : controlList) {
            String originalFieldKey = control.getKey();
            // Each date range collapses to a single day: begin and end both take the row's bill
            // date.
            if ("bizdaterange".equals(originalFieldKey)) {
                this.getModel().setValue("beginbizdate", rowData.get("billdate"));
                this.getModel().setValue("endbizdate", rowData.get("billdate"));
                continue;
            }
            if ("bookdaterange".equals(originalFieldKey)) {
                this.getModel().setValue("beginbookdate", rowData.get("bookdate"));
                this.getModel().setValue("endbookdate", rowData.get("bookdate"));
                continue;
            }
            Object value = null;
            // Rows keep only non-null values here; a field such as bd_customer on a supplier row
            // is absent and falls through to the parent model's current value.
            if (rowData.get(originalFieldKey) != null) {
                value = rowData.get(originalFieldKey);
            }
            if (ObjectUtils.isEmpty(value)) {
                value = parentModel.getValue(originalFieldKey);
            }
            IDataEntityProperty prop = properties.get(originalFieldKey);
            // Multi-select base data fields are converted to arrays of primary keys before being
            // set on the model.
            if (prop instanceof MulBasedataProp) {
                value = getMutlBasedataPks(value);
            }
            this.getModel().setValue(originalFieldKey, value);
        }
        ReportFilter control = this.getControl("reportfilterap");
        // Starting the search runs the normal query path, including verifyQuery and beforeQuery.
        control.search();
    }

    /**
     * Converts a base-data value to the Object[] of primary keys the filter expects. For example,
     * a collection whose fbasedataid entries have pks 10 and 20 becomes {10, 20}, a map with id
     * "5" becomes {5L}, and any other value, including null or an existing array, is returned
     * unchanged.
     */
    private Object getMutlBasedataPks(Object value) {

        if (value instanceof DynamicObjectCollection) {
            //多选基础资料
            DynamicObjectCollection temCollectionValue = (DynamicObjectCollection) value;
            // Each collection row holds the referenced record under fbasedataid, so the pk is read
            // from that inner object, not from the row.
            List<Object> pks = new ArrayList<>(((DynamicObjectCollection) value).size());
            for (DynamicObject eachValue : temCollectionValue) {
                pks.add(eachValue.getDynamicObject("fbasedataid").getPkValue());
            }
            value = pks.toArray(new Object[0]);
        } else if (value instanceof DynamicObject) {
            //单选基础资料查询条件时所需的对象类型为 Object[]
            value = new Object[]{((DynamicObject) value).getPkValue()};
        } else if (value instanceof Map) {
            Object id = ((Map) value).get("id");
            value = new Object[]{Long.valueOf(id.toString())};
        }
        return value;
    }

    /**
     * 获取查询条件栏控件集合
     *
     * @return 查询条件栏控件集合
     */
    private List<Control> getFilterFieldKeys() {
        // Common filter panel items come first, then the items of the "more" panel;
        // setQueryConditionDesign restores them in that order.
        Container commFilterContainer = this.getView().getControl("reportcommfilterpanelap");
        Container moreFilterContainer = this.getView().getControl("reportmorefilterpanelap");
        List<Control> filterItems = new ArrayList<>();
        filterItems.addAll(commFilterContainer.getItems());
        filterItems.addAll(moreFilterContainer.getItems());
        return filterItems;
    }

    /**
     * 重写查询校验方法
     *
     * @param queryParam 查询参数
     * @return true - 可以继续查询；False - 不可继续查询，可做 UI 提示
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Property map keyed by name, used to match each filter item to its metadata.
        Map<String, IDataEntityProperty> propMap = this.getModel().getDataEntity().getDataEntityType().getProperties().stream().collect(Collectors.toMap(IMetadata::getName, p -> p));
        FilterInfo filter = queryParam.getFilter();
        List<FilterItemInfo> filterItems = filter.getFilterItems();
        for (FilterItemInfo filterItem : filterItems) {
            String propName = filterItem.getPropName();
            IDataEntityProperty dataProp = propMap.get(propName);
            // isMustInput is looked up by reflection, so properties whose class has no such method
            // are never checked.
            Method findMethod = ReflectionUtils.findMethod(dataProp.getClass(), "isMustInput");
            if (Objects.nonNull(findMethod)) {
                Boolean mustInput = (Boolean) ReflectionUtils.invokeMethod(findMethod, dataProp);
                // Only an explicit TRUE marks a field as required; a null result counts as
                // optional.
                if (Boolean.TRUE.equals(mustInput)) {
                    Object value = filter.getValue(propName);
                    // Only a null filter value blocks the query; the first required field found
                    // empty shows a 3000 ms tip naming its localized display name and stops the
                    // query.
                    if (Objects.isNull(value)) {
                        String propertyName = dataProp.getDisplayName().getLocaleValue();
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写“%s”。", "AccountFormRpt_7", "fi-arapcommon", new Object[]{propertyName})), 3000);
                        return false;
                    }
                }
            }
        }
        // When every required field has a value, the base class's check decides.
        return super.verifyQuery(queryParam);
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        DynamicObject rowData = packageDataEvent.getRowData();
        ReportColumn col = (ReportColumn) packageDataEvent.getSource();
        String fieldKey = col.getFieldKey();
        //往来类型列的合计行显示为 [合计]
        if (2 == rowData.getInt("sumlevel") && "asstacttype".equals(fieldKey)) {
            packageDataEvent.setFormatValue(ResManager.loadKDString("合计", "AccountFormRpt_8", "fi-arapcommon", new Object[0]));
        }
        //当数值为 0 时 显示为空
        if ("debitori".equals(fieldKey) || "creditori".equals(fieldKey) || "debitlocamount".equals(fieldKey) || "creditlocamount".equals(fieldKey)) {
            // The raw cell value is compared with the string "0.000000"; only on an exact match is
            // the display cleared, leaving the four amount columns blank for zero.
            if ("0.000000".equals(rowData.get(fieldKey))) {
                packageDataEvent.setFormatValue(null);
            }
        }
    }


    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // Order matters: extension fields go into the custom parameters first, then columns are
        // appended, and only then is the full column list, including the new columns, checked for
        // hiding.
        extendedProcessing(queryParam);
        Map<String, Object> customParam = queryParam.getCustomParam();
        createColumns(queryParam);
        setColumnHide(queryParam);
        // Read from the form's own show parameters, so it is present only in an instance opened
        // from an amount hyperlink; there the filter panel is hidden and the bill id reaches the
        // query.
        Object hyperLinkClickLineName = this.getView().getFormShowParameter().getCustomParams().get("hyperLinkClickLineName");
        if (hyperLinkClickLineName != null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"reportfilterap"});
            customParam.put("billid", billId);
        }
    }

    /**
     * 根据查询方案创建列信息
     *
     * @param queryParam 查询参数
     */
    private void createColumns(ReportQueryParam queryParam) {
        // isentryshow chooses the layout. Summary layout: split-account text with debit and credit
        // as hyperlinked text. Entry layout: account and voucher currency base data with amounts
        // formatted in the voucher currency and no hyperlinks.
        Boolean isEntryShow = queryParam.getFilter().getBoolean("isentryshow");
        Boolean isLocalAmt = queryParam.getFilter().getBoolean("islocalamt");
        ReportList rptList = this.getControl("reportlistap");
        List<AbstractReportColumn> columns = rptList.getColumns();
        // Example: isLocalAmt true and isEntryShow false append localcur, splitaccount, debitori,
        // debitlocamount, creditori and creditlocamount after the designer's columns.
        if (isLocalAmt) {
            columns.add(createReportColumn(ResManager.loadKDString("凭证本位币", "AccountFormRpt_0", "fi-arapcommon", new Object[0]), "localcur", "bd_currency", "number"));
        }
        String splitAccount = ResManager.loadKDString("科目", "AccountFormRpt_1", "fi-arapcommon", new Object[0]);
        String debitori = ResManager.loadKDString("借方金额", "AccountFormRpt_2", "fi-arapcommon", new Object[0]);
        String debitLocAmount = ResManager.loadKDString("借方金额折本币", "AccountFormRpt_3", "fi-arapcommon", new Object[0]);
        String creditori = ResManager.loadKDString("贷方金额", "AccountFormRpt_4", "fi-arapcommon", new Object[0]);
        String creditLocAmount = ResManager.loadKDString("贷方金额折本币", "AccountFormRpt_5", "fi-arapcommon", new Object[0]);
        // Amount hyperlinks exist only in this summary layout; getCustomParams sets isentryshow to
        // TRUE, so the drill-down instance shows the entry layout without further links.
        if (!isEntryShow) {
            columns.add(createReportColumn(splitAccount, "splitaccount", "text", null, Boolean.FALSE));
            columns.add(createReportColumn(debitori, "debitori", "text", null, Boolean.TRUE));
            if (isLocalAmt) {
                // Local-currency amounts are formatted with the localcur column appended above.
                columns.add(createReportColumn(debitLocAmount, "debitlocamount", "price", "localcur", Boolean.FALSE));
            }
            columns.add(createReportColumn(creditori, "creditori", "text", null, Boolean.TRUE));
            if (isLocalAmt) {
                columns.add(createReportColumn(creditLocAmount, "creditlocamount", "price", "localcur", Boolean.FALSE));
            }
        } else {
            columns.add(createReportColumn(splitAccount, "account", "bd_accountview", "number,name"));
            columns.add(createReportColumn(ResManager.loadKDString("凭证币种", "AccountFormRpt_6", "fi-arapcommon", new Object[0]), "vouchercurrency", "bd_currency", "number"));
            columns.add(createReportColumn(debitori, "debitori", "price", "vouchercurrency", Boolean.FALSE));
            if (isLocalAmt) {
                columns.add(createReportColumn(debitLocAmount, "debitlocamount", "price", "localcur", Boolean.FALSE));
            }
            columns.add(createReportColumn(creditori, "creditori", "price", "vouchercurrency", Boolean.FALSE));
            if (isLocalAmt) {
                columns.add(createReportColumn(creditLocAmount, "creditlocamount", "price", "localcur", Boolean.FALSE));
            }
        }
    }

    /**
     * 隐藏列信息
     *
     * @param queryParam 查询参数
     */
    private void setColumnHide(ReportQueryParam queryParam) {
        ReportList rptList = this.getControl("reportlistap");
        List<AbstractReportColumn> columns = rptList.getColumns();
        String sourceEntity = queryParam.getFilter().getString("sourceentity");
        Boolean isLocalAmt = queryParam.getFilter().getBoolean("islocalamt");
        for (AbstractReportColumn reportColumn : columns) {
            ReportColumn column = (ReportColumn) reportColumn;
            String fieldKey = column.getFieldKey();
            // Boolean.FALSE.equals leaves columns visible when the flag is null; with the flag
            // off, all five local-currency and voucher-currency columns are hidden.
            if (Boolean.FALSE.equals(isLocalAmt)) {
                if ("pricetaxtotalbase".equals(fieldKey) || "localamt".equals(fieldKey) || "localtax".equals(fieldKey) || "localcur".equals(fieldKey) || "vouchercurrency".equals(fieldKey)) {
                    column.setHide(true);
                }
            }
            // Settlement-record sources hide the bill type column; all other sources hide the
            // settlement relation column. The method only ever hides and never shows a column
            // again.
            boolean flag = "ap_settlerecord".equals(sourceEntity) || "ar_settlerecord".equals(sourceEntity);
            if (flag) {
                if ("billtypeid".equals(fieldKey)) {
                    column.setHide(true);
                }
            } else {
                if ("settlerelation".equals(fieldKey)) {
                    column.setHide(true);
                }
            }
        }
    }

    /**
     * 构建报表列对象
     *
     * @param caption       列名
     * @param key           字段标识
     * @param columnType    字段类型
     * @param currencyField 货币字段编码
     * @param isHyper       是否显示为超链接
     * @return ReportColumn
     */
    private ReportColumn createReportColumn(String caption, String key, String columnType, String currencyField, Boolean isHyper) {
        ReportColumn column = new ReportColumn();
        column.setCaption(new LocaleString(caption));
        column.setFieldKey(key);
        column.setFieldType(columnType);
        // The currency field only applies to "price" columns; for text columns the passed value is
        // ignored.
        if ("price".equals(columnType)) {
            column.setCurrencyField(currencyField);
        }
        // Passing null for isHyper is forwarded as is; every call in this document passes TRUE or
        // FALSE.
        column.setHyperlink(isHyper);
        return column;
    }

    /**
     * 构建报表列对象
     *
     * @param caption     列名
     * @param key         字段标识
     * @param entityId    基础资料标识
     * @param displayProp 基础资料默认显示字段
     * @return ReportColumn
     */
    private ReportColumn createReportColumn(String caption, String key, String entityId, String displayProp) {
        ReportColumn column = new ReportColumn();
        column.setCaption(new LocaleString(caption));
        column.setFieldKey(key);
        // Base-data column: values are shown through displayProp of entityId, e.g. "number,name"
        // for the account column.
        column.setFieldType("basedata");
        column.setEntityId(entityId);
        column.setDisplayProp(displayProp);
        return column;
    }

    /**
     * 获取扩展字段信息
     *
     * @param queryParam 查询参数
     */
    private void extendedProcessing(ReportQueryParam queryParam) {
        // Groups extension field expressions by the source entity they belong to.
        Map<String, List<String>> extendFieldMap = new HashMap<>(8);
        Map<String, IDataEntityProperty> allFields = this.getModel().getDataEntityType().getAllFields();
        Iterator<Map.Entry<String, IDataEntityProperty>> iterator = allFields.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, IDataEntityProperty> next = iterator.next();
            String columnName = next.getKey();
            // Built before the suffix test for every field; for a field "remark_a" it yields
            // "remark remark_a", which is filed under ar_finarbill.
            String extendField = columnName.substring(0, columnName.length() - 2) + " " + columnName;
            // The three suffixes are checked independently, so _a, _t and _n map to receivable
            // bills, payable bills and vouchers respectively.
            if (columnName.endsWith("_a")) {
                this.setMapValue(extendFieldMap, "ar_finarbill", extendField);
            }
            if (columnName.endsWith("_t")) {
                this.setMapValue(extendFieldMap, "ap_finapbill", extendField);
            }
            if (columnName.endsWith("_n")) {
                this.setMapValue(extendFieldMap, "gl_voucher", extendField);
            }
        }
        // Passed to the query under "extendField", even when the map is empty.
        queryParam.getCustomParam().put("extendField", extendFieldMap);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        ReportList reportList = (ReportList) evt.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(evt.getRowIndex());
        // The source entity is read from the report filter's model, not from the clicked row.
        Object sourceEntity = reportList.getModel().getValue("sourceentity");
        // Created up front but used only for the bill and voucher branches.
        BillShowParameter parameter = new BillShowParameter();
        switch (fieldName) {
            case "creditori":
            case "debitori":
                // Opens a new instance of this same report form with the caller's target key and
                // show type, so the drill-down appears in the same place.
                ReportShowParameter reportShowParameter = new ReportShowParameter();
                reportShowParameter.setFormId(this.getView().getFormShowParameter().getFormId());
                reportShowParameter.getOpenStyle().setTargetKey(this.getView().getFormShowParameter().getOpenStyle().getTargetKey());
                reportShowParameter.getOpenStyle().setShowType(this.getView().getFormShowParameter().getFormConfig().getShowType());

                Map<String, Object> customParams = getCustomParams(rowData);
                // Marks the new instance as a drill-down; beforeQuery relies on this key to hide
                // the filter panel and pass billId.
                customParams.put("hyperLinkClickLineName", fieldName);
                reportShowParameter.setCustomParams(customParams);
                this.getView().showForm(reportShowParameter);
                break;
            case "billno":
                // Settlement records are shown as a lookup list in a new main tab, filtered to the
                // row's billid.
                if ("ap_settlerecord".equals(sourceEntity) || "ar_settlerecord".equals(sourceEntity)) {
                    ListShowParameter listShowParameter = new ListShowParameter();
                    listShowParameter.setBillFormId(sourceEntity.toString());
                    listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    listShowParameter.setLookUp(true);
                    ListFilterParameter filterParameter = new ListFilterParameter();
                    filterParameter.setFilter(new QFilter("id", "=", rowData.getLong("billid")));
                    listShowParameter.setListFilterParameter(filterParameter);
                    this.getView().showForm(listShowParameter);
                } else {
                    // Other bills are opened in view mode using the number of the row's billformid
                    // as the form id and billid as the primary key.
                    parameter.setFormId(rowData.getDynamicObject("billformid").getString("number"));
                    parameter.setPkId(rowData.getLong("billid"));
                    parameter.setStatus(OperationStatus.VIEW);
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    parameter.setHasRight(true);
                    this.getView().showForm(parameter);
                }
                break;
            case "voucherbillno":
                // Voucher numbers always open the gl_voucher form for the row's voucherid in view
                // mode.
                parameter.setFormId("gl_voucher");
                parameter.setPkId(rowData.getLong("voucherid"));
                parameter.setStatus(OperationStatus.VIEW);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setHasRight(true);
                this.getView().showForm(parameter);
                break;
            default:
                break;
        }

    }

    /**
     * Only the form id ar_accountcheck counts as the receivable side; any other form id is treated
     * as payable, which picks ap_init and the payable organisation check.
     */
    private boolean isAr() {
        String formId = getView().getFormShowParameter().getFormId();
        return "ar_accountcheck".equals(formId);
    }

    /**
     * The current form id, used as the permission key when looking up authorized organisations.
     */
    private String getFormKey() {
        return getView().getFormShowParameter().getFormId();
    }

    /**
     * 设置自定义参数
     */
    private Map<String, Object> getCustomParams(DynamicObject rowDate) {
        // Outer parameters tell beforeBindData the form was opened by a hyperlink and carry
        // billid; the nested rowData map holds values keyed by filter field name for
        // setQueryConditionDesign.
        Map<String, Object> customParams = new HashMap<>();
        Map<String, Object> rowData = new HashMap<>(8);
        customParams.put("isopenbyhyperlink", Boolean.TRUE);
        customParams.put("billid", rowDate.getLong("billid"));

        rowData.put("orgs", rowDate.get("org"));
        // The drill-down always uses the entry layout and both accrual directions, whatever the
        // parent's filter was.
        rowData.put("isentryshow", Boolean.TRUE);
        rowData.put("accrualdirection", "all");
        rowData.put("billdate", rowDate.getDate("billdate"));
        rowData.put("bookdate", rowDate.getDate("bookdate"));
        String asstacttype = rowDate.getString("asstacttype");
        rowData.put("q_asstacttype", asstacttype);
        // Exactly one contact filter, chosen by the row's contact type, gets the row's contact;
        // other types set none, and those fields fall back to the parent model.
        if ("bd_customer".equals(asstacttype)) {
            rowData.put("bd_customer", rowDate.get("asstact"));
        }
        if ("bd_supplier".equals(asstacttype)) {
            rowData.put("bd_supplier", rowDate.get("asstact"));
        }
        if ("bos_user".equals(asstacttype)) {
            rowData.put("bos_user", rowDate.get("asstact"));
        }
        rowData.put("q_currency", rowDate.get("currency"));
        // The source entity filter is set only when the row has a bill form; otherwise the
        // parent's value is used.
        if (rowDate.get("billformid") != null) {
            rowData.put("sourceentity", rowDate.getDynamicObject("billformid").getString("number"));
        }
        rowData.put("isvoucher", Boolean.FALSE);
        // Local amounts are switched on whenever the row's data type has a localcur property,
        // regardless of its value.
        Object localCur = rowDate.getDataEntityType().getProperties().get("localcur");
        rowData.put("islocalamt", localCur == null ? Boolean.FALSE : Boolean.TRUE);
        customParams.put("rowData", rowData);
        return customParams;
    }

    /**
     * 构建Map集合的工具方法
     *
     * @param extendField 集合对象
     * @param key         键
     * @param value       值
     */
    private void setMapValue(Map<String, List<String>> extendField, String key, String value) {
        // Appends value to the list for key, creating a list on first use; e.g. two _a fields
        // produce one ar_finarbill entry holding both expressions.
        List<String> filterName = extendField.get(key);
        if (filterName == null) {
            filterName = new ArrayList<>(4);
            filterName.add(value);
            extendField.put(key, filterName);
        } else {
            filterName.add(value);
        }
    }

}
