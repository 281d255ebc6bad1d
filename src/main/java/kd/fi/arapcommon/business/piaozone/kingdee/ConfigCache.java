/*
 * Keeps configuration values in the platform AppCache of app fi-arapcommon as one
 * ConcurrentHashMap per region, stored under the region name. get, put and remove reach the
 * region's map through values, and only put creates the map. Creating a map records the region in
 * REGIONS, so clear can later remove each region this JVM created. get returns the stored object
 * when it already has the wanted type and otherwise converts it through JSON. When region or key
 * is null, put and remove do nothing and get returns null.
 */
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * 配置缓存：按区域（如 ap_stdconfig、er_stdconfig、er_bd_kdinvoicecloudcfg::taxregnum）和键缓存配置值，
 * 供标准设置、发票云配置等读取时避免重复查询。各区域的值放在平台的应用缓存中，直到被移除或清空。
 */
public class ConfigCache {

    /** 应用缓存中各区域（键 -> 值）所在的应用 */
    private static final String APP = "fi-arapcommon";

    /** 用过的区域 */
    private static final Set<String> REGIONS = ConcurrentHashMap.newKeySet();

    private ConfigCache() {
    }

    /**
     * 获取缓存值
     *
     * @param region 区域
     * @param key 键
     * @param clazz 值类型
     * @return 缓存值，不存在时为 null；缓存值类型不符时按 JSON 转换为所需类型
     */
    public static <T> T get(String region, String key, Class<T> clazz) {
        if (region == null || key == null) {
            return null;
        }
        Map<String, Object> values = values(region, false);
        if (values == null) {
            return null;
        }
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        // A cached object of the requested class is returned as is, so callers share it with the
        // cache.
        if (clazz.isInstance(value)) {
            return clazz.cast(value);
        }
        // A String value is parsed as JSON text of the wanted class; any other object is written
        // to JSON and read back, which yields a new object rather than the cached one.
        if (value instanceof String) {
            return JSON.parseObject((String) value, clazz);
        }
        return JSON.parseObject(JSON.toJSONString(value), clazz);
    }

    /**
     * 放入缓存，值为 null 时移除该键
     *
     * @param region 区域
     * @param key 键
     * @param value 值
     */
    public static void put(String region, String key, Object value) {
        if (region == null || key == null) {
            return;
        }
        if (value == null) {
            remove(region, key);
            return;
        }
        // values(region, true) creates and registers the region map on first use.
        values(region, true).put(key, value);
    }

    /**
     * 移除缓存
     *
     * @param region 区域
     * @param key 键
     */
    public static void remove(String region, String key) {
        if (region == null || key == null) {
            return;
        }
        Map<String, Object> values = values(region, false);
        if (values != null) {
            values.remove(key);
        }
    }

    /**
     * 清空所有区域的缓存
     */
    public static void clear() {
        IAppCache cache = AppCache.get(APP);
        // Only regions recorded in this JVM's REGIONS set are removed.
        REGIONS.forEach(cache::remove);
    }

    /** 区域的键值表，create 为 true 时不存在则新建 */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> values(String region, boolean create) {
        IAppCache cache = AppCache.get(APP);
        Map<String, Object> values = cache.get(region, Map.class);
        if (values == null && create) {
            // ConcurrentHashMap rejects null values, and put routes a null value to remove instead
            // of storing it.
            values = new ConcurrentHashMap<>(8);
            cache.put(region, values);
            REGIONS.add(region);
        }
        return values;
    }
}
