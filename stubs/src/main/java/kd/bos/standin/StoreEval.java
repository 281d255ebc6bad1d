/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * How the store reads paths and evaluates filters on objects. A path ("org.number", "entry.amount", or a bare
 * field of an entry such as "amount") walks the object: references are followed, and an entry (any
 * collection) on the way is "bound": the object is seen once per row of each entry that the select list or
 * the filter names (one row with empty values for an entry without rows), as a database join would. A
 * collection that is not bound gives the values of all its rows; a condition holds when one value matches.
 */
final class StoreEval {

    private final Map<DynamicObjectType, Map<String, String>> normalized = new IdentityHashMap<>();

    /** A path in lower case, with a bare field of an entry prefixed by its entry path. */
    String normalize(DynamicObjectType type, String path) {
        Map<String, String> cache = normalized.computeIfAbsent(type, t -> new LinkedHashMap<>());
        return cache.computeIfAbsent(path, p -> doNormalize(type, p));
    }

    private static String doNormalize(DynamicObjectType type, String path) {
        if (isText(path.trim())) {
            return path.trim();
        }
        String p = path.trim().toLowerCase();
        String first = p.contains(".") ? p.substring(0, p.indexOf('.')) : p;
        if (type.getProperty(first) != null || isConstant(p)) {
            return p;
        }
        String entry = entryPathOf(type, first, "");
        return entry == null ? p : entry + "." + p;
    }

