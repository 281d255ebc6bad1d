package kd.fi.arapcommon.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * JSON 转换工具
 */
public class JsonUtils {

    private JsonUtils() {
    }

    /**
     * 对象转 JSON 文本
     */
    public static String objToJson(Object obj) {
        return JSON.toJSONString(obj);
    }

    /**
     * JSON 文本转指定类型的对象，文本为空时为 null
     */
    public static <T> T jsonToObj(String json, Class<T> clazz) {
        // Blank text returns null instead of being handed to fastjson.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }

    /**
     * 取 JSON 对象文本中某个键的值
     *
     * @param json JSON 对象文本
     * @param key 键
     * @return 值的文本，文本为空或没有该键时为 null
     */
    public static String getValueFromJson(String json, String key) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        JSONObject jsonObject = JSON.parseObject(json);
        // getString turns non-text values into text, e.g. a number 5 gives "5". A missing key
        // gives null.
        return jsonObject == null ? null : jsonObject.getString(key);
    }
}
