/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A condition on the properties of an entity: property, comparison (QCP: =, !=, <>, >, >=, <, <=, in, not in,
 * like, not like, ftlike, is null, is not null) and value, with nested conditions joined by and / or. The
 * nests are applied from left to right: {@code a.and(b).or(c)} is {@code (a and b) or c}. and and or change
 * this filter and return it. A property is a path ("org.id", "entry.amount"). The stand-in's store evaluates
 * filters on the objects (see kd.bos.standin.Store).
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    /** Whether the value is SQL text (a sub-query) rather than a value. */
    private boolean sqlValue;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim();
        this.value = value;
    }

    /** A nested condition and how it joins the conditions before it ("and" or "or"). */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    /** A condition whose value is SQL text, such as "in" with a sub-query "(select fid from ...)". */
    public static QFilter sqlExpress(String property, String cp, String sql) {
        QFilter f = new QFilter(property, cp, sql);
        f.sqlValue = true;
        return f;
    }

    /**
     * A filter from a condition text such as {@code "billstatus = 'C' and (amount > ? or org.id in (1, 2))"};
     * each ? takes the next parameter.
     */
    public static QFilter of(String expression, Object... params) {
        return new QFilterParser(expression, params).parse();
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Whether the value is SQL text (see sqlExpress). */
    public boolean isSqlValue() {
        return sqlValue;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** The nested conditions; with includeChildren also those nested in them, depth first. */
    public List<QFilterNest> getNests(boolean includeChildren) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest nest : nests) {
            list.add(nest);
            if (includeChildren) {
                list.addAll(nest.getFilter().getNests(true));
            }
        }
        return list;
    }

    /** A deep copy. */
    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        c.sqlValue = sqlValue;
        for (QFilterNest nest : nests) {
            c.nests.add(new QFilterNest(nest.getOp(), nest.getFilter().copy()));
        }
        return c;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The filter as JSON text (values keep their types), for fromSerializedString. */
    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private JSONObject toJson() {
        JSONObject j = new JSONObject();
        j.put("p", property);
        j.put("cp", cp);
        j.put("v", encode(value));
        if (sqlValue) {
            j.put("sql", true);
        }
        if (!nests.isEmpty()) {
            JSONArray a = new JSONArray();
            for (QFilterNest nest : nests) {
                JSONObject n = new JSONObject();
                n.put("op", nest.getOp());
                n.put("f", nest.getFilter().toJson());
                a.add(n);
            }
            j.put("n", a);
        }
        return j;
    }

    private static QFilter fromJson(JSONObject j) {
        QFilter f = new QFilter(j.getString("p"), j.getString("cp"), decode(j.get("v")));
        f.sqlValue = j.getBooleanValue("sql");
        JSONArray a = j.getJSONArray("n");
        if (a != null) {
            for (int i = 0; i < a.size(); i++) {
                JSONObject n = a.getJSONObject(i);
                f.nests.add(new QFilterNest(n.getString("op"), fromJson(n.getJSONObject("f"))));
            }
        }
        return f;
    }

    private static Object encode(Object v) {
        if (v == null) {
            return null;
        }
        JSONObject t = new JSONObject();
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Collection || v.getClass().isArray()) {
            JSONArray a = new JSONArray();
            for (Object item : items(v)) {
                a.add(encode(item));
            }
            t.put("t", "list");
            t.put("v", a);
        } else if (v instanceof Date) {
            t.put("t", "date");
            t.put("v", ((Date) v).getTime());
        } else if (v instanceof BigDecimal) {
            t.put("t", "decimal");
            t.put("v", v.toString());
        } else if (v instanceof Long || v instanceof Integer || v instanceof Boolean || v instanceof String) {
            t.put("t", v.getClass().getSimpleName());
            t.put("v", v);
        } else {
            t.put("t", "String");
            t.put("v", v.toString());
        }
        return t;
    }

    private static Object decode(Object o) {
        if (!(o instanceof JSONObject)) {
            return o;
        }
        JSONObject t = (JSONObject) o;
        switch (t.getString("t")) {
            case "list":
                List<Object> list = new ArrayList<>();
                for (Object item : t.getJSONArray("v")) {
                    list.add(decode(item));
                }
                return list;
            case "date":
                return new Date(t.getLongValue("v"));
            case "decimal":
                return new BigDecimal(t.getString("v"));
            case "Long":
                return t.getLong("v");
            case "Integer":
                return t.getInteger("v");
            case "Boolean":
                return t.getBoolean("v");
            default:
                return t.getString("v");
        }
    }

    /** The items of an "in" value: a collection, an array or a single value. */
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

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (value != null || !(QCP.is_null.equalsIgnoreCase(cp) || QCP.is_notnull.equalsIgnoreCase(cp))) {
            Object v = value instanceof Collection || (value != null && value.getClass().isArray()) ? items(value) : value;
            sb.append(' ').append(v instanceof String && !sqlValue ? "'" + v + "'" : v);
        }
        if (nests.isEmpty()) {
            return sb.toString();
        }
        for (QFilterNest nest : nests) {
            sb.insert(0, '(').append(' ').append(nest.getOp()).append(' ').append(nest.getFilter()).append(')');
        }
        return sb.toString();
    }
}
