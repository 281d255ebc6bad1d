/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The extensions registered for extension points (helper "ext"): those a metadata file names
 * ("kind": "extension", "key" = the extension point, "plugins": class names), then those a test or
 * the runner registered here.
 */
public final class ExtPoints {

    private static final Map<String, List<Object>> REGISTERED = new ConcurrentHashMap<>();

    private ExtPoints() {
    }

    /** Registers an extension of a point (after those of the metadata file). */
    public static void register(String point, Object extension) {
        REGISTERED.computeIfAbsent(point, k -> new CopyOnWriteArrayList<>()).add(extension);
    }

    /** Forgets the registered extensions. */
    public static void clear() {
        REGISTERED.clear();
    }

    /** New instances of the point's file extensions, then the registered ones, that implement the type. */
    public static <T> List<T> extensions(String point, Class<T> type) {
        List<T> result = new ArrayList<>();
        JSONObject file = BotpMeta.get(point);
        JSONArray plugins = file == null || !"extension".equals(file.getString("kind")) ? null : file.getJSONArray("plugins");
        if (plugins != null) {
            for (Object name : plugins) {
                Object ext = BotpMeta.newPlugin(String.valueOf(name));
                if (type.isInstance(ext)) {
                    result.add(type.cast(ext));
                }
            }
        }
        for (Object ext : REGISTERED.getOrDefault(point, new ArrayList<>())) {
            if (type.isInstance(ext)) {
                result.add(type.cast(ext));
            }
        }
        return result;
    }
}
