/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.cache.ThreadCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.Confirmation;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.unittest.AbstractJUnitTestPlugIn;

/**
 * Opens forms as the host does and offers the user's actions on them.
 * <p>
 * A form's metadata file (see MetadataFiles) gives its "kind" (bill, basedata, form, list, report), its
 * entity ("entity", else its own key), its fields (the entity's), its plug-ins ("formplugins", in order) and
 * controls ("controls": key to class simple name, or an object with "type", "items", "entity",
 * "operation"). A list shown by a ListShowParameter of a list form without a file (bos_list) takes its
 * plug-ins from the bill's "listplugins". Opening makes the view and model, creates the plug-ins and raises
 * initialize, registerListener, preOpenForm (a cancel closes the form), then afterLoadData (a bill opened
 * by primary key) or afterCreateNewData, beforeBindData and afterBindData; a list then loads its rows and a
 * report sets its default query parameter.
 */
public final class Forms {

    static {
        AbstractJUnitTestPlugIn.setViewProvider(new AbstractJUnitTestPlugIn.ViewProvider() {
            @Override
            public IFormView open(String formId) {
                return Forms.open(formId);
            }

            @Override
            public IFormView openList(String entity) {
                return Forms.openList(entity);
            }

            @Override
            public IFormView findPage(IFormView root, String pageId) {
                return ((FormView) root).findPage(pageId);
            }

            @Override
            public void loadData(IFormView page) {
                Forms.loadData(page);
            }
        });
    }

    private Forms() {
    }

    // ------------------------------------------------------------------------------------- opening

    public static FormView open(String formId) {
        return open(formId, null);
    }

    /** Opens the form with the custom parameters (a bill, list or report by its metadata's kind). */
    public static FormView open(String formId, Map<String, Object> customParams) {
        JSONObject meta = MetadataFiles.get(formId);
        String kind = meta == null ? "form" : nz(meta.getString("kind"), "form");
        FormShowParameter p;
        switch (kind) {
            case "bill":
            case "basedata":
                p = new BillShowParameter();
                break;
            case "list":
                ListShowParameter lp = new ListShowParameter();
                lp.setBillFormId(meta.getString("entity"));
                p = lp;
                break;
            case "report":
                p = new ReportShowParameter();
                break;
            default:
                p = new FormShowParameter();
        }
        p.setFormId(formId);
        p.setCustomParams(customParams);
        return open(p, null);
    }

    /** Opens a bill by primary key. */
    public static FormView openBill(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(kd.bos.bill.OperationStatus.EDIT);
        return open(p, null);
    }

    /** Opens a list of the entity's bills. */
    public static ListView openList(String entity) {
        ListShowParameter p = ShowFormHelper.createShowListForm(entity, true, 2, false);
        return (ListView) open(p, null);
    }

    public static FormView open(FormShowParameter p) {
        return open(p, null);
    }

    /**
     * The page of a form a parent's plug-in showed (the index-th of its shown forms; -1 for the last one),
     * its data loaded.
     */
    public static FormView openShown(FormView parent, int index) {
        List<FormShowParameter> shown = parent.getShownForms();
        if (shown.isEmpty()) {
            throw new IllegalStateException(parent + " showed no form");
        }
        FormShowParameter p = shown.get(index < 0 ? shown.size() + index : index);
        FormView page = parent.findPage(p.getPageId());
        if (page == null) {
            page = create(p, parent);
        }
        loadData(page);
        return page;
    }

    /** Opens a form with the show parameter, as a child of the parent view (null for none). */
    public static FormView open(FormShowParameter p, IFormView parent) {
        FormView view = create(p, parent);
        loadData(view);
        return view;
    }

    /**
     * Makes the page of a form (view, model, plug-ins) and raises initialize, registerListener and
     * preOpenForm; its data comes with {@link #loadData(IFormView)}. A view's showForm makes its pages so.
     */
    public static FormView create(FormShowParameter p, IFormView parent) {
        String formId = p.getFormId();
        JSONObject meta = MetadataFiles.get(formId);
        String kind = kindOf(p, meta);
        FormView view;
        if ("list".equals(kind)) {
            ListShowParameter lp = (ListShowParameter) p;
            String entity = lp.getBillFormId() != null ? lp.getBillFormId() : meta == null ? null : meta.getString("entity");
            if (entity == null) {
                throw new IllegalArgumentException("The list " + formId + " names no entity (billFormId or \"entity\")");
            }
            lp.setBillFormId(entity);
            if (meta == null || !"list".equals(meta.getString("kind"))) {
                meta = listMeta(entity);
            }
            FormDataModel model = new FormDataModel(formId, EntityMetadataCache.getDataEntityType(formId));
            view = new ListView(lp, meta, model, entity);
        } else if ("bill".equals(kind) || "basedata".equals(kind)) {
            FormConfig config = FormMetadataCache.getFormConfig(formId);
            String entity = config.getEntityTypeId();
            BillModel model = new BillModel(entity, EntityMetadataCache.getDataEntityType(entity));
            view = new BillView(p, meta, model);
        } else if ("report".equals(kind)) {
            view = new ReportView(p, meta, new FormDataModel(formId, EntityMetadataCache.getDataEntityType(formId)));
        } else {
            view = new FormView(p, meta, new FormDataModel(formId, EntityMetadataCache.getDataEntityType(formId)));
        }
        if (parent != null) {
            view.setParentView(parent);
        }
        for (IFormPlugin plugin : createPlugins(meta)) {
            view.addPlugin(plugin);
        }
        raiseCreateEvents(view, p);
        return view;
    }

