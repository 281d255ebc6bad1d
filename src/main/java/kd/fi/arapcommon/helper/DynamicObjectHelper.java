/*
 * Static helpers that pull primary keys or current-language text out of platform data packets.
 * Every list-returning method accepts a null input, returns an empty list for it and keeps the
 * input order.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * 数据包取值工具
 */
public class DynamicObjectHelper {

    private DynamicObjectHelper() {
    }

    /**
     * 各数据包的主键
     */
    public static List<Object> getIdList(Collection<DynamicObject> objects) {
        // The list is presized to the input size, or to zero when the input is null.
        List<Object> ids = new ArrayList<>(objects == null ? 0 : objects.size());
        if (objects != null) {
            for (DynamicObject obj : objects) {
                ids.add(obj.getPkValue());
            }
        }
        return ids;
    }

    /**
     * 各数据包的主键
     */
    public static List<Object> getIdList(DynamicObject[] objects) {
        // The array is wrapped with Arrays.asList, so this overload shares the collection
        // overload's null handling.
        return getIdList(objects == null ? null : Arrays.asList(objects));
    }

    /**
     * 多选基础资料字段值中各基础资料的主键（每行的 fbasedataid）
     */
    public static List<Object> getIdList4MultiBase(DynamicObjectCollection rows) {
        List<Object> ids = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows != null) {
            for (DynamicObject row : rows) {
                // Rows whose fbasedataid is empty are skipped, so the result can be shorter than
                // the input.
                DynamicObject basedata = row.getDynamicObject("fbasedataid");
                if (basedata != null) {
                    ids.add(basedata.getPkValue());
                }
            }
        }
        return ids;
    }

    /**
     * 各数据包的主键（转成 Long）
     */
    public static List<Long> getLongIds(Collection<DynamicObject> objects) {
        List<Long> ids = new ArrayList<>(objects == null ? 0 : objects.size());
        if (objects != null) {
            for (DynamicObject obj : objects) {
                Object pk = obj.getPkValue();
                // Numeric keys are narrowed with longValue. Any other key is parsed from its
                // string form, so a key such as "abc", or a null key (which becomes "null"),
                // throws NumberFormatException.
                ids.add(pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(String.valueOf(pk)));
            }
        }
        return ids;
    }

    /**
     * 多语言文本字段当前语言的值；数据包为 null 时为空串
     */
    public static String getLocalStringValue(DynamicObject obj, String property) {
        if (obj == null) {
            return "";
        }
        Object value = obj.get(property);
        // Locale strings resolve to the current language. Any other non-null value falls back to
        // toString, and a null value gives an empty string.
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value == null ? "" : value.toString();
    }
}
