/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.function;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The functions available to formulas, by name. Starts empty: formulas then have the built-ins of
 * the formula engine only; {@link #register} adds more.
 */
public final class FunctionTypes {

    private static final FunctionTypes INSTANCE = new FunctionTypes();

    private final Map<String, BOSUDFunction> functions = new LinkedHashMap<>();

    private FunctionTypes() {
    }

    public static FunctionTypes get() {
        return INSTANCE;
    }

    public synchronized void register(BOSUDFunction function) {
        functions.put(function.getName(), function);
    }

    public synchronized Map<String, BOSUDFunction> getFunctions() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(functions));
    }
}
