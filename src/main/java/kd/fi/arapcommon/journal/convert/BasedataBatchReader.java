/*
 * Caches base data per entity type while cutting round trips. addParam queues ids, and the first
 * read that misses loads every queued id of that type in one loadFromCache call. Ids are
 * normalised by toPk, so an Integer, a Long and a data object with the same key share one cache
 * slot.
 */
package kd.fi.arapcommon.journal.convert;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 基础资料批量读取：先登记要读的（类型，ID），首次读取某类型时一次加载该类型已登记的全部ID
 */
public class BasedataBatchReader {

    /**
     * 已登记、尚未加载的ID，按基础资料类型
     */
    private final Map<String, Set<Object>> pendingIds = new HashMap<>(4);

    /**
     * 已加载的基础资料，按类型和ID
     */
    private final Map<String, Map<Object, DynamicObject>> loaded = new HashMap<>(4);

    /**
     * 登记一个待读取的基础资料
     *
     * @param entityType 基础资料类型（实体标识）
     * @param id         ID，也可以是基础资料数据包
     */
    public void addParam(String entityType, Object id) {
        Object pk = toPk(id);
        // Blank types and ids that are zero or blank are ignored.
        if (EmptyUtils.isEmpty(entityType) || pk == null) {
            return;
        }
        Map<Object, DynamicObject> loadedOfType = loaded.get(entityType);
        // Ids already loaded, including ones found missing, are not queued again.
        if (loadedOfType != null && loadedOfType.containsKey(pk)) {
            return;
        }
        pendingIds.computeIfAbsent(entityType, k -> new LinkedHashSet<>(16)).add(pk);
    }

    /**
     * 读取基础资料；未登记的ID也会单独加载
     *
     * @param entityType 基础资料类型（实体标识）
     * @param id         ID，也可以是基础资料数据包
     * @return 基础资料，不存在时为 null
     */
    public DynamicObject read(String entityType, Object id) {
        Object pk = toPk(id);
        if (EmptyUtils.isEmpty(entityType) || pk == null) {
            return null;
        }
        Map<Object, DynamicObject> loadedOfType = loaded.computeIfAbsent(entityType, k -> new HashMap<>(16));
        if (!loadedOfType.containsKey(pk)) {
            Set<Object> ids = pendingIds.computeIfAbsent(entityType, k -> new LinkedHashSet<>(16));
            ids.add(pk);
            // The queued ids of this type load together with the requested one. Example: addParam
            // for 5 and 7, then read 5, loads both in one call, and a later read of 7 is served
            // from the cache.
            load(entityType, ids, loadedOfType);
        }
        return loadedOfType.get(pk);
    }

    private void load(String entityType, Set<Object> ids, Map<Object, DynamicObject> loadedOfType) {
        Map<Object, DynamicObject> basedatas = BusinessDataServiceHelper.loadFromCache(ids.toArray(), entityType);
        for (Object pk : ids) {
            // 不存在的ID也记下，避免再次加载
            loadedOfType.put(pk, null);
        }
        for (DynamicObject basedata : basedatas.values()) {
            // Keys pass through toPk so they match the normalised ids used for lookup.
            loadedOfType.put(toPk(basedata.getPkValue()), basedata);
        }
        // Clearing the queue keeps the next miss from reloading these ids.
        ids.clear();
    }

    /**
     * ID 统一为 Long（数字或数据包的主键），其他类型原样使用；0 视为空
     */
    private static Object toPk(Object id) {
        Object pk = id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id;
        if (pk instanceof Number) {
            // Any Number becomes a Long, so 5 as an Integer and 5L share a key; 0 counts as no id.
            long value = ((Number) pk).longValue();
            return value == 0L ? null : value;
        }
        // Blank strings count as no id; other types are used as they are and rely on their own
        // equals.
        if (pk instanceof String && ((String) pk).trim().isEmpty()) {
            return null;
        }
        return pk;
    }
}
