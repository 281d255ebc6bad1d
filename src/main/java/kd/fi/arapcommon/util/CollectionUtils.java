/*
 * Null-tolerant emptiness checks for collections and maps, a stateful stream filter that drops
 * repeated keys, and array concatenation that keeps the first array's runtime component type.
 */
package kd.fi.arapcommon.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * 集合工具
 */
public class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * 按键去重的过滤条件（用于 stream().filter），保留每个键第一次出现的元素
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        // The seen-key set lives inside the returned predicate, so each call starts empty and one
        // predicate should serve one stream; the set is synchronized so parallel streams can use
        // it.
        Set<Object> seen = Collections.synchronizedSet(new HashSet<>());
        // `Set.add` returns false for a key already seen, which filters that element out; a null
        // key is also accepted once.
        return t -> seen.add(keyExtractor.apply(t));
    }

    /**
     * 拼接两个数组，前一个在前
     */
    public static <T> T[] mergeArrays(T[] first, T[] second) {
        // `copyOf` keeps `first`'s component type and pads the tail with nulls; for example, [a,b]
        // and [c] give [a,b,null]. A null array throws `NullPointerException`.
        T[] result = Arrays.copyOf(first, first.length + second.length);
        // Fills the padded tail, turning [a,b,null] into [a,b,c].
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
