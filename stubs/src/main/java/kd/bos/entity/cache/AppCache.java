/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The application caches of this process, one per application id, held in memory. */
public class AppCache {

    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(String.valueOf(appId), k -> new MemoryAppCache());
    }

    /** Empties every application cache (for tests and the runner). */
    public static void clearAll() {
        CACHES.clear();
    }

    /** A map of values with optional expiry times. */
    private static final class MemoryAppCache implements IAppCache {

        private final Map<String, Object[]> values = new ConcurrentHashMap<>();

        @Override
        public <T> T get(String key, Class<T> type) {
            Object[] entry = values.get(key);
            if (entry == null) {
                return null;
            }
            long expires = (Long) entry[1];
            if (expires > 0 && System.currentTimeMillis() > expires) {
                values.remove(key, entry);
                return null;
            }
            // A value of another type fails here, as a cached value read back as the wrong type
            // does on the host.
            return type.cast(entry[0]);
        }

        @Override
        public void put(String key, Object value) {
            values.put(key, new Object[] {value, 0L});
        }

        @Override
        public void put(String key, Object value, int timeoutSeconds) {
            long expires = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : 0L;
            values.put(key, new Object[] {value, expires});
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
