/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.standin.Store;

/**
 * The view of a report: its filter fields are the form's head fields; a query (ReportFilter.search) asks
 * the form plug-ins (verifyQuery, beforeQuery), runs the query plug-in the metadata names ("queryplugin"),
 * shows its columns (afterCreateColumn) and rows (processRowData, packageData per cell) in the report list,
 * then afterQuery.
 */
public class ReportView extends FormView implements IReportView {

    /** The key of the report list when the metadata names none. */
    public static final String REPORT_LIST_KEY = "reportlistap";

    private final ReportQueryParam queryParam = new ReportQueryParam();
    private DataSet lastDataSet;

    public ReportView(FormShowParameter showParameter, JSONObject meta, AbstractFormDataModel model) {
        super(showParameter, meta, model);
        queryParam.setFormId(showParameter.getFormId());
        queryParam.setFilter(new FilterInfo());
    }

    @Override
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    private void fireReport(java.util.function.Consumer<AbstractReportFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(getPlugins())) {
            if (p instanceof AbstractReportFormPlugin) {
                event.accept((AbstractReportFormPlugin) p);
            }
        }
    }

    /** The plug-ins set the default query parameter (when the report opens). */
    public void initDefaultQueryParam() {
        fireReport(p -> p.initDefaultQueryParam(queryParam));
    }

    /** The key of the report list (a control of class ReportList in the metadata, else reportlistap). */
    public String getReportListKey() {
        JSONObject specs = getMeta() == null ? null : getMeta().getJSONObject("controls");
        if (specs != null) {
            for (String key : specs.keySet()) {
                Object spec = specs.get(key);
                String type = spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : String.valueOf(spec);
                if ("ReportList".equals(type)) {
                    return key;
                }
            }
        }
        return REPORT_LIST_KEY;
    }

    public ReportList getReportList() {
        return getControlOr(getReportListKey(), ReportList.class);
    }

    /** The last query's data set (before it became the list's rows). */
    public DataSet getLastDataSet() {
        return lastDataSet;
    }

    @Override
    public void query() {
        FilterInfo filter = new FilterInfo();
        for (IDataEntityProperty p : getFormDataModel().getDataEntity().getDataEntityType().getProperties()) {
            if (p instanceof MulBasedataProp) {
                // A multi-value base data field filters by the base data objects, not its rows.
                DynamicObjectCollection objects = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) getModel().getValue(p.getName())) {
                    if (row.get("fbasedataid") instanceof DynamicObject) {
                        objects.add(row.getDynamicObject("fbasedataid"));
                    }
                }
                filter.addFilterItem(p.getName(), objects);
            } else if (!(p instanceof EntryProp)) {
                filter.addFilterItem(p.getName(), getModel().getValue(p.getName()));
            }
        }
        queryParam.setFilter(filter);
        for (java.util.Map.Entry<String, Object> e : getFormShowParameter().getCustomParams().entrySet()) {
            queryParam.getCustomParam().putIfAbsent(e.getKey(), e.getValue());
        }
        boolean[] ok = {true};
        fireReport(p -> ok[0] &= p.verifyQuery(queryParam));
        if (!ok[0]) {
            return;
        }
        // The list starts from its designed columns (none here); beforeQuery may add to them.
        getReportList().setColumns(new ArrayList<>());
        fireReport(p -> p.beforeQuery(queryParam));

        String pluginClass = getMeta() == null ? null : getMeta().getString("queryplugin");
        if (pluginClass == null && getMeta().containsKey("reportconf")) {
            // A framework report without its own query class runs the framework's query.
            pluginClass = kd.bplat.scmc.report.core.tpl.AbstractReportQuery.class.getName() + "$Default";
        }
        if (pluginClass == null) {
            throw new KDBizException("The report " + getFormId() + " names no \"queryplugin\" in its metadata");
        }
        List<AbstractReportColumn> columns;
        DataSet ds;
        try {
            AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(pluginClass)
                    .getDeclaredConstructor().newInstance();
            plugin.setQueryParam(queryParam);
            ds = plugin.query(queryParam, null);
            columns = plugin.getColumns(getReportList().getColumns());
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new KDBizException("The report " + getFormId() + " query failed: " + e);
        }
        lastDataSet = ds == null ? null : ds.copy();
        ReportList list = getReportList();
        List<AbstractReportColumn> cols = columns == null ? new ArrayList<>() : columns;
        CreateColumnEvent columnEvent = new CreateColumnEvent(list, cols, queryParam);
        fireReport(p -> p.afterCreateColumn(columnEvent));
        list.setColumns(cols);

        DynamicObjectCollection rows = toRows(ds);
        List<AbstractReportColumn> leaves = new ArrayList<>();
        leaves(cols, leaves);
        for (AbstractReportColumn c : leaves) {
            // a base data column shows the referenced object of the id the query gave
            ReportColumn rc = c instanceof ReportColumn ? (ReportColumn) c : null;
            if (rc != null && "basedata".equals(rc.getFieldType()) && rc.getEntityId() != null
                    && rows.getDynamicObjectType().getProperty(rc.getFieldKey()) != null) {
                for (DynamicObject row : rows) {
                    Object id = row.get(rc.getFieldKey());
                    DynamicObject ref = id == null || id instanceof DynamicObject ? null : Store.load(rc.getEntityId(), id);
                    if (ref != null) {
                        row.set(rc.getFieldKey(), ref);
                    }
                }
            }
        }
        fireReport(p -> p.processRowData(list.getKey(), rows, queryParam));
        list.getReportModel().setRows(rows);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            for (AbstractReportColumn c : leaves) {
                String key = c.getFieldKey();
                Object value = key != null && row.getDataEntityType().getProperty(key) != null ? row.get(key) : null;
                PackageDataEvent e = new PackageDataEvent(c, row, value);
                firePlugins(p -> p.packageData(e));
                if (e.isFormatValueSet()) {
                    list.getReportModel().getFormatValues(i).put(key, e.getFormatValue());
                }
            }
        }
        fireReport(p -> p.afterQuery(queryParam));
        updateView(list.getKey());
    }

    private static void leaves(List<AbstractReportColumn> cols, List<AbstractReportColumn> out) {
        for (AbstractReportColumn c : cols) {
            if (c instanceof ReportColumnGroup) {
                leaves(((ReportColumnGroup) c).getChildren(), out);
            } else {
                out.add(c);
            }
        }
    }

    /** The data set's rows as objects with one property per field. */
    private DynamicObjectCollection toRows(DataSet ds) {
        DynamicObjectType type = new DynamicObjectType(getFormId());
        if (ds == null) {
            return new DynamicObjectCollection(type, null);
        }
        DataSet copy = ds.copy();
        String[] names = copy.getRowMeta().getFieldNames();
        for (String n : names) {
            type.addProperty(new DynamicProperty(n, Object.class));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row r : copy) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                o.set(names[i], r.get(i));
            }
            rows.add(o);
        }
        return rows;
    }
}
