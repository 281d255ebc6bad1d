/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * The host's start: runs a scenario file (see {@link Scenario}) and prints what came back.
 * <p>
 * A run empties the store and the database, stores the scenario's data, makes its user and org the request
 * context, then runs the steps in order. Each step is one host call, named by its key:
 * {@code operate} (an operation on bills), {@code push} (conversion to a target bill), {@code form} (open a
 * form and raise its events), {@code report} (open a report form and run its query), {@code task} (a scheduled task),
 * {@code call} (a public method, {@code "Class#method"}) and {@code print} (bills as stored). Any step may
 * add {@code "show"} (bills to print afterwards) and {@code "title"}. An exception of the call is printed as
 * the step's outcome and the run goes on.
 * <p>
 * {@code mvn -q compile exec:java -Dexec.args=scenarios/freeze.json} runs it from the product; tests call
 * {@link #run(Path)} or {@link #runText(String)} and read the {@link RunResult}.
 */
public final class Runner {

    private static final String INDENT = "   ";

    private final Scenario scenario;
    private final RunResult result;

    private Runner(Scenario scenario) {
        this.scenario = scenario;
        this.result = new RunResult(scenario.getName());
    }

    /** Runs each scenario file named and prints what came back. */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("usage: Runner scenario.json [more.json ...]");
            return;
        }
        for (String arg : args) {
            RunResult r = run(Path.of(arg));
            System.out.print(r.getText());
            System.out.flush();
        }
    }

    /** Runs a scenario file. */
    public static RunResult run(Path file) throws Exception {
        return run(Scenario.read(file));
    }

    /** Runs a scenario given as JSON text. */
    public static RunResult runText(String json) {
        return run(Scenario.parse(json));
    }

    /** Runs a scenario. */
    public static RunResult run(Scenario scenario) {
        Runner runner = new Runner(scenario);
        runner.start();
        for (JSONObject step : scenario.getSteps()) {
            runner.step(step);
        }
        return runner.result;
    }

    // ------------------------------------------------------------------------------------------ start

    private void start() {
        Store.clear();
        kd.bos.entity.EntityMetadataCache.dropSchemaless();
        Db.reset();
        AppCache.clearAll();
        DataMutex.clearAll();
        WriteBack.clear();
        String cloud = InvoiceCloud.open(scenario.getJson().getJSONObject("invoicecloud"));
        if (cloud != null) {
            InvoiceCloud.address(scenario.getJson().get("data"), cloud);
            InvoiceCloud.address(scenario.getJson().get("steps"), cloud);
        }
        Scenario.storeShipped();
        int count = scenario.storeData();
        scenario.applyContext();
        StringBuilder out = result.text();
        out.append("== ").append(scenario.getName().isEmpty() ? "scenario" : scenario.getName()).append('\n');
        out.append(INDENT).append(count).append(count == 1 ? " object" : " objects").append(" stored; user ")
                .append(kd.bos.context.RequestContext.get().getCurrUserId()).append(", org ")
                .append(kd.bos.context.RequestContext.get().getOrgId()).append('\n');
    }

    private static final List<String> KINDS = List.of("operate", "push", "form", "report", "task", "call", "print",
            "unittest", "import", "openapi");

    private void step(JSONObject step) {
        String kind = null;
        for (String k : KINDS) {
            if (step.containsKey(k)) {
                kind = k;
                break;
            }
        }
        if (kind == null) {
            throw new IllegalArgumentException("A step needs one of " + KINDS + ": " + step);
        }
        int number = result.getSteps().size() + 1;
        String title = step.getString("title");
        if (title == null) {
            title = kind + " " + step.getString(kind);
        }
        RunResult.Step s = new RunResult.Step(number, kind, title);
        result.add(s);
        StringBuilder out = s.text();
        out.append("-- ").append(number).append(". ").append(title).append('\n');
        // "tx": the step runs in a transaction, then the steps it lists; then the transaction ends
        kd.bos.db.tx.TXHandle tx = step.containsKey("tx") ? kd.bos.db.tx.TX.required("step " + number) : null;
        try {
            switch (kind) {
                case "operate":
                    operate(step, s);
                    break;
                case "push":
                    push(step, s);
                    break;
                case "form":
                    FormStep.run(step, s, INDENT);
                    break;
                case "report":
                    FormStep.report(step, s, INDENT);
                    break;
                case "task":
                    task(step, s);
                    break;
                case "unittest":
                    s.setValue(UnitTestStep.run(step.getString("unittest"), s.text(), INDENT));
                    break;
                case "call":
                    call(step, s);
                    break;
                case "import":
                    s.setValue(ImportStep.run(step, s, INDENT));
                    break;
                case "openapi":
                    s.setValue(OpenApiStep.run(step, s, INDENT));
                    break;
                default:
                    s.setValue(print(step, step.getString("print"), out));
                    break;
            }
        } catch (Throwable e) {
            Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
            s.setError(cause);
            out.append(INDENT).append("exception: ").append(cause.getClass().getName()).append(": ")
                    .append(cause.getMessage()).append('\n');
        }
        ThreadPools.awaitOnceTasks(10000L);
        for (JSONObject show : list(step.get("show"))) {
            String entity = show.getString("entity") != null ? show.getString("entity") : show.getString("print");
            s.getShown().addAll(print(show, entity, out));
        }
        result.text().append(out);
        if (tx != null) {
            try {
                for (JSONObject inner : list(step.get("tx"))) {
                    step(inner);
                }
            } finally {
                if (s.getError() != null) {
                    tx.markRollback();
                }
                tx.close();
                result.text().append(INDENT).append("transaction of step ").append(number)
                        .append(tx.isRollback() ? " rolled back\n" : " committed\n");
            }
        }
    }

    // ------------------------------------------------------------------------------------------ steps

    /** {@code {"operate": op, "entity": key, "ids": [..] | "filter": "..", "option": {k: v}}}. */
    private void operate(JSONObject step, RunResult.Step s) {
        String entity = required(step, "entity");
        Object[] ids = ids(step, entity);
        OperationResult r = OperationServiceHelper.executeOperate(step.getString("operate"), entity, ids,
                option(step.getJSONObject("option")));
        s.setValue(r);
        Printout.operation(s.text(), INDENT, r);
    }

    /**
     * {@code {"push": target, "source": key, "ids": [..] | "filter": "..", "rows": [{"id", "entry", "entryid"}],
     * "rule": id, "params": {k: v}}}.
     */
    private void push(JSONObject step, RunResult.Step s) {
        String source = required(step, "source");
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(source);
        args.setTargetEntityNumber(step.getString("push"));
        args.setRuleId(step.getString("rule"));
        args.setHasRight(true);
        List<ListSelectedRow> rows = new ArrayList<>();
        if (step.containsKey("rows")) {
            for (JSONObject row : list(step.get("rows"))) {
                ListSelectedRow r = new ListSelectedRow(row.getLong("id"));
                if (row.containsKey("entryid")) {
                    r.setEntryEntityKey(row.getString("entry"));
                    r.setEntryPrimaryKeyValue(row.getLong("entryid"));
                }
                rows.add(r);
            }
        } else {
            for (Object id : ids(step, source)) {
                rows.add(new ListSelectedRow(id));
            }
        }
        args.setSelectedRows(rows);
        JSONObject params = step.getJSONObject("params");
        if (params != null) {
            for (String k : params.keySet()) {
                args.addCustomParam(k, params.getString(k));
            }
        }
        ConvertOperationResult r = ConvertServiceHelper.push(args);
        s.setValue(r);
        StringBuilder out = s.text();
        out.append(INDENT).append("push ").append(source).append(" -> ").append(args.getTargetEntityNumber())
                .append(": ").append(r.isSuccess() ? "success" : "failed");
        if (r.getMessage() != null && !r.getMessage().isEmpty()) {
            out.append(" - ").append(r.getMessage());
        }
        out.append('\n');
        for (SourceBillReport report : r.getBillReports()) {
            if (!report.isSuccess()) {
                out.append(INDENT).append("  ").append(report.getBillNo()).append(": ").append(report.getMessage())
                        .append('\n');
            }
        }
        for (DynamicObject target : r.getTargets()) {
            Printout.bill(out, INDENT + "  ", target, strings(step.get("fields")));
        }
    }

    /** {@code {"task": taskClass, "params": {k: v}}}: runs it as a job does. */
    private void task(JSONObject step, RunResult.Step s) {
        JobInfo job = new JobInfo();
        job.setId("job" + s.getNumber());
        job.setName(step.getString("title"));
        job.setTaskClassname(step.getString("task"));
        JSONObject params = step.getJSONObject("params");
        // the job's parameters as the host passes them: whole numbers as Long, arrays as lists
        @SuppressWarnings("unchecked")
        Map<String, Object> jobParams = params == null ? new LinkedHashMap<>() : (Map<String, Object>) FormStep.hostValue(params);
        job.setParams(jobParams);
        TaskInfo info = JobForm.run(job);
        s.setValue(info);
        StringBuilder out = s.text();
        out.append(INDENT).append("task ").append(info.getStatus()).append(", progress ").append(info.getProgress());
        if (info.getDesc() != null) {
            out.append(", ").append(info.getDesc());
        }
        out.append('\n');
        if (info.getFailureReason() != null) {
            out.append(INDENT).append("  reason: ").append(info.getFailureReason()).append('\n');
        }
        if (info.getData() != null && !"{}".equals(info.getData())) {
            out.append(INDENT).append("  data: ").append(info.getData()).append('\n');
        }
    }

    /**
     * {@code {"call": "pkg.Class#method", "args": [..]}}: a public method of that name and argument count whose
     * parameter types the JSON arguments convert to (by fastjson, generics included; a DynamicObject from
     * {@code {"$entity": key, "id": id}} is loaded from the store). An instance method runs on a new object
     * of the class.
     */
    private void call(JSONObject step, RunResult.Step s) throws Exception {
        String spec = step.getString("call");
        int hash = spec.indexOf('#');
        if (hash < 0) {
            throw new IllegalArgumentException("A call names \"pkg.Class#method\": " + spec);
        }
        Class<?> type = Class.forName(spec.substring(0, hash));
        String name = spec.substring(hash + 1);
        JSONArray args = step.getJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args");
        Method chosen = null;
        Object[] values = null;
        RuntimeException lastProblem = null;
        try {
            CallArgs.Chosen c = CallArgs.choose(type.getMethods(), name, args);
            if (c != null) {
                chosen = (Method) c.executable;
                values = c.values;
            }
        } catch (RuntimeException e) {
            lastProblem = e;
        }
        if (chosen == null) {
            throw new IllegalArgumentException("No public method " + name + " of " + type.getName() + " takes "
                    + args.size() + " such arguments" + (lastProblem == null ? "" : ": " + lastProblem.getMessage()),
                    lastProblem);
        }
        Object target = null;
        Object[] made = new Object[0];
        if (!Modifier.isStatic(chosen.getModifiers()) && step.containsKey("new")) {
            CallArgs.Chosen c = CallArgs.choose(type.getConstructors(), null, step.getJSONArray("new"));
            if (c == null) {
                throw new IllegalArgumentException("No public constructor of " + type.getName() + " takes "
                        + step.getJSONArray("new"));
            }
            made = c.values;
            target = ((java.lang.reflect.Constructor<?>) c.executable).newInstance(made);
        } else if (!Modifier.isStatic(chosen.getModifiers())) {
            java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            target = c.newInstance();
        }
        if (step.containsKey("set")) {
            CallArgs.set(target, step.getJSONObject("set"));
        }
        Object value = chosen.invoke(target, values);
        s.setValue(value);
        StringBuilder out = s.text();
        for (Object i : step.getJSONArray("out") == null ? new JSONArray() : step.getJSONArray("out")) {
            String n = String.valueOf(i);
            Object arg = n.startsWith("new:") ? made[Integer.parseInt(n.substring(4))] : values[Integer.parseInt(n)];
            if (arg instanceof DynamicObject) {
                out.append(INDENT).append("arg ").append(i).append(":\n");
                Printout.bill(out, INDENT + "  ", (DynamicObject) arg, strings(step.get("fields")));
            } else if (arg instanceof DynamicObject[]) {
                // bills the call changed in memory
                for (DynamicObject bill : (DynamicObject[]) arg) {
                    out.append(INDENT).append("arg ").append(i).append(":\n");
                    Printout.bill(out, INDENT + "  ", bill, strings(step.get("fields")));
                }
            } else if (arg instanceof kd.bos.entity.ExtendedDataEntity[]) {
                // the bills an operation's plug-in changed in memory
                for (kd.bos.entity.ExtendedDataEntity e : (kd.bos.entity.ExtendedDataEntity[]) arg) {
                    out.append(INDENT).append("arg ").append(i).append(":\n");
                    Printout.bill(out, INDENT + "  ", e.getDataEntity(), strings(step.get("fields")));
                }
            } else if (arg instanceof kd.bos.form.plugin.AbstractFormPlugin) {
                for (kd.bos.form.FormShowParameter p : ((kd.bos.mvc.form.FormView) ((kd.bos.form.plugin.AbstractFormPlugin) arg).getView())
                        .getShownForms()) {
                    out.append(INDENT).append("arg ").append(i).append(": showed form ").append(p.getFormId()).append(' ')
                            .append(Printout.value(p.getCustomParams())).append('\n');
                }
            } else if (arg instanceof kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs) {
                // the print data as a print plug-in left them
                for (DynamicObject bill : ((kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs) arg).getDataEntities()) {
                    out.append(INDENT).append("arg ").append(i).append(":\n");
                    Printout.bill(out, INDENT + "  ", bill, strings(step.get("fields")));
                }
            } else if (arg instanceof kd.bos.mvc.form.FormView) {
                // the confirmations the call showed on the view
                for (kd.bos.mvc.form.Confirmation c : ((kd.bos.mvc.form.FormView) arg).getConfirmations()) {
                    out.append(INDENT).append("arg ").append(i).append(": confirm ").append(c.getMessage())
                            .append(c.getDetail() == null ? "" : ": " + c.getDetail()).append('\n');
                }
            } else if (arg instanceof kd.bos.form.events.BeforeDoOperationEventArgs) {
                out.append(INDENT).append("arg ").append(i).append(": cancel ")
                        .append(((kd.bos.form.events.BeforeDoOperationEventArgs) arg).isCancel()).append('\n');
            } else if (arg instanceof OperationResult) {
                for (String line : CallArgs.messages((OperationResult) arg)) {
                    out.append(INDENT).append("arg ").append(i).append(": ").append(line).append('\n');
                }
            } else {
                out.append(INDENT).append("arg ").append(i).append(": ").append(CallArgs.text(arg)).append('\n');
            }
        }
        if (chosen.getReturnType() == void.class) {
            out.append(INDENT).append("done\n");
        } else if (value instanceof DynamicObject || value instanceof DynamicObject[]) {
            DynamicObject[] bills = value instanceof DynamicObject ? new DynamicObject[] {(DynamicObject) value}
                    : (DynamicObject[]) value;
            for (DynamicObject bill : bills) {
                Printout.bill(out, INDENT, bill, strings(step.get("fields")));
            }
        } else if (value instanceof DataSet) {
            s.setValue(Printout.rows(out, INDENT, (DataSet) value));
        } else if (value instanceof java.util.Iterator) {
            List<Object> items = new ArrayList<>();
            ((java.util.Iterator<?>) value).forEachRemaining(items::add);
            s.setValue(items);
            out.append(INDENT).append("returned: ").append(CallArgs.text(items)).append('\n');
        } else {
            out.append(INDENT).append("returned: ").append(CallArgs.text(value)).append('\n');
        }
    }

    /** A JSON value as a value of the type. */
    static Object convert(Object raw, Type type) {
        // a bill {"$entity": key, "id": id} among the items of an Object... parameter converts as its item
        if (CallArgs.special(raw) || type == Object[].class && raw instanceof JSONArray
                && ((JSONArray) raw).stream().anyMatch(Runner::isBill)) {
            try {
                raw = CallArgs.evaluate(raw);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e.toString(), e);
            }
            if (type instanceof Class && ((Class<?>) type).isInstance(raw) || type instanceof java.lang.reflect.ParameterizedType
                    && ((Class<?>) ((java.lang.reflect.ParameterizedType) type).getRawType()).isInstance(raw)) {
                return raw;
            }
            if (type instanceof Class && ((Class<?>) type).isArray() && raw instanceof JSONArray) {
                // an array (a varargs parameter) keeps the objects made for its items
                JSONArray items = (JSONArray) raw;
                Object array = java.lang.reflect.Array.newInstance(((Class<?>) type).getComponentType(), items.size());
                for (int i = 0; i < items.size(); i++) {
                    Object item = items.get(i);
                    java.lang.reflect.Array.set(array, i, ((Class<?>) type).getComponentType().isInstance(item) && !isBill(item) ? item
                            : convert(item, ((Class<?>) type).getComponentType()));
                }
                return array;
            }
        }
        if (type == DynamicObject.class) {
            return dynamicObject(raw);
        }
        if (type instanceof java.lang.reflect.ParameterizedType && raw instanceof JSONArray
                && ((java.lang.reflect.ParameterizedType) type).getActualTypeArguments()[0] == DynamicObject.class) {
            List<DynamicObject> objs = new ArrayList<>();
            for (Object o : (JSONArray) raw) {
                objs.add(dynamicObject(o));
            }
            return objs;
        }
        if (type == DynamicObject[].class) {
            JSONArray array = (JSONArray) raw;
            DynamicObject[] objs = new DynamicObject[array.size()];
            for (int i = 0; i < objs.length; i++) {
                objs[i] = dynamicObject(array.get(i));
            }
            return objs;
        }
        if (raw == null) {
            if (type instanceof Class && ((Class<?>) type).isPrimitive()) {
                throw new IllegalArgumentException("null for a " + type);
            }
            return null;
        }
        if (type == Object.class) {
            return isBill(raw) ? dynamicObject(raw) : raw;
        }
        return JSON.parseObject(JSON.toJSONString(raw), type);
    }

    private static boolean isBill(Object raw) {
        return raw instanceof JSONObject && ((JSONObject) raw).getString("$entity") != null;
    }

    private static DynamicObject dynamicObject(Object raw) {
        if (!(raw instanceof JSONObject) || ((JSONObject) raw).getString("$entity") == null) {
            throw new IllegalArgumentException("A DynamicObject argument is {\"$entity\": key, \"id\": id, ...}");
        }
        JSONObject o = (JSONObject) raw;
        String entity = o.getString("$entity");
        if (o.containsKey("id") && o.size() == 2) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(o.get("id"), entity);
            if (stored == null) {
                throw new IllegalArgumentException("No " + entity + " with id " + o.get("id") + " in the store");
            }
            return stored;
        }
        return Scenario.build(entity, o);
    }

    /** {@code {"print": entity, "filter": "..", "fields": [..]}}: the bills as stored. */
    private List<DynamicObject> print(JSONObject spec, String entity, StringBuilder out) {
        if (entity == null) {
            throw new IllegalArgumentException("Print what? " + spec);
        }
        QFilter[] filters = filters(spec.getString("filter"));
        List<DynamicObject> bills = Arrays.asList(BusinessDataServiceHelper.load(entity, "id", filters,
                spec.getString("orderby")));
        if (bills.isEmpty()) {
            out.append(INDENT).append(entity).append(": none\n");
        }
        for (DynamicObject bill : bills) {
            Printout.bill(out, INDENT, bill, strings(spec.get("fields")));
        }
        return bills;
    }

    // ------------------------------------------------------------------------------------------ helpers

    private static QFilter[] filters(String expression) {
        return expression == null || expression.isBlank() ? new QFilter[0] : new QFilter[] {QFilter.of(expression)};
    }

    /** The step's bill ids: {@code "ids"}, else those the {@code "filter"} selects (all without one). */
    private static Object[] ids(JSONObject step, String entity) {
        if (step.containsKey("ids")) {
            List<Object> ids = new ArrayList<>();
            for (Object id : step.getJSONArray("ids")) {
                ids.add(id instanceof Number ? ((Number) id).longValue() : id);
            }
            return ids.toArray();
        }
        return Store.queryPrimaryKeys(entity, filters(step.getString("filter")), null, -1).toArray();
    }

    static OperateOption option(JSONObject values) {
        OperateOption option = OperateOption.create();
        if (values != null) {
            for (String k : values.keySet()) {
                option.setVariableValue(k, values.getString(k));
            }
        }
        return option;
    }

    private static String required(JSONObject step, String key) {
        String v = step.getString(key);
        if (v == null) {
            throw new IllegalArgumentException("The step needs \"" + key + "\": " + step);
        }
        return v;
    }

    /** A JSON object or array of objects as a list. */
    static List<JSONObject> list(Object raw) {
        List<JSONObject> items = new ArrayList<>();
        if (raw instanceof JSONObject) {
            items.add((JSONObject) raw);
        } else if (raw instanceof JSONArray) {
            for (Object o : (JSONArray) raw) {
                items.add((JSONObject) o);
            }
        }
        return items;
    }

    /** A JSON array of texts, or a text of comma-separated names, as a list. */
    static List<String> strings(Object raw) {
        List<String> items = new ArrayList<>();
        if (raw instanceof JSONArray) {
            for (Object o : (JSONArray) raw) {
                items.add(String.valueOf(o));
            }
        } else if (raw instanceof String) {
            for (String part : ((String) raw).split(",")) {
                if (!part.isBlank()) {
                    items.add(part.trim());
                }
            }
        }
        return items;
    }
}
