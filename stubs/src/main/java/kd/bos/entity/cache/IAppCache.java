/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.cache;

/** A cache shared by all users of one application, values kept until removed or expired. */
public interface IAppCache {

    /** The value under the key as the given type, null when absent or expired. */
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    /** Keeps the value for the given number of seconds. */
    void put(String key, Object value, int timeoutSeconds);

    void remove(String key);
}
