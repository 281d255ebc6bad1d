/*
 * Reads and writes type, key and value rows in ap_settingmapper. Reads go through the platform's
 * cached single-record load. saveOrUpdate loads without the cache before saving, so a matching row
 * is changed in place instead of being added again. getOrCreateValueFromCache chains the two to
 * store a default on first access.
 */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 配置表（ap_settingmapper）读写：每条配置由类型（type）、键（key）和值（value）组成
 */
public class SettingMapperHelper {

    public static final String ENTITY = "ap_settingmapper";

    /**
     * These fields are loaded for both reads and writes; only value is read back.
     */
    private static final String SELECTOR = "id,type,key,value";

    private SettingMapperHelper() {
    }

    /**
     * 取配置值
     *
     * @param type 类型，如 adjustexchange
     * @param key 键
     * @return 值，没有该配置时为 null
     */
    public static String getValueFromCache(String type, String key) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache(ENTITY, SELECTOR, getFilters(type, key));
        return setting == null ? null : setting.getString("value");
    }

    /**
     * 取配置值，没有该配置时按默认值新建并返回默认值
     */
    public static String getOrCreateValueFromCache(String type, String key, String defaultValue) {
        // When the cached read yields null, the default is saved and returned directly without
        // reading it back.
        String value = getValueFromCache(type, key);
        if (value == null) {
            saveOrUpdate(type, key, defaultValue);
            value = defaultValue;
        }
        return value;
    }

    /**
     * 保存配置：已有同类型同键的配置时改它的值，否则新建
     */
    public static void saveOrUpdate(String type, String key, String value) {
        // Loaded without the cache, so the match reflects stored data; type and key are set only
        // on a newly created row.
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(ENTITY, SELECTOR, getFilters(type, key));
        if (setting == null) {
            setting = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            setting.set("type", type);
            setting.set("key", key);
        }
        setting.set("value", value);
        SaveServiceHelper.save(new DynamicObject[]{setting});
    }

    private static QFilter[] getFilters(String type, String key) {
        // A row matches only when both type and key are equal to the given values.
        return new QFilter[]{new QFilter("type", "=", type), new QFilter("key", "=", key)};
    }
}
