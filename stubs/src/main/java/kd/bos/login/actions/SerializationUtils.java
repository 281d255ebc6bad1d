/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.login.actions;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.filter.Filter;
import com.alibaba.fastjson2.filter.ValueFilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * JSON text of objects and back (fastjson). Dates are written as "yyyy-MM-dd HH:mm:ss"; data
 * entities (DynamicObject) as objects of their property values, entries as arrays.
 */
public class SerializationUtils {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final ValueFilter ENTITY_FILTER = (owner, name, value) -> plain(value,
            Collections.newSetFromMap(new IdentityHashMap<>()));

    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        Object plain = plain(obj, Collections.newSetFromMap(new IdentityHashMap<>()));
        return JSON.toJSONString(plain, DATE_FORMAT, new Filter[] {ENTITY_FILTER});
    }

    /** The object of the given class that the JSON text describes; null for null or blank text. */
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, type);
    }

    /** The list of objects of the given class that the JSON array describes. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<?> type) {
        if (json == null || json.trim().isEmpty()) {
            return new ArrayList<>();
        }
        return (List<T>) JSON.parseArray(json, type);
    }

    /**
     * Data entities as maps and lists (an entity met again inside itself as its id); containers
     * walked; other values as they are.
     */
    private static Object plain(Object value, Set<Object> open) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            if (!open.add(obj)) {
                return obj.getPkValue();
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                map.put(p.getName(), plain(obj.get(p.getName()), open));
            }
            open.remove(obj);
            return map;
        }
        if (value instanceof DynamicObjectCollection || value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                list.add(plain(o, open));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(e.getKey(), plain(e.getValue(), open));
            }
            return map;
        }
        if (value != null && value.getClass().isArray() && !value.getClass().getComponentType().isPrimitive()) {
            int n = Array.getLength(value);
            List<Object> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                list.add(plain(Array.get(value, i), open));
            }
            return list;
        }
        return value;
    }
}
