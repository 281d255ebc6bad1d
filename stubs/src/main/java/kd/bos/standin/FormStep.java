/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.DataSets;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.list.ListShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.form.Confirmation;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.ViewMessage;
import kd.bos.mvc.report.ReportView;

/**
 * The runner's form and report steps: open a form through {@link Forms}, raise the user's events on it and
 * print what the view showed after each (messages, notifications, confirmations, forms it showed, data it
 * returned, whether it closed).
 * <pre>
 * {"form": key, "params": {custom params}, "pkid": id, "status": "ADDNEW|EDIT|VIEW", "app": the application opened from,
 *  "list": true (the bill's list),
 *  "events": [{"set": field, "value": v, "row": n}, {"click": control}, {"item": item, "toolbar": bar},
 *             {"operate": key}, {"confirm": "Yes|No|Cancel"}, {"close": true},
 *             {"select": entry, "rows": [n..]} | {"select": list, "ids": [pk..]}, {"search": {list filter field: [values]}},
 *             {"filter": filterGrid, "rows": [{"fieldName", "compareType", "value": [{"value"}]}]},
 *             {"tab": tab container, "page": page key},
 *             {"f7": base data field, "row": n},
 *             {"shown": index (-1: last), "events": [events on the form the view showed]},
 *             {"hyperlink": field, "row": n, "control": grid (a list: its bill list)},
 *             {"custom": control, "event": name, "args": text},
 *             {"upload": button, "file": path (the file the user uploads)}],
 *  "fields": [form values to print at the end; "entry.column:prop" a column editor's property sent to the client]}
 * {"report": key, "params": {..}, "filter": {field: value}, "events": [events after the query]}
 * </pre>
 */
final class FormStep {

    private final FormView view;
    private final StringBuilder out;
    private final String indent;
    private int messagesSeen;
    private int confirmationsSeen;
    private int shownSeen;
    private int urlsSeen;
    private boolean returnSeen;

    private FormStep(FormView view, StringBuilder out, String indent) {
        this.view = view;
        this.out = out;
        this.indent = indent;
    }

    /** Opens the form, raises the step's events and prints what the view recorded; the step's value is the view. */
    static void run(JSONObject step, RunResult.Step s, String indent) {
        FormView view = open(step.getString("form"), step);
        s.setValue(view);
        FormStep f = new FormStep(view, s.text(), indent);
        f.out.append(indent).append("opened ").append(view.getFormId()).append(" (").append(view.getPageId())
                .append(")\n");
        if (view instanceof kd.bos.mvc.list.ListView) {
            // the columns a list plug-in added, as the list shows them by row
            for (Map.Entry<String, List<Object>> col : ((kd.bos.mvc.list.ListView) view).getDynamicTexts().entrySet()) {
                f.out.append(indent).append("  column ").append(col.getKey()).append(": ").append(Printout.value(col.getValue()))
                        .append('\n');
            }
        }
        f.news();
        for (JSONObject event : Runner.list(step.get("events"))) {
            if (view.isClosed()) {
                throw new IllegalStateException("The form is closed: no more events (" + event + ")");
            }
            f.event(event);
        }
        List<String> fields = Runner.strings(step.get("fields"));
        for (String field : fields) {
            Object value = field.contains(":") ? f.colEditorProp(field) : view.getModel().getValue(field);
            f.out.append(indent).append(field).append(" = ").append(Printout.value(value)).append('\n');
        }
        f.out.append(indent).append(view.isClosed() ? "closed" : "still open").append('\n');
    }

    /** "entry.column:prop": the column editor's property the view last sent the client (setColEditorProp), else null. */
    private Object colEditorProp(String field) {
        String[] p = field.split("[.:]");
        Object value = null;
        for (Object[] action : view.getClientViewProxy().getActions()) {
            Object[] call = "invokeControlMethod".equals(action[0]) ? (Object[]) action[1] : null;
            Object[] args = call != null && p[0].equals(call[0]) && "setColEditorProp".equals(call[1]) ? (Object[]) call[2] : null;
            if (args != null && args.length == 3 && p[1].equals(args[0]) && p[2].equals(args[1])) {
                value = args[2];
            }
        }
        return value;
    }