    private static String kindOf(FormShowParameter p, JSONObject meta) {
        if (p instanceof ListShowParameter) {
            return "list";
        }
        if (p instanceof ReportShowParameter) {
            return "report";
        }
        String kind = meta == null ? null : meta.getString("kind");
        if (kind == null) {
            return p instanceof BillShowParameter ? "bill" : "form";
        }
        return kind;
    }

    /** The metadata of a bill's plain list: the bill's "listplugins" and "listcontrols". */
    private static JSONObject listMeta(String entity) {
        JSONObject bill = MetadataFiles.get(entity);
        JSONObject meta = new JSONObject();
        meta.put("kind", "list");
        meta.put("entity", entity);
        if (bill != null) {
            meta.put("formplugins", bill.getJSONArray("listplugins"));
            meta.put("controls", bill.getJSONObject("listcontrols"));
            meta.put("filtercolumns", bill.getJSONArray("filtercolumns"));
            meta.put("listcolumns", bill.getJSONArray("listcolumns"));
        }
        return meta;
    }

    /** The plug-ins the metadata lists, in order. */
    private static List<IFormPlugin> createPlugins(JSONObject meta) {
        List<IFormPlugin> plugins = new ArrayList<>();
        JSONArray names = meta == null ? null : meta.getJSONArray("formplugins");
        if (names == null) {
            return plugins;
        }
        for (Object n : names) {
            String name = String.valueOf(n);
            Object plugin;
            try {
                plugin = Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the form plug-in " + name + ": " + e, e);
            }
            if (!(plugin instanceof IFormPlugin)) {
                throw new IllegalStateException(name + " is no form plug-in");
            }
            if (plugin instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) plugin).setPluginName(name);
            }
            plugins.add((IFormPlugin) plugin);
        }
        return plugins;
    }

    private static void raiseCreateEvents(FormView view, FormShowParameter p) {
        view.firePlugins(IFormPlugin::initialize);
        EventObject opened = new EventObject(view);
        view.firePlugins(pl -> pl.registerListener(opened));
        if (view instanceof ListView) {
            // A list's plug-ins hear the item clicks of its toolbar, as the host's list does.
            Toolbar bar = view.getControlOr("toolbarap", Toolbar.class);
            view.firePlugins(pl -> {
                if (pl instanceof ItemClickListener) {
                    bar.addItemClickListener((ItemClickListener) pl);
                }
            });
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        for (IFormPlugin pl : new ArrayList<>(view.getPlugins())) {
            pl.preOpenForm(pre);
            if (pre.isCancel()) {
                break;
            }
        }
        if (pre.isCancel()) {
            FormView shownOn = view.getParentView() instanceof FormView ? (FormView) view.getParentView() : view;
            if (pre.getCancelMessage() != null && !pre.getCancelMessage().isEmpty()) {
                shownOn.showErrorNotification(pre.getCancelMessage());
            }
            if (pre.getCancelFormShowParameter() != null) {
                shownOn.showForm(pre.getCancelFormShowParameter());
            }
            view.markClosed();
        }
    }

    /**
     * Loads a page's data and raises its load events: afterLoadData (a bill opened by primary key) or
     * afterCreateNewData, beforeBindData and afterBindData; a list starts its filter panel first and loads
     * its rows last; a report sets its default query parameter. A closed or loaded page stays as it is.
     */
    public static void loadData(IFormView page) {
        FormView view = (FormView) page;
        if (view.isClosed() || view.isDataLoaded()) {
            return;
        }
        view.markDataLoaded();
        FormShowParameter p = view.getFormShowParameter();
        AbstractFormDataModel model = view.getFormDataModel();
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        if (view instanceof ListView) {
            // a base data list's create-org filter keeps its org (at first the user's) in the page cache
            JSONObject entityMeta = MetadataFiles.get(((ListShowParameter) p).getBillFormId());
            if (entityMeta != null && "basedata".equals(entityMeta.getString("kind"))) {
                view.getPageCache().put("createOrg", String.valueOf(kd.bos.context.RequestContext.get().getOrgId()));
            }
            ((ListView) view).initFilterContainer();
        } else if (pk != null && !"".equals(pk.toString()) && !"0".equals(pk.toString())) {
            model.beginInit();
            try {
                model.load(pk);
            } finally {
                model.endInit();
            }
            view.firePlugins(pl -> pl.afterLoadData(new EventObject(view)));
        } else {
            model.createNewData();
            view.firePlugins(pl -> pl.afterCreateNewData(new EventObject(view)));
            model.setDataChanged(false);
        }
        if (view instanceof ReportView) {
            ((ReportView) view).initDefaultQueryParam();
        }
        view.firePlugins(pl -> pl.beforeBindData(new EventObject(view)));
        view.firePlugins(pl -> pl.afterBindData(new EventObject(view)));
        if (view instanceof ListView) {
            ((ListView) view).loadRows();
        }
    }

    // ------------------------------------------------------------------------------ user actions

    /** The user enters a value in a head field (beforeFieldPostBack may drop it); false when dropped. */
    public static boolean setValue(IFormView view, String key, Object value) {
        return setValue(view, key, value, -1);
    }

    /** The user enters a value in a field of a row (row -1: a head field, or the entry's current row). */
    public static boolean setValue(IFormView view, String key, Object value, int row) {
        FormView v = (FormView) view;
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(v.getControl(key), key, value, row);
        for (IFormPlugin p : new ArrayList<>(v.getPlugins())) {
            p.beforeFieldPostBack(e);
            if (e.isCancel()) {
                return false;
            }
        }
        if (row < 0) {
            view.getModel().setValue(key, value);
        } else {
            // entering a value in a row's cell makes that row the entry's current row
            IDataEntityProperty p = view.getModel().getProperty(key);
            if (p != null && p.getParent() instanceof kd.bos.entity.EntryType) {
                view.getModel().setEntryCurrentRowIndex(p.getParent().getName(), row);
            }
            view.getModel().setValue(key, value, row);
        }
        return true;
    }

    /**
     * The user clicks a control (button, label, field): its click listeners hear it; a button the metadata
     * binds to an operation ("operation") then runs it, whose result is returned (else null). OK
     * ("btnok") on a picker (a look-up list) hands the selected rows to the opener and closes it.
     */
    public static OperationResult click(IFormView view, String key) {
        if ("btnok".equals(key) && view instanceof ListView && ((ListShowParameter) view.getFormShowParameter()).isLookUp()) {
            ListSelectedRowCollection picked = new ListSelectedRowCollection();
            picked.addAll(((ListView) view).getSelectedRows());
            view.returnDataToParent(picked);
            close(view);
            return null;
        }
        Control c = view.getControl(key);
        if (!c.click()) {
            return null;
        }
        String op = controlSetting((FormView) view, key, "operation");
        return op == null ? null : view.invokeOperation(op);
    }

    /**
     * The user clicks an item of a toolbar: beforeItemClick and itemClick on its listeners, then the item's
     * operation (the toolbar's "items": {item: operation} in the metadata, else an operation of the item's
     * key that the entity has), whose result is returned (else null).
     */
    public static OperationResult itemClick(IFormView view, String toolbarKey, String itemKey) {
        FormView v = (FormView) view;
        Toolbar bar = v.getControlOr(toolbarKey, Toolbar.class);
        String op = itemOperation(v, toolbarKey, itemKey);
        if (!bar.itemClick(itemKey, op)) {
            return null;
        }
        return op == null || v.isClosed() ? null : view.invokeOperation(op);
    }

    private static String itemOperation(FormView v, String toolbarKey, String itemKey) {
        JSONObject specs = v.getMeta() == null ? null : v.getMeta().getJSONObject("controls");
        Object spec = specs == null ? null : specs.get(toolbarKey);
        if (spec instanceof JSONObject && ((JSONObject) spec).get("items") instanceof JSONObject) {
            String op = ((JSONObject) spec).getJSONObject("items").getString(itemKey);
            if (op != null) {
                return op;
            }
        }
        JSONObject entityMeta = MetadataFiles.get(v.getEntityId());
        JSONObject ops = entityMeta == null ? null : entityMeta.getJSONObject("operations");
        return ops != null && ops.containsKey(itemKey) ? itemKey : null;
    }

    private static String controlSetting(FormView v, String key, String setting) {
        JSONObject specs = v.getMeta() == null ? null : v.getMeta().getJSONObject("controls");
        Object spec = specs == null ? null : specs.get(key);
        return spec instanceof JSONObject ? ((JSONObject) spec).getString(setting) : null;
    }

    public static OperationResult invokeOperation(IFormView view, String operateKey) {
        return view.invokeOperation(operateKey);
    }

    /** The user closes the form (beforeClosed may keep it open; the opener hears closedCallBack). */
    public static boolean close(IFormView view) {
        view.close();
        return ((FormView) view).isClosed();
    }

    /** The user answers the oldest open confirmation of the form. */
    public static Confirmation answerConfirm(IFormView view, MessageBoxResult answer) {
        return ((FormView) view).answerConfirm(answer);
    }

    /** The user clicks a row of an entry grid. */
    public static void entryRowClick(IFormView view, String entryKey, int row) {
        ((FormView) view).getControlOr(entryKey, EntryGrid.class).entryRowClick(row);
    }

    /** The user selects rows of an entry grid (the first one focused), or of a list's bill grid by position. */
    public static void selectEntryRows(IFormView view, String entryKey, int... rows) {
        if (view instanceof ListView && entryKey.equals(((ListView) view).getBillListKey())) {
            ((ListView) view).selectRowIndexes(rows);
            return;
        }
        ((FormView) view).getControlOr(entryKey, EntryGrid.class).selectRows(rows, rows.length == 0 ? -1 : rows[0]);
    }

    /**
     * The user clicks a hyperlink cell: of a list's bill grid (billListHyperLinkClick, then the bill opens),
     * of a report list, or of an entry grid.
     */
    public static void hyperLinkClick(IFormView view, String controlKey, String fieldName, int row) {
        if (view instanceof ListView && (controlKey == null || controlKey.equals(((ListView) view).getBillListKey()))) {
            ((ListView) view).billListHyperLinkClick(fieldName, row);
            return;
        }
        Control c = view.getControl(controlKey);
        if (c instanceof ReportList) {
            ((ReportList) c).hyperLinkClick(fieldName, row);
        } else if (c instanceof EntryGrid) {
            ((EntryGrid) c).hyperLinkClick(fieldName, row);
        } else {
            throw new IllegalArgumentException(controlKey + " of " + view.getEntityId() + " has no hyperlinks: " + c);
        }
    }

    /**
     * The client's custom control raises an event (key, event name, argument text): a new request, so the
     * thread's cache is emptied first; every plug-in of the form hears customEvent.
     */
    public static void customEvent(IFormView view, String key, String eventName, String args) {
        ThreadCache.clear();
        CustomEventArgs e = new CustomEventArgs(view.getControl(key), key, eventName, args);
        for (IFormPlugin plugin : new ArrayList<>(((FormView) view).getPlugins())) {
            plugin.customEvent(e);
        }
    }

    /** The user selects bills in a list. */
    public static void selectRows(IFormView listView, Object... pks) {
        ((ListView) listView).selectRows(pks);
    }

    /** The user runs a report's query (its filter panel's search). */
    public static void query(IFormView reportView) {
        ((ReportView) reportView).query();
    }

    /**
     * The user opens the picker of a base data field: a list of the referenced entity, which the field's
     * listeners may filter or cancel (beforeF7Select); unless cancelled, the view shows it. Returns the event.
     */
    public static BeforeF7SelectEvent beforeF7Select(IFormView view, String fieldKey, int row) {
        FormView v = (FormView) view;
        BasedataEdit edit = v.getControlOr(fieldKey, BasedataEdit.class);
        IDataEntityProperty p = view.getModel().getProperty(fieldKey);
        String base = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId()
                : p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : null;
        ListShowParameter picker = ShowFormHelper.createShowListForm(base, p instanceof MulBasedataProp);
        BeforeF7SelectEvent e = edit.beforeF7Select(row, picker);
        if (!e.isCancel()) {
            for (kd.bos.orm.query.QFilter f : e.getCustomQFilters()) {
                picker.getListFilterParameter().getQFilters().add(f);
            }
            view.showForm(picker);
        }
        return e;
    }

    /**
     * The user picks objects in a base data field's picker: the field gets them (propertyChanged), then the
     * field's listeners hear afterF7Select with the picked rows.
     */
    public static void f7Select(IFormView view, String fieldKey, int row, Object... pks) {
        FormView v = (FormView) view;
        BasedataEdit edit = v.getControlOr(fieldKey, BasedataEdit.class);
        IDataEntityProperty p = view.getModel().getProperty(fieldKey);
        Object value = p instanceof MulBasedataProp ? pks : pks.length == 0 ? null : pks[0];
        setValue(view, fieldKey, value, row);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        edit.afterF7Select(row, rows);
    }

    /** The current data of a form (its model's object). */
    public static DynamicObject data(IFormView view) {
        return view.getModel().getDataEntity(true);
    }

    private static String nz(String s, String d) {
        return s == null || s.isEmpty() ? d : s;
    }
}
