/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Operations;

/**
 * A form's view: its model, plug-ins and controls, and the record of what a user would see (messages and
 * notifications with their kind, confirmations, forms shown, URLs opened, data returned to the parent,
 * whether it closed, visibility and enable states, the keys refreshed).
 */
public class FormView implements IFormView {

    /** Form operation types: they work on the form, not on the entity. */
    public static final List<String> FORM_OPERATION_TYPES = List.of("donothing", "close", "refresh", "newentry",
            "insertentry", "deleteentry", "new");

    /** Operation keys that run the entity's operation of the same type even when the metadata omits them. */
    public static final List<String> ENTITY_OPERATION_TYPES = List.of("save", "submit", "unsubmit", "audit",
            "unaudit", "delete");

    private static final AtomicLong PAGES = new AtomicLong();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.form.chart.", "kd.bos.form.cardentry.", "kd.bos.list.", "kd.bos.report.",
        "kd.bos.report.filter.", "kd.bos.ext.form.control."};

    private final String pageId;
    private final FormShowParameter showParameter;
    private final JSONObject meta;
    private final AbstractFormDataModel model;
    private IFormView parentView;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final IPageCache pageCache = new PageCache();
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();

    private final List<ViewMessage> messages = new ArrayList<>();
    private final List<Confirmation> confirmations = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> openedPages = new ArrayList<>();
    private boolean dataLoaded;
    private final List<String> openedUrls = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    private final Map<String, Map<Integer, Boolean>> rowEnable = new LinkedHashMap<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private final List<OperationResult> operationResults = new ArrayList<>();
    private Object returnData;
    private boolean dataReturned;
    private boolean closed;
    private boolean loading;
    private int formActionsSent;

    public FormView(FormShowParameter showParameter, JSONObject meta, AbstractFormDataModel model) {
        this.pageId = "page" + PAGES.incrementAndGet();
        this.showParameter = showParameter;
        this.meta = meta;
        this.model = model;
        showParameter.setPageId(pageId);
        model.addDataModelChangeListener(new IDataModelChangeListener() {
            @Override
            public void propertyChanged(PropertyChangedArgs e) {
                firePlugins(p -> p.propertyChanged(e));
            }

            @Override
            public void afterAddRow(AfterAddRowEventArgs e) {
                firePlugins(p -> p.afterAddRow(e));
            }

            @Override
            public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
                for (IFormPlugin p : new ArrayList<>(plugins)) {
                    p.beforeDeleteRow(e);
                    if (e.isCancel()) {
                        return;
                    }
                }
            }

            @Override
            public void afterDeleteRow(AfterDeleteRowEventArgs e) {
                firePlugins(p -> p.afterDeleteRow(e));
            }
        });
    }

    // ------------------------------------------------------------------------------------- plug-ins

    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /** Raises an event on every plug-in, in the metadata's order. */
    public void firePlugins(Consumer<IFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    /** The plug-ins of the class name, or all when the name is null. */
    private List<IFormPlugin> pluginsNamed(String className) {
        List<IFormPlugin> found = new ArrayList<>();
        for (IFormPlugin p : plugins) {
            if (className == null || p.getClass().getName().equals(className)) {
                found.add(p);
            }
        }
        return found;
    }

    // ------------------------------------------------------------------------------------- identity

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return model.getEntityId();
    }

    public String getFormId() {
        return showParameter.getFormId();
    }

    /** The form's metadata (null when it has no file). */
    public JSONObject getMeta() {
        return meta;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public AbstractFormDataModel getFormDataModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
        if (parentView != null) {
            showParameter.setParentPageId(parentView.getPageId());
            showParameter.setParentFormId(parentView.getFormShowParameter().getFormId());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class || type == ClientViewProxy.class) {
            return (T) clientViewProxy;
        }
        if (type == ITimeService.class) {
            ITimeService time = Date::new;
            return (T) time;
        }
        if (type == IUserService.class) {
            IUserService user = () -> RequestContext.get().getCurrUserId();
            return (T) user;
        }
        return null;
    }

    public ClientViewProxy getClientViewProxy() {
        return clientViewProxy;
    }

    // ------------------------------------------------------------------------------------- controls

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) control(key, null);
    }

    /** The control of the key; when the metadata names no class for it, one of the given class. */
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControlOr(String key, Class<T> fallback) {
        return (T) control(key, fallback);
    }

    private Control control(String key, Class<? extends Control> fallback) {
        if (key == null) {
            return null;
        }
        String k = key.toLowerCase();
        Control c = controls.get(k);
        if (c == null) {
            Object spec = controlSpec(key);
            c = newControl(key, spec, fallback);
            c.setView(this, key);
            configure(c, spec);
            controls.put(k, c);
        }
        return c;
    }

    private Object controlSpec(String key) {
        JSONObject specs = meta == null ? null : meta.getJSONObject("controls");
        if (specs == null) {
            return null;
        }
        for (String name : specs.keySet()) {
            if (name.equalsIgnoreCase(key)) {
                return specs.get(name);
            }
        }
        return null;
    }

    /**
     * A control of the class the metadata names ("controls": key -> simple class name, or an object with
     * "type"); without one, the fallback, else an editor fitting the model's field of that key, else a
     * plain Control.
     */
    private Control newControl(String key, Object spec, Class<? extends Control> fallback) {
        String type = spec instanceof JSONObject ? ((JSONObject) spec).getString("type")
                : spec == null ? null : spec.toString();
        if (type != null && !type.isEmpty()) {
            return instantiate(controlClass(type));
        }
        if (fallback != null) {
            return instantiate(fallback);
        }
        IDataEntityProperty p = model.getProperty(key);
        if (p instanceof EntryProp) {
            return new EntryGrid();
        }
        if (p instanceof OrgProp) {
            return new OrgEdit();
        }
        if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
            return new BasedataEdit();
        }
        if (p instanceof DateProp) {
            return new DateEdit();
        }
        if (p instanceof DateTimeProp) {
            return new DateTimeEdit();
        }
        if (p instanceof ComboProp || p instanceof BillStatusProp) {
            return new ComboEdit();
        }
        if (p instanceof TextProp) {
            return new TextEdit();
        }
        return p != null ? new FieldEdit() : new Control();
    }

    /** The control class of a simple name (searched in the control packages) or of a full class name. */
    public static Class<? extends Control> controlClass(String name) {
        List<String> candidates = new ArrayList<>();
        if (name.contains(".")) {
            candidates.add(name);
        } else {
            for (String pkg : CONTROL_PACKAGES) {
                candidates.add(pkg + name);
            }
        }
        for (String c : candidates) {
            try {
                Class<?> cls = Class.forName(c);
                if (Control.class.isAssignableFrom(cls)) {
                    return cls.asSubclass(Control.class);
                }
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new IllegalArgumentException("No control class " + name + " (a form's metadata \"controls\" names it)");
    }

    private static Control instantiate(Class<? extends Control> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make control " + cls.getName() + ": " + e, e);
        }
    }

    /** Applies a control object's settings: "items" (keys inside a container), "entity" (a filter grid's). */
    private static void configure(Control c, Object spec) {
        if (!(spec instanceof JSONObject)) {
            return;
        }
        JSONObject s = (JSONObject) spec;
        Object items = s.get("items");
        if (items instanceof JSONArray && c instanceof Container) {
            List<String> keys = new ArrayList<>();
            for (Object item : (JSONArray) items) {
                keys.add(String.valueOf(item));
            }
            ((Container) c).setItemKeys(keys);
        }
        if (c instanceof EntryGrid) {
            ((EntryGrid) c).setIdColumn(s.getBooleanValue("idcolumn"));
        }
        String entity = s.getString("entity");
        if (entity != null && c instanceof FilterGrid) {
            ((FilterGrid) c).setEntityNumber(entity);
        }
    }

    // ------------------------------------------------------------------------------------- messages

    @Override
    public void showMessage(String message) {
        messages.add(new ViewMessage("message", message, null, MessageTypes.Default.name()));
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(new ViewMessage("message", message, detail, type == null ? null : type.name()));
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(new ViewMessage("tip", message, null, null));
    }

    @Override
    public void showTipNotification(String message, Integer duration) {
        // The duration is ignored here and the tip is recorded like one without it, while the
        // platform keeps the tip on screen for that long.
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(new ViewMessage("error", message, null, null));
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(new ViewMessage("success", message, null, null));
    }

    @Override
    public void showSuccessNotification(String message, Integer duration) {
        // The duration is ignored here and the notification is recorded like one without it, while
        // the platform keeps it on screen for that long.
        showSuccessNotification(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, types, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        // The button names are dropped here, so a recorded confirmation carries no custom button
        // captions, while the platform shows the buttons with those names.
        confirmations.add(new Confirmation(message, detail, options, types, listener, customValue));
    }

    /**
     * The user answers the oldest open confirmation: the plug-in its listener names (every plug-in when it
     * names none) hears confirmCallBack.
     */
    public Confirmation answerConfirm(MessageBoxResult answer) {
        for (Confirmation c : confirmations) {
            if (c.getAnswer() == null) {
                c.setAnswer(answer);
                MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, c.getCallBackId(), answer,
                        c.getCustomValue());
                String className = c.getListener() == null ? null : c.getListener().getClassName();
                for (IFormPlugin p : pluginsNamed(className)) {
                    p.confirmCallBack(evt);
                }
                return c;
            }
        }
        throw new IllegalStateException("Form " + getFormId() + " shows no open confirmation");
    }

    @Override
    public void showLoading(LocaleString text) {
        loading = true;
        messages.add(new ViewMessage("loading", text == null ? null : text.getLocaleValue(), null, null));
    }

    @Override
    public void hideLoading() {
        loading = false;
    }

    @Override
    public void openUrl(String url) {
        openedUrls.add(url);
    }

    /**
     * Shows a form: its page is made at once (plug-ins created, initialize, registerListener and
     * preOpenForm raised; the parameter gets the page id) and its data loads when the page is loaded
     * (Forms.loadData, Forms.openShown).
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(pageId);
        parameter.setParentFormId(getFormId());
        // The page gets its custom parameters as the host hands them over (as JSON): arrays as lists, a plain
        // object (not a value, collection, map or data object) as its JSON object.
        parameter.getCustomParams().replaceAll((k, v) -> v instanceof Object[] ? new ArrayList<>(List.of((Object[]) v))
                : v == null || v instanceof CharSequence || v instanceof Number || v instanceof Boolean || v instanceof Date
                || v instanceof Map || v instanceof Collection || v instanceof Enum || v instanceof DynamicObject ? v
                : com.alibaba.fastjson.JSON.toJSON(v));
        shownForms.add(parameter);
        FormView page = kd.bos.standin.Forms.create(parameter, this);
        openedPages.add(page);
        // The client is told to show the page, as the host does: {"showForm", the parameter}.
        clientViewProxy.addAction("showForm", parameter);
    }

    /** The pages this view opened (shown forms), in order. */
    public List<FormView> getOpenedPages() {
        return openedPages;
    }

    /** The page of the id among those this view opened and those they opened, or null. */
    public FormView findPage(String id) {
        if (pageId.equals(id)) {
            return this;
        }
        for (FormView page : openedPages) {
            FormView found = page.findPage(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    /** Marks the data loaded (Forms does this when it raises the load events). */
    public void markDataLoaded() {
        dataLoaded = true;
    }

    @Override
    public void sendFormAction(IFormView view) {
        formActionsSent++;
    }

    // ------------------------------------------------------------------------------- states, values

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            this.visible.put(k.toLowerCase(), visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            this.enable.put(k.toLowerCase(), enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            if (row < 0) {
                this.enable.put(k.toLowerCase(), enable);
            } else {
                rowEnable.computeIfAbsent(k.toLowerCase(), x -> new LinkedHashMap<>()).put(row, enable);
            }
        }
    }

    /** The visibility set for a key, or null when nothing set it (the metadata's default applies). */
    public Boolean getVisible(String key) {
        return visible.get(key.toLowerCase());
    }

    /** The enable (lock) state set for a key, or null when nothing set it. */
    public Boolean getEnable(String key) {
        return enable.get(key.toLowerCase());
    }

    /** The enable state set for a key on a row (else the key's own), or null. */
    public Boolean getEnable(String key, int row) {
        Map<Integer, Boolean> rows = rowEnable.get(key.toLowerCase());
        Boolean b = rows == null ? null : rows.get(row);
        return b != null ? b : getEnable(key);
    }

    public Map<String, Boolean> getVisibleStates() {
        return visible;
    }

    public Map<String, Boolean> getEnableStates() {
        return enable;
    }

    @Override
    public void updateView() {
        updatedKeys.add("");
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    @Override
    public void updateView(String key, int row) {
        updatedKeys.add(key + "[" + row + "]");
    }

    /** The keys refreshed ("" for the whole form), in order. */
    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }

    // ------------------------------------------------------------------------------------ operations

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    /**
     * Runs an operation as its button would: beforeDoOperation on the plug-ins (a cancel stops it); then an
     * entity operation (one the metadata binds to a save, submit, audit... type, or such a key the metadata
     * omits) runs through OperationServiceHelper on the form's data and its result shows as a success
     * notification or error message; a form operation does its form work (close, refresh, entry rows) or
     * nothing; then afterDoOperation with the result.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String entity = operationEntity();
        JSONObject opMeta = Operations.operationMeta(operateKey, entity);
        String type = opMeta.getString("type");
        // a save or submit button's operation is the host's Save/Submit, any entity operation a DefaultEntityOperate
        AbstractOperate operate = "deleteentry".equalsIgnoreCase(type) ? new DeleteEntry()
                : type != null && List.of("save", "submit", "submitandnew").contains(type.toLowerCase())
                        || isEntityOperation(operateKey, type)
                        ? DefaultEntityOperate.create(operateKey, type, entity, option) : new FormOperate();
        operate.setOperateKey(operateKey);
        operate.setType(type);
        operate.setEntityId(entity);
        if (option != null || !(operate instanceof DefaultEntityOperate)) {
            operate.setOption(option);
        }
        operate.setView(this);
        ListSelectedRowCollection selected = selectedRowsForOperation();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
            if (before.isCancel()) {
                break;
            }
        }
        OperationResult result = new OperationResult();
        result.setOperateKey(operateKey);
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            if (before.getCancelMessage() != null && !before.getCancelMessage().isEmpty()) {
                showErrorNotification(before.getCancelMessage());
            }
            operationResults.add(result);
            return result;
        }
        if (isEntityOperation(operateKey, type)) {
            result = runEntityOperation(operateKey, entity, opMeta, operate.getOption());
        } else {
            runFormOperation(type, opMeta);
        }
        operationResults.add(result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        firePlugins(p -> p.afterDoOperation(after));
        return result;
    }

    /** The results of the operations run on this view, in order. */
    public List<OperationResult> getOperationResults() {
        return operationResults;
    }

    /** The entity whose operations the form runs. */
    protected String operationEntity() {
        return getEntityId();
    }

    /** The rows an operation runs on (a list's selection); a bill form has none. */
    protected ListSelectedRowCollection selectedRowsForOperation() {
        return new ListSelectedRowCollection();
    }

    /** The bills an entity operation runs on: the form's own data. */
    protected DynamicObject[] operationBills() {
        return new DynamicObject[] {model.getDataEntity()};
    }

    private boolean isEntityOperation(String operateKey, String type) {
        if (type != null && FORM_OPERATION_TYPES.contains(type.toLowerCase())) {
            return false;
        }
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        boolean listed = ops != null && ops.containsKey(operateKey);
        JSONObject entityMeta = kd.bos.standin.MetadataFiles.get(operationEntity());
        JSONObject entityOps = entityMeta == null ? null : entityMeta.getJSONObject("operations");
        listed = listed || entityOps != null && entityOps.containsKey(operateKey);
        return listed || type != null && ENTITY_OPERATION_TYPES.contains(type.toLowerCase());
    }

    private OperationResult runEntityOperation(String operateKey, String entity, JSONObject opMeta,
            OperateOption option) {
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, entity, operationBills(),
                option == null ? OperateOption.create() : option);
        String name = opMeta.getString("name") == null ? operateKey : opMeta.getString("name");
        if (result.isSuccess()) {
            if (!"delete".equalsIgnoreCase(opMeta.getString("type"))) {
                model.setDataChanged(false);
            }
            showSuccessNotification(name + " succeeded");
        } else {
            StringBuilder detail = new StringBuilder();
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                if (detail.length() > 0) {
                    detail.append('\n');
                }
                detail.append(info.getMessage());
            }
            String message = result.getMessage() == null || result.getMessage().isEmpty() ? name + " failed"
                    : result.getMessage();
            showMessage(message, detail.toString(), MessageTypes.Default);
        }
        return result;
    }

    /** The form work of a form operation type; "donothing" and unknown types do nothing. */
    private void runFormOperation(String type, JSONObject opMeta) {
        String t = type == null ? "" : type.toLowerCase();
        String entry = opMeta.getString("entry");
        switch (t) {
            case "close":
                close();
                break;
            case "refresh":
                refresh();
                break;
            case "newentry":
                model.createNewEntryRow(entry);
                break;
            case "new":
                newBill();
                break;
            case "insertentry":
                model.insertEntryRow(entry, Math.max(0, model.getEntryCurrentRowIndex(entry)));
                break;
            case "deleteentry": {
                Control c = getControl(entry);
                int[] rows = c instanceof EntryGrid ? ((EntryGrid) c).getSelectRows() : new int[0];
                if (rows.length == 0 && model.getEntryCurrentRowIndex(entry) >= 0) {
                    rows = new int[] {model.getEntryCurrentRowIndex(entry)};
                }
                model.deleteEntryRows(entry, rows);
                break;
            }
            default:
                break;
        }
    }

    /** The new operation: a list opens its bill form to add one; a form does nothing. */
    protected void newBill() {
    }

    /** Reloads the form's data from the store (a new form has nothing stored and stays as it is). */
    public void refresh() {
        Object pk = model.getDataEntity().getPkValue();
        if (pk != null && !"0".equals(String.valueOf(pk))
                && kd.bos.standin.Store.load(model.getEntityId(), pk) != null) {
            model.load(pk);
        }
        updateView();
    }

    // ---------------------------------------------------------------------------------------- closing

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        this.dataReturned = true;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isDataReturned() {
        return dataReturned;
    }

    /**
     * Closes the form: beforeClosed on the plug-ins (a cancel keeps it open); then the plug-in of the
     * opener that the close callback names hears closedCallBack with the returned data.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeClosed(before);
            if (before.isCancel()) {
                return;
            }
        }
        closed = true;
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (callBack != null && parentView instanceof FormView) {
            ((FormView) parentView).closedCallBack(this, callBack, returnData);
        }
    }

    /** A job or form this one started finished: the plug-in of the callback's class name hears it. */
    public void closedCallBack(CloseCallBack callBack, Object data) {
        closedCallBack(this, callBack, data);
    }

    /** A form this one showed (the closed view) closed: the plug-in of the callback's class name hears it. */
    public void closedCallBack(IFormView closed, CloseCallBack callBack, Object data) {
        ClosedCallBackEvent evt = new ClosedCallBackEvent(closed, callBack.getActionId(), data);
        for (IFormPlugin p : pluginsNamed(callBack.getClassName())) {
            p.closedCallBack(evt);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** Marks the form closed without events (an open cancelled in preOpenForm). */
    public void markClosed() {
        closed = true;
    }

    // --------------------------------------------------------------------------------------- records

    public List<ViewMessage> getMessages() {
        return messages;
    }

    public List<Confirmation> getConfirmations() {
        return confirmations;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getOpenedUrls() {
        return openedUrls;
    }

    public boolean isLoading() {
        return loading;
    }

    public int getFormActionsSent() {
        return formActionsSent;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getFormId() + ", " + pageId + "]";
    }
}
