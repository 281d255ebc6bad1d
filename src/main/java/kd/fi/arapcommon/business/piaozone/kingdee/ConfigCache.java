package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

/**
 * 配置缓存：按区域（如 ap_stdconfig、er_stdconfig、er_bd_kdinvoicecloudcfg::taxregnum）和键缓存配置值，
 * 供标准设置、发票云配置等读取时避免重复查询。缓存在进程内共享，直到被移除或清空。
 */
public class ConfigCache {

    /** 区域 -> (键 -> 值) */
    private static final Map<String, Map<String, Object>> CACHE = new ConcurrentHashMap<>(8);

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
        Map<String, Object> values = CACHE.get(region);
        if (values == null) {
            return null;
        }
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        if (clazz.isInstance(value)) {
            return clazz.cast(value);
        }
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
        CACHE.computeIfAbsent(region, r -> new ConcurrentHashMap<>(8)).put(key, value);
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
        Map<String, Object> values = CACHE.get(region);
        if (values != null) {
            values.remove(key);
        }
    }

    /**
     * 清空所有区域的缓存
     */
    public static void clear() {
        CACHE.clear();
    }
}
