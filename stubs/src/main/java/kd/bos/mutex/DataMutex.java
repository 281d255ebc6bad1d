/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * Network control: a mutex on a data object (its id, in a mutex group, of an entity) that an
 * operation holds until someone releases it. The locks live in this process and really exclude:
 * a held lock refuses a strict request; a lax request (isStrict false) is granted only to the
 * operation that holds it.
 */
public class DataMutex implements Closeable {

    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    private DataMutex() {
    }

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Drops every lock (for tests and the runner). */
    public static void clearAll() {
        LOCKS.clear();
    }

    private static String lockKey(String dataObjId, String groupId, String entityKey) {
        return groupId + "|" + entityKey + "|" + dataObjId;
    }

    /** Requires the lock in strict mode. */
    public boolean require(String dataObjId, String groupId, String entityKey, String operationKey) {
        return require(dataObjId, groupId, entityKey, operationKey, true);
    }

    /** Requires the lock; true when this call holds it now. */
    public boolean require(String dataObjId, String groupId, String entityKey, String operationKey,
            boolean isStrict) {
        String key = lockKey(dataObjId, groupId, entityKey);
        Map<String, String> info = new HashMap<>();
        info.put("dataobjid", dataObjId);
        info.put("groupid", groupId);
        info.put("entitykey", entityKey);
        info.put("opkey", operationKey);
        info.put("userid", String.valueOf(RequestContext.get().getCurrUserId()));
        info.put("locktime", String.valueOf(System.currentTimeMillis()));
        synchronized (LOCKS) {
            Map<String, String> held = LOCKS.get(key);
            if (held == null) {
                LOCKS.put(key, info);
                return true;
            }
            return !isStrict && operationKey != null && operationKey.equals(held.get("opkey"));
        }
    }

    /** Releases the lock of the data object in the group; false when no such lock is held. */
    public boolean release(String dataObjId, String groupId, String entityKey) {
        return LOCKS.remove(lockKey(dataObjId, groupId, entityKey)) != null;
    }

    /**
     * Requires every lock of the list (maps with dataObjId, groupId, entityKey, operationKey and
     * isStrict); the answer maps each dataObjId to whether it is held now.
     */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> requireParams) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> p : requireParams) {
            Object strict = p.get("isStrict");
            boolean isStrict = strict == null || Boolean.parseBoolean(String.valueOf(strict));
            String objId = str(p.get("dataObjId"));
            result.put(objId, require(objId, str(p.get("groupId")), str(p.get("entityKey")),
                    str(p.get("operationKey")), isStrict));
        }
        return result;
    }

    /** Releases every lock of the list; the answer maps each dataObjId to whether it was held. */
    public Map<String, Boolean> batchRelease(List<Map<String, Object>> releaseParams) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> p : releaseParams) {
            String objId = str(p.get("dataObjId"));
            result.put(objId, release(objId, str(p.get("groupId")), str(p.get("entityKey"))));
        }
        return result;
    }

    /**
     * Who holds the lock: dataobjid, groupid, entitykey, opkey, userid, locktime; an empty map when
     * nobody does.
     */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        Map<String, String> held = LOCKS.get(lockKey(dataObjId, groupId, entityKey));
        return held == null ? new HashMap<>() : new HashMap<>(held);
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    /** Ends this handle; the locks stay held until released. */
    @Override
    public void close() throws IOException {
        // Nothing to free: the locks belong to the process, not to the handle.
    }
}
