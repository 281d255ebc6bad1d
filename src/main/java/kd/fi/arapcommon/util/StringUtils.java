/*
 * String helpers for blank checks, comma joining, SQL `in` lists built from `Long` ids, and
 * primary keys taken from `DynamicObject` collections.
 */
package kd.fi.arapcommon.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 字符串工具
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * 为 null 或只含空白
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * 为 null、只含空白，或是文本 "null"（不区分大小写）
     */
    public static boolean isNull(String str) {
        // `isEmpty` runs first, so `trim()` is never called on null; " NULL " counts as null here.
        return isEmpty(str) || "null".equalsIgnoreCase(str.trim());
    }

    /**
     * 用逗号连接，如 "org,billno"
     */
    public static String listToString(List<String> list) {
        // A null list gives ""; a null element appears as the text "null".
        return list == null ? "" : String.join(",", list);
    }

    /**
     * 拼成 SQL 的 in 列表，如 "(1,2,3)"
     */
    public static String setToString(Set<Long> ids) {
        // A null or empty set gives "()"; otherwise ids appear in set order, such as "(1,2,3)".
        return toInList(ids);
    }

    /**
     * 拼成 SQL 的 in 列表，如 "(1,2,3)"
     */
    public static String longSetToString(Set<Long> ids) {
        return toInList(ids);
    }

    /**
     * 去掉字段标识中的实体路径前缀，如 "planentity.planduedate" 得到 "planduedate"
     */
    public static String removePrefix(String fieldKey) {
        if (fieldKey == null) {
            return null;
        }
        int index = fieldKey.lastIndexOf('.');
        // `lastIndexOf` keeps only the last segment, so "a.b.c" gives "c", and a key without a dot
        // is returned as is.
        return index < 0 ? fieldKey : fieldKey.substring(index + 1);
    }

    /**
     * 取集合中每个对象的主键
     */
    public static List<Object> getPks(DynamicObjectCollection objects) {
        // A null collection gives an empty list instead of throwing.
        List<Object> pks = new ArrayList<>(objects == null ? 0 : objects.size());
        if (objects != null) {
            for (DynamicObject obj : objects) {
                pks.add(obj.getPkValue());
            }
        }
        return pks;
    }

    private static String toInList(Collection<Long> ids) {
        StringJoiner joiner = new StringJoiner(",", "(", ")");
        if (ids != null) {
            for (Long id : ids) {
                // `String.valueOf` turns a null id into the text "null", as in "(1,null)".
                joiner.add(String.valueOf(id));
            }
        }
        return joiner.toString();
    }
}