    /** The path of the entry (at any depth) whose rows have the field, or null. */
    private static String entryPathOf(DynamicObjectType type, String field, String prefix) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() != null) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                String path = prefix + p.getName().toLowerCase();
                if (item.getProperty(field) != null) {
                    return path;
                }
                String deeper = entryPathOf(item, field, path + ".");
                if (deeper != null) {
                    return deeper;
                }
            }
        }
        return null;
    }

    static boolean isConstant(String path) {
        return path.matches("-?\\d+(\\.\\d+)?") || isText(path);
    }

    /** A quoted text in a select list ("'cas_paybill' billtype"): the column holds the text. */
    private static boolean isText(String path) {
        return path.length() > 1 && path.startsWith("'") && path.endsWith("'");
    }

    /** The collection prefixes of a normalized path ("entry", "entry.subentry"), outermost first. */
    static List<String> collectionPrefixes(DynamicObjectType type, String path) {
        List<String> prefixes = new ArrayList<>();
        String[] segs = path.split("\\.");
        DynamicObjectType t = type;
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segs.length - 1 && t != null; i++) {
            if (i > 0) {
                prefix.append('.');
            }
            prefix.append(segs[i]);
            IDataEntityProperty p = t.getProperty(segs[i]);
            if (p instanceof DynamicCollectionProperty) {
                prefixes.add(prefix.toString());
                t = ((DynamicCollectionProperty) p).getItemType();
            } else {
                break;
            }
        }
        return prefixes;
    }

    /** The filter paths of the filters and their nests. */
    static List<String> filterPaths(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                addPaths(f, paths);
            }
        }
        return paths;
    }

    private static void addPaths(QFilter f, List<String> paths) {
        if (f == null) {
            return;
        }
        if (f.getProperty() != null) {
            paths.add(f.getProperty());
        }
        for (QFilter.QFilterNest nest : f.getNests(false)) {
            addPaths(nest.getFilter(), paths);
        }
    }

    /**
     * Calls back once per binding of the given collection prefixes (sorted outermost first): a map from prefix
     * to the bound row (null for an entry without rows).
     */
    void bindings(DynamicObject head, List<String> prefixes, Consumer<Map<String, DynamicObject>> callback) {
        bind(head, prefixes, 0, new LinkedHashMap<>(), callback);
    }

    private void bind(DynamicObject head, List<String> prefixes, int i, Map<String, DynamicObject> ctx,
            Consumer<Map<String, DynamicObject>> callback) {
        if (i == prefixes.size()) {
            callback.accept(new LinkedHashMap<>(ctx));
            return;
        }
        String prefix = prefixes.get(i);
        int dot = prefix.lastIndexOf('.');
        DynamicObject holder = dot < 0 ? head : ctx.get(prefix.substring(0, dot));
        Object coll = holder == null ? null : holder.get(dot < 0 ? prefix : prefix.substring(dot + 1));
        if (coll instanceof DynamicObjectCollection && !((DynamicObjectCollection) coll).isEmpty()) {
            for (DynamicObject row : (DynamicObjectCollection) coll) {
                ctx.put(prefix, row);
                bind(head, prefixes, i + 1, ctx, callback);
            }
        } else {
            ctx.put(prefix, null);
            bind(head, prefixes, i + 1, ctx, callback);
        }
        ctx.remove(prefix);
    }

    /** The values of a normalized path on the object as bound (several when an unbound collection is crossed). */
    List<Object> values(DynamicObject head, Map<String, DynamicObject> ctx, String path) {
        List<Object> out = new ArrayList<>();
        if (isText(path)) {
            out.add(path.substring(1, path.length() - 1));
            return out;
        }
        if (isConstant(path)) {
            out.add(new BigDecimal(path));
            return out;
        }
        walk(head, path.split("\\."), 0, "", ctx, out);
        return out;
    }

    private void walk(Object cur, String[] segs, int i, String prefix, Map<String, DynamicObject> ctx,
            List<Object> out) {
        String here = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
        if (ctx.containsKey(here)) {
            DynamicObject row = ctx.get(here);
            if (i == segs.length - 1) {
                out.add(row);
            } else if (row == null) {
                out.add(null);
            } else {
                walk(row, segs, i + 1, here, ctx, out);
            }
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) cur;
        Object v = obj.get(segs[i]);
        if (i == segs.length - 1) {
            out.add(v);
            return;
        }
        if (v instanceof DynamicObjectCollection) {
            if (((DynamicObjectCollection) v).isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : (DynamicObjectCollection) v) {
                walk(row, segs, i + 1, here, ctx, out);
            }
        } else if (v instanceof DynamicObject) {
            walk(v, segs, i + 1, here, ctx, out);
        } else if (v != null && i == segs.length - 2 && "id".equals(segs[i + 1])) {
            out.add(v);
        } else {
            out.add(null);
        }
    }

    /** Whether the filter (with its nests, from left to right) holds on the object as bound. */
    boolean test(QFilter f, DynamicObject head, Map<String, DynamicObject> ctx) {
        if (f == null) {
            return true;
        }
        boolean result = leaf(f, head, ctx);
        for (QFilter.QFilterNest nest : f.getNests(false)) {
            if ("or".equalsIgnoreCase(nest.getOp())) {
                result = result || test(nest.getFilter(), head, ctx);
            } else {
                result = result && test(nest.getFilter(), head, ctx);
            }
        }
        return result;
    }

    boolean testAll(QFilter[] filters, DynamicObject head, Map<String, DynamicObject> ctx) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(f, head, ctx)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean leaf(QFilter f, DynamicObject head, Map<String, DynamicObject> ctx) {
        if (f.getProperty() == null) {
            return true;
        }
        String cp = f.getCP() == null ? "=" : f.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
        List<Object> values = values(head, ctx, normalize(head.getDynamicObjectType(), f.getProperty()));
        Object expected = f.isSqlValue() ? subQuery(String.valueOf(f.getValue())) : f.getValue();
        for (Object v : values) {
            if (holds(plain(v), cp, expected)) {
                return true;
            }
        }
        return false;
    }

    private static boolean holds(Object v, String cp, Object expected) {
        switch (cp) {
            case "=":
            case "==":
                return compare(v, expected) == 0;
            case "!=":
            case "<>":
                return compare(v, expected) != 0;
            case ">":
                return compare(v, expected) > 0 && v != null;
            case ">=":
                return compare(v, expected) >= 0 && v != null;
            case "<":
                return compare(v, expected) < 0 && v != null;
            case "<=":
                return compare(v, expected) <= 0 && v != null;
            case "in":
                return in(v, expected);
            case "not in":
                return !in(v, expected);
            case "like":
                return like(v, expected);
            case "not like":
                return !like(v, expected);
            case "ilike":
                return v != null && expected != null && like(text(v).toLowerCase(), text(expected).toLowerCase());
            case "ftlike":
            case "match":
                return v != null && expected != null && text(v).contains(text(expected));
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            default:
                throw new IllegalArgumentException("Unknown comparison '" + cp + "' in a filter");
        }
    }

    private static boolean in(Object v, Object list) {
        for (Object item : items(list)) {
            if (compare(v, item) == 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object v, Object pattern) {
        if (v == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : text(pattern).toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text(v)).matches();
    }

    /** The items of a list value: a collection, an array or a single value. */
    static List<Object> items(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    /** A value as compared: an object as its id, a text in several languages as its text. */
    static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof kd.bos.orm.query.MultiBaseDataFilterValue) {
            return plain(((kd.bos.orm.query.MultiBaseDataFilterValue) v).getValue());
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    private static String text(Object v) {
        Object p = plain(v);
        return p == null ? "" : p.toString();
    }

    /**
     * Compares like the database does with stored defaults: an empty reference or number is 0, an empty
     * text is "" (blank texts are equal to it); numbers by value, dates by time, flags as 1/0.
     */
    static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null && b == null) {
            return 0;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = date(a);
            Date db = date(b);
            if (da == null || db == null) {
                return da == null ? (db == null ? 0 : -1) : 1;
            }
            return da.compareTo(db);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        String sa = a == null ? "" : a.toString().trim();
        String sb = b == null ? "" : b.toString().trim();
        return sa.compareTo(sb);
    }

    private static BigDecimal number(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        if (s.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(s);
        }
        if ("true".equalsIgnoreCase(s)) {
            return BigDecimal.ONE;
        }
        if ("false".equalsIgnoreCase(s)) {
            return BigDecimal.ZERO;
        }
        return null;
    }

    private static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
                try {
                    return new SimpleDateFormat(pattern).parse(s);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        return null;
    }

    /** The first-column values of a SQL sub-query text such as "(select fid from t where ...)". */
    private static List<Object> subQuery(String sql) {
        String s = sql.trim();
        while (s.startsWith("(") && s.endsWith(")")) {
            s = s.substring(1, s.length() - 1).trim();
        }
        List<Object> values = new ArrayList<>();
        try (Connection c = Db.connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(s)) {
            while (rs.next()) {
                values.add(rs.getObject(1));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("The sub-query of a filter failed: " + s + ": " + e.getMessage(), e);
        }
        return values;
    }

    /** Sorts by an order text ("billno desc, id"), using the key function for each named field. */
    static <T> void sort(List<T> list, String orderBy, java.util.function.BiFunction<T, String, Object> key) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        List<String[]> order = new ArrayList<>();
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                order.add(new String[] {parts[0], parts.length > 1 ? parts[1].toLowerCase() : "asc"});
            }
        }
        Collections.sort(list, (x, y) -> {
            for (String[] o : order) {
                Object kx = plain(key.apply(x, o[0]));
                Object ky = plain(key.apply(y, o[0]));
                int c = kx == null || ky == null ? (kx == null ? (ky == null ? 0 : -1) : 1) : compare(kx, ky);
                if (c != 0) {
                    return "desc".equals(o[1]) ? -c : c;
                }
            }
            return 0;
        });
    }
}
