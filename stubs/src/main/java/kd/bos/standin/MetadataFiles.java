/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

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

    /** The keys of all metadata files on the classpath (directories and jars), sorted. */
    public static Set<String> keys() {
        Set<String> keys = new TreeSet<>();
        try {
            Enumeration<URL> dirs = loader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    String[] names = new File(url.toURI()).list();
                    for (String name : names == null ? new String[0] : names) {
                        if (name.endsWith(".json")) {
                            keys.add(name.substring(0, name.length() - 5));
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection jar = (JarURLConnection) url.openConnection();
                    jar.setUseCaches(false);
                    try (JarFile file = jar.getJarFile()) {
                        for (JarEntry e : java.util.Collections.list(file.entries())) {
                            String name = e.getName();
                            if (name.startsWith("metadata/") && name.endsWith(".json") && name.indexOf('/', 9) < 0) {
                                keys.add(name.substring(9, name.length() - 5));
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list the metadata files: " + e.getMessage(), e);
        }
        return keys;
    }

    private static ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader == null ? MetadataFiles.class.getClassLoader() : loader;
    }

    /** Forgets the files read, so that they are read again (for tests that change them). */
    public static void clearCache() {
        CACHE.clear();
    }

    private static Optional<JSONObject> read(String key) {
        ClassLoader loader = loader();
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
