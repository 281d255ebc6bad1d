/*
 * Reads configuration values by key, first from the ConfigCache region "ap_stdconfig" and then
 * from the ap_stdconfig entity, writing each database answer back into the cache. The string
 * "NULL" is stored for keys found to have no value, so later reads return null without querying
 * again.
 */
package kd.fi.arapcommon.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;

/**
 *@description 标准配置参数获取
 */
public class StdConfig {

    /**
     * Names both the cache region and the queried entity.
     */
    private static final String REGION = "ap_stdconfig";

    /**
     * 获取配置值
     */
    public static String get(String key){
        String value=ConfigCache.get(REGION,key,String.class);
        // The sentinel match ignores case; a blank or absent cache value falls through to the
        // database query.
        if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(value,"NULL")){
            return null;
        }
        else if (org.apache.commons.lang3.StringUtils.isNotBlank(value)){
            return value;
        }
        DynamicObject queryOne = QueryServiceHelper.queryOne(REGION, "value", new QFilter[]{new QFilter("key", "=", key)});
        if (ObjectUtils.isEmpty(queryOne)){
            // Caches the miss so the next call for this key stops at the sentinel check.
            ConfigCache.put(REGION,key,"NULL");
            return null;
        }
        value=queryOne.getString("value");
        if (EmptyUtils.isNotEmpty(value)){
            ConfigCache.put(REGION,key,value);
            return value;
        }
        ConfigCache.put(REGION,key,"NULL");
        return null;
    }

    /**
     * 批量获取配置值
     */
    public static Map<String, String> getBatch(String... keys){
        Map<String, String> configMap = new HashMap<>(keys.length);
        Set<String> configKeySet = new HashSet<>(keys.length);
        for (String key : keys) {
            String value = ConfigCache.get(REGION, key, String.class);
            if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(value,"NULL")){
                configMap.put(key, null);
                ConfigCache.put(REGION,key,"NULL");
            }
            else if (org.apache.commons.lang3.StringUtils.isNotBlank(value)){
                ConfigCache.put(REGION,key,value);
                configMap.put(key, value);
            }
            else {
                // Only keys with nothing cached are collected for the single "in" query below.
                configKeySet.add(key);
            }
        }
        // One query covers all remaining keys, e.g. keys a, b and c with only b cached send a and
        // c.
        DynamicObjectCollection queryConfigColl = QueryServiceHelper.query(REGION, "key,value", new QFilter[]{new QFilter("key", "in", configKeySet)});
        if (ObjectUtils.isEmpty(queryConfigColl)){
            for (String key : configKeySet) {
                ConfigCache.put(REGION,key,"NULL");
                configMap.put(key, null);
            }
        }
        else {
            // Keys that the query does not return get no map entry and nothing cached in this
            // branch.
            for (DynamicObject config : queryConfigColl) {
                String key = config.getString("key");
                String value = config.getString("value");
                if (EmptyUtils.isNotEmpty(value)){
                    ConfigCache.put(REGION,key,value);
                    configMap.put(key,value);
                }
                else {
                    ConfigCache.put(REGION,key,"NULL");
                    configMap.put(key,null);
                }
            }
        }
        return configMap;
    }
}
