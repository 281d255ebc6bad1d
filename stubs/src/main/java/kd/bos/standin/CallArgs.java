/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin;

import java.lang.reflect.Executable;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * What a call step builds from its JSON: which public method or constructor takes the arguments (where
 * several do, the one whose parameter kinds fit the JSON values best: numbers to numbers, texts to texts),
 * and the values {@code {"$new": "pkg.Class", "args": [..], "set": {..}, "put": {..}, "calls": [{"method": [..]}]}} (an
 * object made by the public constructor that takes the arguments, its setters called with the values, its put(key, value)
 * with each entry, then each public method named in "calls" with its arguments) and {@code {"$call": "pkg.Class#method", "args": [..]}} (what a public static
 * method returns), anywhere in an argument.
 */
final class CallArgs {

    private CallArgs() {
    }

    /** The chosen method or constructor and its argument values. */
    static final class Chosen {
        final Executable executable;
        final Object[] values;

        Chosen(Executable executable, Object[] values) {
            this.executable = executable;
            this.values = values;
        }
    }

    /** Of the candidates named so, with as many parameters as args, the best-fitting one that takes them. */
    static Chosen choose(Executable[] candidates, String name, JSONArray args) {
        Chosen best = null;
        int bestMisfit = Integer.MAX_VALUE;
        RuntimeException lastProblem = null;
        for (Executable e : candidates) {
            if (name != null && !e.getName().equals(name) || e.getParameterCount() != args.size()) {
                continue;
            }
            try {
                Type[] types = e.getGenericParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = Runner.convert(args.get(i), types[i]);
                }
                int misfit = misfit(types, args);
                if (misfit < bestMisfit) {
                    best = new Chosen(e, values);
                    bestMisfit = misfit;
                }
            } catch (RuntimeException ex) {
                lastProblem = ex;
            }
        }
        if (best == null && lastProblem != null) {
            throw lastProblem;
        }
        return best;
    }

    /** How many JSON values are of another kind than their parameter. */
    private static int misfit(Type[] types, JSONArray args) {
        int misfit = 0;
        for (int i = 0; i < types.length; i++) {
            Object raw = args.get(i);
            Class<?> c = raw(types[i]);
            boolean number = Number.class.isAssignableFrom(c) || c.isPrimitive() && c != boolean.class && c != char.class;
            if (raw instanceof Number && !number && c != Object.class
                    || raw instanceof String && number
                    || raw instanceof JSONObject && CharSequence.class.isAssignableFrom(c)) {
                misfit++;
            }
        }
        return misfit;
    }

    private static Class<?> raw(Type t) {
        if (t instanceof Class) {
            return (Class<?>) t;
        }
        return t instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) t).getRawType() : Object.class;
    }

    /** Whether the JSON value holds a {@code $new} or {@code $call} anywhere. */
    static boolean special(Object raw) {
        if (raw instanceof JSONObject) {
            JSONObject o = (JSONObject) raw;
            if (o.containsKey("$new") || o.containsKey("$call")) {
                return true;
            }
            return o.values().stream().anyMatch(CallArgs::special);
        }
        return raw instanceof JSONArray && ((JSONArray) raw).stream().anyMatch(CallArgs::special);
    }

    /** The JSON value with each {@code $new} and {@code $call} replaced by what it makes. */
    static Object evaluate(Object raw) throws ReflectiveOperationException {
        if (raw instanceof JSONObject) {
            JSONObject o = (JSONObject) raw;
            JSONArray args = o.getJSONArray("args") == null ? new JSONArray() : o.getJSONArray("args");
            if (o.containsKey("$new")) {
                Object made = construct(Class.forName(o.getString("$new")), args);
                if (o.containsKey("set")) {
                    set(made, o.getJSONObject("set"));
                }
                if (o.containsKey("put")) { // put(key, value) each, values as the host passes them
                    for (Map.Entry<String, Object> e : o.getJSONObject("put").entrySet()) {
                        made.getClass().getMethod("put", String.class, Object.class).invoke(made, e.getKey(), FormStep.hostValue(e.getValue()));
                    }
                }
                for (Object c : o.getJSONArray("calls") == null ? new JSONArray() : o.getJSONArray("calls")) {
                    // {"method": [args]}: the public method of that name that takes the args, called in turn
                    for (Map.Entry<String, Object> e : ((JSONObject) c).entrySet()) {
                        Chosen m = choose(made.getClass().getMethods(), e.getKey(), (JSONArray) e.getValue());
                        if (m == null) {
                            throw new IllegalArgumentException("No public " + e.getKey() + " of " + made.getClass().getName());
                        }
                        ((java.lang.reflect.Method) m.executable).invoke(made, m.values);
                    }
                }
                return made;
            }
            if (o.containsKey("$call")) {
                String spec = o.getString("$call");
                Class<?> type = Class.forName(spec.substring(0, spec.indexOf('#')));
                Chosen c = choose(type.getMethods(), spec.substring(spec.indexOf('#') + 1), args);
                if (c == null || !Modifier.isStatic(c.executable.getModifiers())) {
                    throw new IllegalArgumentException("No public static method takes these arguments: " + spec);
                }
                return ((java.lang.reflect.Method) c.executable).invoke(null, c.values);
            }
            JSONObject copy = new JSONObject(new java.util.LinkedHashMap<>());
            for (Map.Entry<String, Object> e : o.entrySet()) {
                copy.put(e.getKey(), evaluate(e.getValue()));
            }
            return copy;
        }
        if (raw instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            for (Object item : (JSONArray) raw) {
                copy.add(evaluate(item));
            }
            return copy;
        }
        return raw;
    }

    /** An object of the type made by the public constructor that takes the arguments. */
    static Object construct(Class<?> type, JSONArray args) throws ReflectiveOperationException {
        Chosen c = choose(type.getConstructors(), null, args);
        if (c == null) {
            throw new IllegalArgumentException("No public constructor of " + type.getName() + " takes " + args);
        }
        return ((java.lang.reflect.Constructor<?>) c.executable).newInstance(c.values);
    }

    /** Calls the target's setter of each property ({@code "token"}: {@code setToken}) with the value. */
    static void set(Object target, JSONObject properties) throws ReflectiveOperationException {
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            String setter = "set" + Character.toUpperCase(e.getKey().charAt(0)) + e.getKey().substring(1);
            JSONArray args = new JSONArray();
            args.add(e.getValue());
            Chosen c = choose(target.getClass().getMethods(), setter, args);
            if (c == null) {
                throw new IllegalArgumentException("No public " + setter + " of " + target.getClass().getName());
            }
            ((java.lang.reflect.Method) c.executable).invoke(target, c.values);
        }
    }

    /**
     * A value as printed; objects of the product (and the host's fi value objects, such as a skill run's
     * result) and lists of them as their JSON (dates as days).
     */
    static String text(Object v) {
        Object sample = v;
        if (v instanceof Collection && !((Collection<?>) v).isEmpty()) {
            sample = ((Collection<?>) v).iterator().next();
        }
        if (sample != null && (sample.getClass().getName().startsWith("kd.fi.")
                || sample.getClass().getName().startsWith("kd.bos.ext.fi."))) {
            String json = JSON.toJSONStringWithDateFormat(v, "yyyy-MM-dd", SerializerFeature.MapSortField);
            // an object without properties (a service) prints as its class
            return "{}".equals(json) ? v.getClass().getSimpleName() : json;
        }
        return Printout.value(v);
    }

    /** The messages an operation result argument collected: one line each. */
    static List<String> messages(kd.bos.entity.operate.result.OperationResult r) {
        List<String> lines = new ArrayList<>();
        for (kd.bos.entity.operate.result.IOperateInfo info : r.getAllErrorOrValidateInfo()) {
            lines.add("id " + info.getPkValue() + ": " + info.getLevel() + ": " + info.getMessage());
        }
        return lines;
    }
}
