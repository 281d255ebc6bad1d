/*
 * Turns a query filter into a common filter column setting for a list entity, then serializes
 * settings into the maps the list reads. createCommonFilterSetting resolves the filter's property
 * to an entity field through entity metadata and uses the field's display name as the caption. It
 * turns the filter value into one default string or a list of strings. toMap copies those parts
 * into fixed keys and leaves out defaults that are not set.
 */
package kd.fi.arapcommon.helper;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.util.EntityMetadataUtils;
import kd.fi.arapcommon.vo.FilterColumnSetting;

/**
 * 列表常用过滤列（自定义参数 commonfiltercolumns）的构造：由过滤条件生成过滤列设置，再转成列表能读的 Map
 */
public class FilterColumnHelper {

    private FilterColumnHelper() {
    }

    /**
     * 由过滤条件生成普通过滤列：字段为条件的属性，标题为字段名称，默认值为条件的值（多个值时为默认值列表）
     *
     * @param filter 过滤条件
     * @param entityKey 列表的实体
     * @return 过滤列设置；条件没有属性或实体没有该字段时为 null
     */
    public static FilterColumnSetting createCommonFilterSetting(QFilter filter, String entityKey) {
        // A null filter, or a filter with a null or empty property, yields null rather than a
        // setting.
        String property = filter == null ? null : filter.getProperty();
        if (property == null || property.isEmpty()) {
            return null;
        }
        // 按 id 过滤的 "org.id" 也落到字段 "org" 上
        String fieldName = property.endsWith(".id") ? property.substring(0, property.length() - 3) : property;
        // When the metadata lookup gives no field for the name, no setting is built.
        DynamicProperty field = EntityMetadataUtils.getProperty(entityKey, fieldName);
        if (field == null) {
            return null;
        }
        LocaleString displayName = field.getDisplayName();
        // The caption falls back to the raw field name when the field has no display name.
        String caption = displayName == null ? fieldName : displayName.getLocaleValue();
        FilterColumnSetting setting = new FilterColumnSetting(FilterColumnSetting.FilterType.CommonFilterColumn,
                fieldName, caption);
        Object value = filter.getValue();
        // Collections and arrays of any component type go to defaultValues, and a single non-null
        // value goes to defaultValue; a null value leaves both unset.
        if (value instanceof Collection || (value != null && value.getClass().isArray())) {
            setting.setDefaultValues(toValueList(value));
        } else if (value != null) {
            setting.setDefaultValue(toValueString(value));
        }
        return setting;
    }

    /**
     * 过滤列设置转成列表读取的 Map：fieldName、caption、filterType，有默认值时带 defaultValue 或 defaultValues
     */
    public static Map<String, Object> toMap(FilterColumnSetting setting) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("fieldName", setting.getFieldName());
        map.put("caption", setting.getCaption());
        // filterType is stored as the enum constant's name, for example "CommonFilterColumn".
        map.put("filterType", setting.getFilterType().name());
        // Each default key is added only when set, so a map may carry neither, one or both of
        // them.
        if (setting.getDefaultValue() != null) {
            map.put("defaultValue", setting.getDefaultValue());
        }
        if (setting.getDefaultValues() != null) {
            map.put("defaultValues", setting.getDefaultValues());
        }
        return map;
    }

    /**
     * 逐个转成 Map，保持顺序
     */
    public static List<Map<String, Object>> toMap(List<FilterColumnSetting> settings) {
        List<Map<String, Object>> maps = new ArrayList<>(settings.size());
        for (FilterColumnSetting setting : settings) {
            maps.add(toMap(setting));
        }
        return maps;
    }

    private static List<Object> toValueList(Object value) {
        List<Object> values = new ArrayList<>(8);
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                values.add(toValueString(item));
            }
        } else {
            // java.lang.reflect.Array reads both object and primitive arrays, so an int array of 1
            // and 2 yields "1" and "2".
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(toValueString(Array.get(value, i)));
            }
        }
        return values;
    }

    /**
     * Data packets are reduced to their primary key. Other values use String.valueOf, so a null
     * element becomes the text "null".
     */
    private static String toValueString(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return String.valueOf(value);
    }
}
