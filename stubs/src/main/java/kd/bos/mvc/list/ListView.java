/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterContainer;
import kd.bos.list.BillList;
import kd.bos.list.ControlFilters;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The view of a bill list: its rows (the entity's bills that pass the list's filters, the plug-ins'
 * setFilter and the filter panel's values), the selected rows, and the list events of its plug-ins.
 * Operations run on the selected bills; a successful one reloads the rows.
 */
public class ListView extends FormView implements IListView {

    /** The key of the list's bill grid when the metadata names none. */
    public static final String BILL_LIST_KEY = "billlistap";

    private final String billFormId;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final ControlFilters controlFilters = new ControlFilters();
    private final List<Long> selectedMainOrgIds = new ArrayList<>();
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<IListColumn> columns = new ArrayList<>();
    private final Map<String, List<Object>> dynamicTexts = new LinkedHashMap<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<QFilter> fastFilters = new ArrayList<>();

    public ListView(ListShowParameter showParameter, JSONObject meta, AbstractFormDataModel model, String billFormId) {
        super(showParameter, meta, model);
        this.billFormId = billFormId;
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    @Override
    public String getEntityId() {
        return billFormId;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public List<Long> getSelectedMainOrgIds() {
        return selectedMainOrgIds;
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    /** The rows of the last load. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** The columns of the last load. */
    public List<IListColumn> getColumns() {
        return columns;
    }

    /** The texts plug-ins gave the computed columns, by column key, one per row. */
    public Map<String, List<Object>> getDynamicTexts() {
        return dynamicTexts;
    }

    /** The key of the list's bill grid (a control of class BillList in the metadata, else billlistap). */
    public String getBillListKey() {
        JSONObject specs = getMeta() == null ? null : getMeta().getJSONObject("controls");
        if (specs != null) {
            for (String key : specs.keySet()) {
                Object spec = specs.get(key);
                String type = spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : String.valueOf(spec);
                if ("BillList".equals(type)) {
                    return key;
                }
            }
        }
        return BILL_LIST_KEY;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return "filtercontainerap".equalsIgnoreCase(key) ? (T) getControlOr(key, FilterContainer.class)
                : super.getControl(key);
    }

    /** The list's new: the bill form opens to add a bill. */
    @Override
    protected void newBill() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(billFormId);
        p.setStatus(OperationStatus.ADDNEW);
        showForm(p);
    }

    public BillList getBillList() {
        return getControlOr(getBillListKey(), BillList.class);
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(getPlugins())) {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        }
    }

    // --------------------------------------------------------------------------------- selection

    /** The user selects the bills of the primary keys (bill number and row index filled from the rows). */
    public void selectRows(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject r = rows.get(i);
                if (String.valueOf(r.get("id")).equals(String.valueOf(pk))) {
                    row.setRowKey(i);
                    if (r.getDataEntityType().getProperty("billno") != null) {
                        row.setBillNo(r.getString("billno"));
                    }
                    break;
                }
            }
            selectedRows.add(row);
        }
    }

    /**
     * The user selects rows of the grid by position: each with its bill (and bill number), and with its entry row
     * and entry key where the columns name an entry's id ("entryentity.id": a list of entry rows).
     */
    public void selectRowIndexes(int... indexes) {
        selectedRows.clear();
        MainEntityType type = EntityMetadataCache.getDataEntityType(billFormId);
        for (int i : indexes) {
            DynamicObject r = rows.get(i);
            ListSelectedRow row = new ListSelectedRow(r.get("id"));
            row.setRowKey(i);
            if (r.getDataEntityType().getProperty("billno") != null) {
                row.setBillNo(r.getString("billno"));
            }
            for (IDataEntityProperty p : r.getDataEntityType().getProperties()) {
                String name = p.getName();
                if (name.endsWith(".id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof EntryProp) {
                    row.setEntryPrimaryKeyValue(r.get(name));
                    row.setEntryEntityKey(name.substring(0, name.length() - 3));
                }
            }
            selectedRows.add(row);
        }
    }

    /** The main organisations the user chose in the filter panel. */
    public void setSelectedMainOrgIds(List<Long> orgIds) {
        selectedMainOrgIds.clear();
        selectedMainOrgIds.addAll(orgIds);
    }

    // ------------------------------------------------------------------------------------ filters

    /**
     * The filter panel starts: its common columns (the metadata's "filtercolumns") go to the plug-ins'
     * filterContainerInit.
     */
    public void initFilterContainer() {
        commonFilterColumns.clear();
        JSONArray names = getMeta() == null ? null : getMeta().getJSONArray("filtercolumns");
        if (names != null) {
            for (Object n : names) {
                commonFilterColumns.add(new CommonFilterColumn(String.valueOf(n)));
            }
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(this,
                commonFilterColumns));
        fireList(p -> p.filterContainerInit(args));
        // the main org column's default values are the selected main orgs, as the host's filter panel starts
        for (FilterColumn c : commonFilterColumns) {
            if (c.getFieldName().equals(mainOrgFilterField())) {
                List<Object> values = new ArrayList<>(c.getDefaultValues());
                if (values.isEmpty() && c.getDefaultValue() != null && !c.getDefaultValue().isEmpty()) {
                    values.add(c.getDefaultValue());
                }
                selectMainOrgs(values);
            }
        }
    }

    /** The common filter column of the bill's main org (a head org field), or null. */
    private String mainOrgFilterField() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(billFormId);
        for (FilterColumn c : commonFilterColumns) {
            if (type.getProperty(c.getFieldName().split("\\.")[0]) instanceof OrgProp) {
                return c.getFieldName();
            }
        }
        return null;
    }

    private void selectMainOrgs(List<Object> values) {
        List<Long> orgIds = new ArrayList<>();
        for (Object v : values == null ? new ArrayList<>() : values) {
            orgIds.add(Long.valueOf(String.valueOf(v)));
        }
        setSelectedMainOrgIds(orgIds);
    }

    /** The filter panel's fast search (the next search's rows pass them all). */
    public void setFastFilters(List<QFilter> filters) {
        fastFilters.clear();
        fastFilters.addAll(filters);
    }

    /** The user searches with the values per field: the plug-ins hear it, then the rows reload. */
    public DynamicObjectCollection search(Map<String, List<Object>> values) {
        Map<String, QFilter> byField = new LinkedHashMap<>();
        String orgField = mainOrgFilterField();
        if (orgField != null && values.containsKey(orgField)) {
            selectMainOrgs(values.get(orgField));
        }
        for (Map.Entry<String, List<Object>> e : values.entrySet()) {
            controlFilters.setFilter(e.getKey(), e.getValue());
            if (e.getValue() != null && !e.getValue().isEmpty()) {
                byField.put(e.getKey(), new QFilter(e.getKey(), "in", e.getValue().toArray()));
            }
        }
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        for (Map.Entry<String, List<Object>> e : values.entrySet()) {
            Map<String, List<Object>> item = new LinkedHashMap<>();
            item.put("FieldName", new ArrayList<>(List.of(e.getKey())));
            item.put("Value", e.getValue() == null ? new ArrayList<>() : new ArrayList<>(e.getValue()));
            custom.add(item);
        }
        Map<String, List<Map<String, List<Object>>>> groups = new LinkedHashMap<>();
        groups.put("customfilter", custom);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(
                new SearchClickEvent(this, groups, custom.isEmpty() ? null : custom.get(0)), byField);
        fireList(p -> p.filterContainerSearchClick(args));
        return loadRows();
    }

    // --------------------------------------------------------------------------------------- rows

    @Override
    public void refresh() {
        loadRows();
        updateView();
    }

    /**
     * Loads the rows: the show parameter's filters and linked primary keys, the filter panel's values, the
     * plug-ins' setFilter; the columns (metadata "listcolumns", else the head fields) after
     * beforeCreateListColumns; the data provider after beforeCreateListDataProvider; the computed columns'
     * texts from packageData.
     */
    public DynamicObjectCollection loadRows() {
        ListShowParameter p = (ListShowParameter) getFormShowParameter();
        List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().getAllFilters());
        if (p.getLinkQueryPkIdCollection() != null) {
            filters.add(new QFilter("id", "in", p.getLinkQueryPkIdCollection().getLinkQueryPkIds().toArray()));
        }
        for (Map.Entry<String, List<Object>> e : controlFilters.getFilters().entrySet()) {
            if (e.getValue() != null && !e.getValue().isEmpty()) {
                filters.add(new QFilter(e.getKey(), "in", e.getValue().toArray()));
            }
        }
        filters.addAll(fastFilters);
        SetFilterEvent setFilter = new SetFilterEvent(this, filters, null);
        fireList(pl -> pl.setFilter(setFilter));
        if (setFilter.getMainOrgQFilter() != null) {
            filters.add(setFilter.getMainOrgQFilter());
        }

        columns.clear();
        columns.addAll(defaultColumns());
        BeforeCreateListColumnsArgs colArgs = new BeforeCreateListColumnsArgs(getBillList(), columns);
        fireList(pl -> pl.beforeCreateListColumns(colArgs));
        columns.addAll(colArgs.getDynamicTextListColumns());

        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(getBillList());
        fireList(pl -> pl.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider()
                : providerArgs.getListDataProvider();
        provider.setQuery(billFormId, selectFields(), filters.toArray(new QFilter[0]),
                p.getListFilterParameter().getOrderBy());
        rows = provider.getData(0, Integer.MAX_VALUE);

        dynamicTexts.clear();
        for (DynamicTextListColumn col : colArgs.getDynamicTextListColumns()) {
            List<Object> texts = new ArrayList<>();
            DynamicTextColumnDesc desc = new DynamicTextColumnDesc(col.getKey(), col.getFieldKey());
            for (DynamicObject row : rows) {
                PackageDataEvent e = new PackageDataEvent(desc, row, null);
                firePlugins(pl -> pl.packageData(e));
                texts.add(e.getFormatValue());
            }
            dynamicTexts.put(col.getKey(), texts);
        }
        return rows;
    }

    private List<IListColumn> defaultColumns() {
        List<IListColumn> cols = new ArrayList<>();
        int seq = 0;
        for (String f : fieldNames()) {
            ListColumn c = new ListColumn();
            c.setKey(f);
            c.setFieldName(f);
            c.setSeq(seq++);
            IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(billFormId).findProperty(f);
            c.setCaption(prop == null ? new LocaleString(f) : prop.getDisplayName());
            cols.add(c);
        }
        return cols;
    }

    /** The metadata's "listcolumns" (field paths), else id and the head fields of the entity. */
    private List<String> fieldNames() {
        JSONArray listed = getMeta() == null ? null : getMeta().getJSONArray("listcolumns");
        List<String> names = new ArrayList<>();
        if (listed != null) {
            for (Object n : listed) {
                names.add(String.valueOf(n));
            }
            return names;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(billFormId);
        for (IDataEntityProperty prop : type.getFields().values()) {
            if (!(prop instanceof EntryProp)) {
                names.add(prop.getName());
            }
        }
        return names;
    }

    private String selectFields() {
        List<String> names = new ArrayList<>();
        names.add("id");
        for (IListColumn c : columns) {
            String f = c instanceof ListColumn ? ((ListColumn) c).getFieldKey() : c.getKey();
            if (f != null && !(c instanceof DynamicTextListColumn) && !names.contains(f)) {
                names.add(f);
            }
        }
        return String.join(",", names);
    }

    // ------------------------------------------------------------------------------ user actions

    /**
     * A click on a hyperlink of the bill grid: billListHyperLinkClick; unless cancelled the list opens the
     * row's bill (beforeShowBill may cancel that).
     */
    public void billListHyperLinkClick(String fieldName, int rowIndex) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getBillList(), fieldName, rowIndex));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel() && rowIndex >= 0 && rowIndex < rows.size()) {
            openBill(rows.get(rowIndex).get("id"));
        }
    }

    /** Opens the bill of the primary key (as a double click would): beforeShowBill may cancel it. */
    public void openBill(Object pk) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(billFormId);
        param.setPkId(pk);
        param.setStatus(OperationStatus.EDIT);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, param);
        fireList(p -> p.beforeShowBill(e));
        if (!e.isCancel()) {
            showForm(param);
        }
    }

    // ------------------------------------------------------------------------------- operations

    @Override
    protected ListSelectedRowCollection selectedRowsForOperation() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selectedRows);
        return copy;
    }

    @Override
    protected DynamicObject[] operationBills() {
        return BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
                EntityMetadataCache.getDataEntityType(billFormId));
    }

    @Override
    public OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option) {
        OperationResult result = super.invokeOperation(operateKey, option);
        if (result != null && result.isSuccess() && !isClosed()) {
            loadRows();
            List<Object> still = new ArrayList<>();
            for (Object pk : selectedRows.getPrimaryKeyValues()) {
                for (DynamicObject r : rows) {
                    if (String.valueOf(r.get("id")).equals(String.valueOf(pk))) {
                        still.add(pk);
                    }
                }
            }
            selectRows(still.toArray());
        }
        return result;
    }

    @Override
    public String toString() {
        return "ListView[" + billFormId + ", " + getPageId() + ", " + Arrays.toString(selectedRows.getPrimaryKeyValues())
                + "]";
    }
}
