/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DataEntitySerializer;

/**
 * Data entities as JSON text (an array of objects, see DataEntitySerializer) and back.
 */
public class DynamicObjectSerializeUtil {

    private DynamicObjectSerializeUtil() {
    }

    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        JSONArray a = new JSONArray();
        for (Object obj : dataEntities) {
            a.add(obj instanceof DynamicObject ? DataEntitySerializer.toJson((DynamicObject) obj) : obj);
        }
        return a.toJSONString();
    }

    /** The objects of the text (objects of the type; other items as they are). */
    public static Object[] deserialize(String text, DynamicObjectType type) {
        Object parsed = JSON.parse(text);
        JSONArray a = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray();
        if (parsed instanceof JSONObject) {
            a.add(parsed);
        }
        Object[] result = new Object[a.size()];
        for (int i = 0; i < a.size(); i++) {
            Object item = a.get(i);
            result[i] = item instanceof JSONObject ? DataEntitySerializer.fromJson((JSONObject) item, type) : item;
        }
        return result;
    }
}
