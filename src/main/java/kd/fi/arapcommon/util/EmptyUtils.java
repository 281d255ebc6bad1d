/*
 * Treats null, blank text, empty containers, zero numbers and all-blank multilingual text as
 * empty.
 */
package kd.fi.arapcommon.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 判空工具。
 * <p>
 * 为空：null；只含空白的文本；没有元素的集合、Map、数组；值为 0 的数字（金额、主键）；
 * 没有非空文本的多语言文本。其他对象（如 DynamicObject、QFilter、DataSet）不为 null 即不为空。
 */
public class EmptyUtils {

    private EmptyUtils() {
    }

    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // Trims first, so text holding only spaces counts as empty.
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof ILocaleString) {
            return isEmptyLocaleString((ILocaleString) obj);
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            // `Array.getLength` also handles primitive arrays such as `int[]`.
            return Array.getLength(obj) == 0;
        }
        if (obj instanceof BigDecimal) {
            // `signum` treats 0.00 as zero, which `equals(BigDecimal.ZERO)` would not because of
            // scale.
            return ((BigDecimal) obj).signum() == 0;
        }
        if (obj instanceof Number) {
            // Through `doubleValue`, a Long key of 0 and -0.0 both count as empty.
            return ((Number) obj).doubleValue() == 0;
        }
        return false;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    private static boolean isEmptyLocaleString(ILocaleString text) {
        // Empty only if every language value is null or blank; a map with no values is empty.
        for (String value : text.values()) {
            if (value != null && !value.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
