/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.standin.ExtPoints;

/**
 * Calls the extensions registered for an extension point (see kd.bos.standin.ExtPoints) in place
 * of the default implementation: with no extension registered the default (if any) is called.
 */
public class PluginProxy<T> {

    private final T defaultImpl;
    private final String extPointName;
    private final List<T> plugins;

    private PluginProxy(T defaultImpl, Class<T> type, String extPointName) {
        this.defaultImpl = defaultImpl;
        this.extPointName = extPointName;
        this.plugins = Collections.unmodifiableList(ExtPoints.extensions(extPointName, type));
    }

    /** A proxy of the point's extensions, without a default. */
    public static <T> PluginProxy<T> create(Class<T> type, String extPointName) {
        return new PluginProxy<>(null, type, extPointName);
    }

    /** A proxy of the point's extensions, the default standing in when none is registered. */
    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPointName) {
        return new PluginProxy<>(defaultImpl, type, extPointName);
    }

    public String getExtPointName() {
        return extPointName;
    }

    /** The registered extensions (not the default). */
    public List<T> getPlugins() {
        return plugins;
    }

    /** Calls each extension, or the default when there is none; the results in order. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T target : targets()) {
            results.add(call.apply(target));
        }
        return results;
    }

    /**
     * Calls each extension when any is registered, else the default when there is one; the
     * results in order.
     */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        return callReplace(call);
    }

    private List<T> targets() {
        if (!plugins.isEmpty()) {
            return plugins;
        }
        return defaultImpl == null ? Collections.emptyList() : Collections.singletonList(defaultImpl);
    }
}
