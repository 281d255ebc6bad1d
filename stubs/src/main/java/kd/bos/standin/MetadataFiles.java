/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * The metadata files: {@code metadata/<key>.json} on the classpath (the product's src/main/resources/metadata),
 * one per entity, form, list, report or rule, read once and kept. Keys keep their order; comments are allowed.
 * See README.md for the format.
 */
public final class MetadataFiles {

    private static final Map<String, Optional<JSONObject>> CACHE = new ConcurrentHashMap<>();

    private MetadataFiles() {
    }

    /** The metadata of the key, or null when there is no file for it. */
    public static JSONObject get(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        return CACHE.computeIfAbsent(key, MetadataFiles::read).orElse(null);
    }

    /** Whether a metadata file exists for the key. */
    public static boolean exists(String key) {
        return get(key) != null;
    }

    /** Forgets the files read, so that they are read again (for tests that change them). */
    public static void clearCache() {
        CACHE.clear();
    }

    private static Optional<JSONObject> read(String key) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = MetadataFiles.class.getClassLoader();
        }
        InputStream in = loader.getResourceAsStream("metadata/" + key + ".json");
        if (in == null && !key.equals(key.toLowerCase())) {
            in = loader.getResourceAsStream("metadata/" + key.toLowerCase() + ".json");
        }
        if (in == null) {
            return Optional.empty();
        }
        try (InputStream stream = in) {
            String text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            return Optional.of(JSON.parseObject(text, Feature.OrderedField, Feature.AllowComment));
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot read metadata/" + key + ".json: " + e.getMessage(), e);
        }
    }
}
