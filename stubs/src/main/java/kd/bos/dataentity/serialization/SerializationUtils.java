/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.dataentity.serialization;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * JSON text of objects (fastjson): beans by their properties, maps, lists, dates (as "yyyy-MM-dd HH:mm:ss", the
 * host's form, which readers of the text parse with that pattern); a data entity (also inside maps and lists) as
 * DataEntitySerializer writes it.
 */
public class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONStringWithDateFormat(plain(obj), "yyyy-MM-dd HH:mm:ss");
    }

    public static <T> T fromJsonString(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }

    /**
     * The element type may be a raw generic class (Map.class for a list of maps). Read as Object, nested objects
     * and arrays come back as LinkedHashMap and ArrayList, as the host's reader gives them.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String text, Class<? super T> type) {
        List<?> list = JSON.parseArray(text, type);
        return (List<T>) (type == Object.class ? plain(list) : list);
    }

    private static Object plain(Object obj) {
        if (obj instanceof DynamicObject) {
            return DataEntitySerializer.toJson((DynamicObject) obj);
        }
        if (obj instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) obj).entrySet()) {
                map.put(e.getKey(), plain(e.getValue()));
            }
            return map;
        }
        if (obj instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) obj) {
                list.add(plain(item));
            }
            return list;
        }
        if (obj instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(obj); i++) {
                list.add(plain(Array.get(obj, i)));
            }
            return list;
        }
        return obj;
    }
}
