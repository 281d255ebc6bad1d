/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Writes data entities as JSON text and reads them back: an object is a JSON object of its values by property
 * name; entries are arrays of rows, a referenced object is its id, a date its time in milliseconds, a text in
 * several languages a map of language to text. Reading takes the value types from the type given.
 */
public class DataEntitySerializer {

    private DataEntitySerializer() {
    }

    public static String serializerToString(DynamicObject dataEntity) {
        return toJson(dataEntity).toJSONString();
    }

    /** Reads an object of the type from the text of serializerToString. */
    public static DynamicObject deSerializerFromString(String text, DynamicObjectType type) {
        return fromJson(JSON.parseObject(text), type);
    }

    /** The object as a JSON object (see the class comment). */
    public static JSONObject toJson(DynamicObject obj) {
        JSONObject j = new JSONObject(true);
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            j.put(p.getName(), encode(obj.get(p.getName())));
        }
        return j;
    }

    private static Object encode(Object v) {
        if (v instanceof DynamicObjectCollection) {
            JSONArray a = new JSONArray();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                a.add(toJson(row));
            }
            return a;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof ILocaleString) {
            JSONObject texts = new JSONObject(true);
            texts.putAll((ILocaleString) v);
            return texts;
        }
        return v;
    }

    /** An object of the type from a JSON object of toJson. */
    public static DynamicObject fromJson(JSONObject j, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (String name : j.keySet()) {
            Object v = j.get(name);
            DynamicProperty p = type.getProperty(name);
            if (p instanceof DynamicCollectionProperty && v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getItemType();
                for (Object row : (JSONArray) v) {
                    rows.add(fromJson((JSONObject) row, itemType));
                }
            } else {
                obj.set(name, decode(v, p == null ? Object.class : p.getPropertyType()));
            }
        }
        return obj;
    }

    private static Object decode(Object v, Class<?> type) {
        if (v == null) {
            return null;
        }
        if (Date.class.isAssignableFrom(type) && v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(v.toString());
        }
        if (type == Long.class && v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (type == Integer.class && v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof JSONObject && (type == LocaleString.class || type == Object.class)) {
            LocaleString s = new LocaleString();
            for (Map.Entry<String, Object> e : ((JSONObject) v).entrySet()) {
                s.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
            }
            return s;
        }
        return v;
    }
}