    /** Opens the report form, sets its filter fields, runs the query; the step's value is the rows. */
    static void report(JSONObject step, RunResult.Step s, String indent) {
        FormView view = open(step.getString("report"), step);
        if (!(view instanceof ReportView)) {
            throw new IllegalArgumentException(step.getString("report") + " is no report (\"kind\": \"report\")");
        }
        FormStep f = new FormStep(view, s.text(), indent);
        f.news();
        JSONObject filter = step.getJSONObject("filter");
        if (filter != null) {
            for (String field : filter.keySet()) {
                Forms.setValue(view, field, value(view, field, filter.get(field)));
            }
        }
        Forms.query(view);
        f.news();
        s.setValue(f.reportRows((ReportView) view));
        // the user's clicks on the report (a hyperlink cell, a form it showed)
        for (JSONObject event : Runner.list(step.get("events"))) {
            f.event(event);
        }
    }

    /** Prints a queried report's charts and rows (and the texts plug-ins gave cells); returns the rows. */
    private List<Map<String, Object>> reportRows(ReportView view) {
        if (view.getLastDataSet() == null) {
            return new ArrayList<>();
        }
        // The charts the plug-ins drew: each series' slices.
        JSONObject controls = view.getMeta() == null ? null : view.getMeta().getJSONObject("controls");
        for (String key : controls == null ? new ArrayList<String>() : controls.keySet()) {
            if ("PieChart".equals(controls.getString(key))) {
                for (PieSeries series : ((PieChart) view.getControl(key)).getSeries()) {
                    out.append(indent).append("chart ").append(key).append(": ")
                            .append(java.util.Arrays.toString(series.getData())).append('\n');
                }
            }
        }
        // The rows as the report list shows them (after the plug-ins' processRowData).
        DynamicObjectCollection rows = view.getReportList().getReportModel().getRows();
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
            names.add(p.getName());
        }
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] v = new Object[names.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = row.get(names.get(i));
            }
            values.add(v);
        }
        List<Map<String, Object>> printed = Printout.rows(out, indent, DataSets.of(names.toArray(new String[0]), values));
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> shown = view.getReportList().getReportModel().getFormatValues(i);
            if (!shown.isEmpty()) {
                out.append(indent).append("row ").append(i).append(" shown as ").append(Printout.value(shown)).append('\n');
            }
        }
        return printed;
    }

    private static FormView open(String formId, JSONObject step) {
        Map<String, Object> params = new LinkedHashMap<>();
        JSONObject given = step.getJSONObject("params");
        if (given != null) {
            for (String k : given.keySet()) {
                params.put(k, hostValue(given.get(k)));
            }
        }
        if (step.getBooleanValue("list")) {
            // the list opened from an application's menu, with the menu's custom parameters
            ListShowParameter p = ShowFormHelper.createShowListForm(formId, true, 2, false);
            p.setAppId(step.getString("app"));
            p.getCustomParams().putAll(params);
            return Forms.open(p);
        }
        if (!step.containsKey("pkid") && !step.containsKey("status") && !step.containsKey("app")) {
            return Forms.open(formId, params);
        }
        FormShowParameter p = step.containsKey("pkid") ? new BillShowParameter() : new FormShowParameter();
        p.setFormId(formId);
        p.setAppId(step.getString("app"));
        p.setCustomParams(params);
        if (step.containsKey("pkid")) {
            ((BillShowParameter) p).setPkId(hostValue(step.get("pkid")));
        }
        String status = step.getString("status");
        p.setStatus(status != null ? OperationStatus.valueOf(status.toUpperCase())
                : step.containsKey("pkid") ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        return Forms.open(p);
    }

    /** A custom parameter as a host page puts it: whole numbers as Long, arrays as lists, objects as maps. */
    static Object hostValue(Object raw) {
        if (raw instanceof Integer) {
            return ((Integer) raw).longValue();
        }
        if (raw instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object o : (JSONArray) raw) {
                list.add(hostValue(o));
            }
            return list;
        }
        if (raw instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) raw).entrySet()) {
                map.put(e.getKey(), hostValue(e.getValue()));
            }
            return map;
        }
        return raw;
    }

    /** A JSON value as the field's value (its property's type). */
    private static Object value(FormView view, String field, Object raw) {
        IDataEntityProperty p = view.getModel().getProperty(field);
        return Scenario.value(p, raw);
    }

    private void event(JSONObject event) {
        OperationResult result = null;
        if (event.containsKey("set")) {
            String field = event.getString("set");
            int row = event.containsKey("row") ? event.getIntValue("row") : -1;
            Object value = value(view, field, event.get("value"));
            boolean taken = Forms.setValue(view, field, value, row);
            out.append(indent).append("set ").append(field).append(row >= 0 ? "[" + row + "]" : "").append(" = ")
                    .append(Printout.value(value)).append(taken ? "" : " (dropped)").append('\n');
        } else if (event.containsKey("click")) {
            out.append(indent).append("click ").append(event.getString("click")).append('\n');
            result = Forms.click(view, event.getString("click"));
        } else if (event.containsKey("item")) {
            String toolbar = event.getString("toolbar") == null ? "tbmain" : event.getString("toolbar");
            out.append(indent).append("click ").append(toolbar).append('.').append(event.getString("item")).append('\n');
            result = Forms.itemClick(view, toolbar, event.getString("item"));
        } else if (event.containsKey("operate")) {
            out.append(indent).append("operation ").append(event.getString("operate")).append('\n');
            result = Forms.invokeOperation(view, event.getString("operate"));
        } else if (event.containsKey("confirm")) {
            MessageBoxResult answer = MessageBoxResult.valueOf(event.getString("confirm"));
            out.append(indent).append("answer ").append(answer).append('\n');
            Forms.answerConfirm(view, answer);
        } else if (event.containsKey("close")) {
            boolean closed = Forms.close(view);
            out.append(indent).append("close").append(closed ? "" : " (kept open)").append('\n');
        } else if (event.containsKey("upload")) {
            // the host's upload control stores the chosen file in the file service and hands on its URL
            String file = event.getString("file");
            String url = "upload/" + java.nio.file.Path.of(file).getFileName();
            try (java.io.InputStream in = java.nio.file.Files.newInputStream(java.nio.file.Path.of(file))) {
                kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().upload(url, in);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            out.append(indent).append("upload ").append(file).append(" to ").append(event.getString("upload")).append('\n');
            ((kd.bos.form.control.Button) view.getControl(event.getString("upload"))).upload(new Object[] {url});
        } else if (event.containsKey("hyperlink")) {
            out.append(indent).append("hyperlink ").append(event.getString("hyperlink")).append('[')
                    .append(event.getIntValue("row")).append("]\n");
            Forms.hyperLinkClick(view, event.getString("control"), event.getString("hyperlink"), event.getIntValue("row"));
        } else if (event.containsKey("custom")) {
            String key = event.getString("custom");
            out.append(indent).append("custom ").append(key).append('.').append(event.getString("event")).append('\n');
            Object before = view.getControl(key) instanceof CustomControl ? ((CustomControl) view.getControl(key)).getData() : null;
            Forms.customEvent(view, key, event.getString("event"), event.getString("args"));
            if (view.getControl(key) instanceof CustomControl && ((CustomControl) view.getControl(key)).getData() != before) {
                out.append(indent).append("  data: ").append(Printout.value(((CustomControl) view.getControl(key)).getData())).append('\n');
            }
        } else if (event.containsKey("search")) {
            // the user searches a list with the common filter fields' values
            Map<String, List<Object>> values = new LinkedHashMap<>();
            JSONObject given = event.getJSONObject("search");
            for (String field : given.keySet()) {
                values.put(field, new ArrayList<>((List<?>) hostValue(given.getJSONArray(field))));
            }
            out.append(indent).append("search ").append(Printout.value(values)).append('\n');
            ((kd.bos.mvc.list.ListView) view).search(values);
        } else if (event.containsKey("select")) {
            out.append(indent).append("select ").append(event.getString("select")).append(' ')
                    .append(event.get("rows") != null ? event.get("rows") : event.get("ids")).append('\n');
            if (event.containsKey("ids")) {
                Forms.selectRows(view, ((List<?>) hostValue(event.getJSONArray("ids"))).toArray());
            } else {
                Forms.selectEntryRows(view, event.getString("select"),
                        event.getJSONArray("rows").stream().mapToInt(r -> ((Number) r).intValue()).toArray());
            }
        } else if (event.containsKey("filter")) {
            // the user edits a filter grid's panel: its condition becomes these rows
            FilterCondition condition = new FilterCondition();
            condition.setFilterRow(event.getJSONArray("rows").toJavaList(SimpleFilterRow.class));
            out.append(indent).append("filter ").append(event.getString("filter")).append(' ').append(condition).append('\n');
            ((FilterGrid) view.getControl(event.getString("filter"))).SetValue(condition);
        } else if (event.containsKey("f7")) {
            // the user opens a base data field's picker: the list filters the plug-ins set
            int row = event.containsKey("row") ? event.getIntValue("row") : -1;
            out.append(indent).append("f7 ").append(event.getString("f7")).append(row < 0 ? "" : "[" + row + "]").append('\n');
            ListShowParameter picker = (ListShowParameter) Forms.beforeF7Select(view, event.getString("f7"), row)
                    .getFormShowParameter();
            List<Object> filters = new ArrayList<>(picker.getListFilterParameter().getQFilters());
            if (picker.getListFilterParameter().getFilter() != null) {
                filters.add(0, picker.getListFilterParameter().getFilter());
            }
            out.append(indent).append("  list filter: ").append(filters).append('\n');
        } else if (event.containsKey("tab")) {
            // the user selects a page of a tab container
            out.append(indent).append("tab ").append(event.getString("tab")).append('.').append(event.getString("page")).append('\n');
            ((kd.bos.form.container.Tab) view.getControl(event.getString("tab"))).selectTab(event.getString("page"));
        } else if (event.containsKey("upload")) {
            // the user uploads a file: the host stores it and tells the button's upload listeners its URL
            java.nio.file.Path file = java.nio.file.Paths.get(event.getString("file"));
            out.append(indent).append("upload ").append(file.getFileName()).append(" to ").append(event.getString("upload"))
                    .append('\n');
            String url;
            try (java.io.InputStream in = java.nio.file.Files.newInputStream(file)) {
                url = kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().upload("/upload/" + file.getFileName(), in);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            view.getControlOr(event.getString("upload"), kd.bos.form.control.Button.class).upload(new Object[] {url});
        } else if (event.containsKey("return")) {
            // the user confirms a dialog of the host (such as the condition designer) that hands back a value
            Object value = hostValue(event.get("return"));
            out.append(indent).append("return ").append(Printout.value(value)).append('\n');
            view.returnDataToParent(value);
            Forms.close(view);
        } else if (event.containsKey("shown")) {
            FormView page = Forms.openShown(view, event.getIntValue("shown"));
            out.append(indent).append("on ").append(page.getFormId()).append(" (").append(page.getPageId()).append(")\n");
            FormStep f = new FormStep(page, out, indent + "  ");
            f.news();
            if (page instanceof ReportView) {
                f.reportRows((ReportView) page);
            }
            if (page instanceof kd.bos.mvc.list.ListView && ((kd.bos.list.ListShowParameter) page.getFormShowParameter()).isLookUp()) {
                // a picker: the rows it offers
                kd.bos.dataentity.entity.DynamicObjectCollection rows = ((kd.bos.mvc.list.ListView) page).getRows();
                for (int i = 0; i < rows.size(); i++) {
                    out.append(indent).append("  row ").append(i).append(": ").append(Printout.inline(rows.get(i))).append('\n');
                }
            }
            for (JSONObject e : Runner.list(event.get("events"))) {
                f.event(e);
            }
        } else {
            throw new IllegalArgumentException("Unknown form event: " + event);
        }
        if (result != null) {
            Printout.operation(out, indent + "  ", result);
        }
        news();
    }

    /** Prints what the view recorded since the last call. */
    private void news() {
        List<ViewMessage> messages = view.getMessages();
        for (int i = messagesSeen; i < messages.size(); i++) {
            ViewMessage m = messages.get(i);
            out.append(indent).append("  ").append(m.getKind()).append(": ").append(m.getText());
            if (m.getDetail() != null && !m.getDetail().isEmpty()) {
                out.append(" (").append(m.getDetail().replace('\n', ' ')).append(')');
            }
            out.append('\n');
        }
        messagesSeen = messages.size();
        List<Confirmation> confirmations = view.getConfirmations();
        for (int i = confirmationsSeen; i < confirmations.size(); i++) {
            out.append(indent).append("  confirm: ").append(confirmations.get(i).getMessage()).append('\n');
        }
        confirmationsSeen = confirmations.size();
        List<FormShowParameter> shown = view.getShownForms();
        for (int i = shownSeen; i < shown.size(); i++) {
            FormShowParameter p = shown.get(i);
            out.append(indent).append("  showed form ").append(p.getFormId());
            if (!p.getCustomParams().isEmpty()) {
                out.append(' ').append(Printout.value(p.getCustomParams()));
            }
            out.append('\n');
        }
        shownSeen = shown.size();
        List<String> urls = view.getOpenedUrls();
        for (int i = urlsSeen; i < urls.size(); i++) {
            out.append(indent).append("  opened url ").append(urls.get(i)).append('\n');
        }
        urlsSeen = urls.size();
        if (view.isDataReturned() && !returnSeen) {
            out.append(indent).append("  returned to parent: ").append(Printout.value(view.getReturnData())).append('\n');
            returnSeen = true;
        }
    }
}
