/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;

/**
 * Turns a filter condition (the rows of a filter grid) into a QFilter on the entity and into a formula
 * script with its description. Rows join the row before by their logic ("0" and, "1" or; and binds tighter)
 * and group by their brackets. Compare type codes, as the sources name them: 105 equals (several values: in),
 * 67 equals, 83 not equals, 21 greater than, 36 less than, 17 in, 60 starts with, 10 this week, 63 this
 * month, 66 this year. A row without values (other than the date ranges) sets no condition. Values are
 * typed by the field (numbers, flags "1"/"0", dates); a base data field compares its id.
 */
public class FilterBuilder {

    private final EntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;
    private ITimeService timeService;
    private IUserService userService;

    public FilterBuilder(EntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition == null ? new FilterCondition() : condition;
    }

    /** The flag is kept for the callers; the stand-in builds the same filter with or without it. */
    public FilterBuilder(EntityType entityType, FilterCondition condition, boolean flag) {
        this(entityType, condition);
    }

    public void setTimeService(ITimeService timeService) {
        this.timeService = timeService;
    }

    public void setUserService(IUserService userService) {
        this.userService = userService;
    }

    public void buildFilter() {
        qFilter = build(false).filter;
    }

    /** The flag is kept for the callers; the stand-in builds the same filter with or without it. */
    public void buildFilter(boolean flag) {
        buildFilter();
    }

    /** The filter built (null when the condition sets none). */
    public QFilter getQFilter() {
        return qFilter;
    }

    /** The condition as a formula (script, evaluable by the formula engine) and as a description. */
    public String[] buildFilterScript() {
        Part p = build(true);
        return new String[] {p.script == null ? "" : p.script, p.desc == null ? "" : p.desc};
    }

    // ------------------------------------------------------------------------------------ parsing

    /** A built piece: filter (null = no condition), script and description. */
    private static final class Part {
        QFilter filter;
        String script;
        String desc;
        boolean any;

        static Part any() {
            Part p = new Part();
            p.any = true;
            return p;
        }
    }

    private List<Object> tokens;
    private int pos;

    private Part build(boolean withText) {
        tokens = new ArrayList<>();
        List<SimpleFilterRow> rows = condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            if (i > 0) {
                tokens.add("1".equals(row.getLogic()) ? "OR" : "AND");
            }
            for (char c : nz(row.getLeftBracket()).toCharArray()) {
                if (c == '(') {
                    tokens.add("(");
                }
            }
            tokens.add(row);
            for (char c : nz(row.getRightBracket()).toCharArray()) {
                if (c == ')') {
                    tokens.add(")");
                }
            }
        }
        pos = 0;
        if (tokens.isEmpty()) {
            return Part.any();
        }
        Part p = parseOr(withText);
        if (pos < tokens.size()) {
            throw new KDBizException("Unbalanced brackets in the filter condition " + condition);
        }
        return p;
    }

    private Part parseOr(boolean withText) {
        Part left = parseAnd(withText);
        while (pos < tokens.size() && "OR".equals(tokens.get(pos))) {
            pos++;
            Part right = parseAnd(withText);
            left = join(left, right, "or");
        }
        return left;
    }

    private Part parseAnd(boolean withText) {
        Part left = parseFactor(withText);
        while (pos < tokens.size() && "AND".equals(tokens.get(pos))) {
            pos++;
            Part right = parseFactor(withText);
            left = join(left, right, "and");
        }
        return left;
    }

    private Part parseFactor(boolean withText) {
        Object t = pos < tokens.size() ? tokens.get(pos) : null;
        if ("(".equals(t)) {
            pos++;
            Part inner = parseOr(withText);
            if (pos >= tokens.size() || !")".equals(tokens.get(pos))) {
                throw new KDBizException("Unbalanced brackets in the filter condition " + condition);
            }
            pos++;
            if (!inner.any) {
                inner.script = "(" + inner.script + ")";
                inner.desc = "(" + inner.desc + ")";
            }
            return inner;
        }
        if (t instanceof SimpleFilterRow) {
            pos++;
            return row((SimpleFilterRow) t, withText);
        }
        throw new KDBizException("Unexpected " + t + " in the filter condition " + condition);
    }

    private static Part join(Part a, Part b, String op) {
        if ("and".equals(op)) {
            if (a.any) {
                return b;
            }
            if (b.any) {
                return a;
            }
        } else if (a.any || b.any) {
            return Part.any();
        }
        Part p = new Part();
        p.filter = a.filter.copy();
        if ("and".equals(op)) {
            p.filter.and(b.filter.copy());
        } else {
            p.filter.or(b.filter.copy());
        }
        p.script = a.script + " " + op.toUpperCase() + " " + b.script;
        p.desc = a.desc + " " + op + " " + b.desc;
        return p;
    }

    // ---------------------------------------------------------------------------------------- rows

    private Part row(SimpleFilterRow row, boolean withText) {
        String field = row.getFieldName();
        String code = nz(row.getCompareType());
        IDataEntityProperty prop = property(field);
        String caption = prop == null ? field : prop.getDisplayName().getLocaleValue();
        List<Object> values = new ArrayList<>();
        for (FilterValue v : row.getValue()) {
            if (v != null && v.getValue() != null && !v.getValue().toString().trim().isEmpty()) {
                values.add(v.getValue());
            }
        }
        Part p = new Part();
        if ("10".equals(code) || "63".equals(code) || "66".equals(code)) {
            Date[] range = range(code);
            p.filter = new QFilter(field, ">=", range[0]);
            p.filter.and(new QFilter(field, "<", range[1]));
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            p.script = field + " >= '" + f.format(range[0]) + "' AND " + field + " < '" + f.format(range[1]) + "'";
            p.desc = caption + " " + ("10".equals(code) ? "本周" : "63".equals(code) ? "本月" : "本年");
            return p;
        }
        if (values.isEmpty()) {
            return Part.any();
        }
        String target = field;
        if (prop instanceof BasedataProp && !field.contains(".")) {
            target = field + ".id";
        }
        List<Object> typed = new ArrayList<>();
        for (Object v : values) {
            typed.add(typed(prop, v));
        }
        String cp;
        Object value;
        String word;
        switch (code) {
            case "105":
            case "67":
                cp = typed.size() == 1 ? "=" : "in";
                word = "等于";
                break;
            case "83":
                cp = typed.size() == 1 ? "!=" : "not in";
                word = "不等于";
                break;
            case "21":
                cp = ">";
                word = "大于";
                break;
            case "36":
                cp = "<";
                word = "小于";
                break;
            case "17":
                cp = "in";
                word = "包含";
                break;
            case "60":
                cp = "like";
                word = "以……开始";
                break;
            default:
                throw new KDBizException("The compare type " + code + " of the filter row on " + field
                        + " is not known to the stand-in (see FilterBuilder)");
        }
        if ("like".equals(cp)) {
            value = typed.get(0) + "%";
        } else if (cp.endsWith("in")) {
            value = typed.toArray();
        } else {
            value = typed.get(0);
        }
        p.filter = new QFilter(target, cp, value);
        StringBuilder s = new StringBuilder(target);
        switch (cp) {
            case "like":
                s.append(" LIKE ").append(literal(value));
                break;
            case "in":
            case "not in":
                s.append("not in".equals(cp) ? " NOT IN (" : " IN (");
                for (int i = 0; i < typed.size(); i++) {
                    s.append(i == 0 ? "" : ", ").append(literal(typed.get(i)));
                }
                s.append(')');
                break;
            case "!=":
                s.append(" <> ").append(literal(value));
                break;
            default:
                s.append(' ').append(cp).append(' ').append(literal(value));
        }
        p.script = s.toString();
        StringBuilder d = new StringBuilder();
        for (Object v : values) {
            d.append(d.length() == 0 ? "" : ",").append(v);
        }
        p.desc = caption + " " + word + " " + d;
        return p;
    }

    /** The property of a field path ("org.number", "entry.amount"), or null when it is unknown. */
    private IDataEntityProperty property(String path) {
        if (path == null || entityType == null) {
            return null;
        }
        EntityType t = entityType;
        String[] parts = path.split("\\.");
        IDataEntityProperty p = null;
        for (int i = 0; i < parts.length; i++) {
            if (t == null) {
                return null;
            }
            p = t.findProperty(parts[i]);
            if (p == null) {
                return null;
            }
            if (i == parts.length - 1) {
                break;
            }
            if (p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null) {
                t = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
            } else if (p instanceof MulBasedataProp) {
                t = EntityMetadataCache.getDataEntityType(((MulBasedataProp) p).getBaseEntityId());
            } else if (p instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) p).getItemType() instanceof EntityType) {
                t = (EntityType) ((DynamicCollectionProperty) p).getItemType();
            } else {
                t = null;
            }
        }
        return p;
    }

    private static Object typed(IDataEntityProperty p, Object v) {
        if (p instanceof BasedataProp) {
            String s = v.toString().trim();
            return s.matches("-?\\d+") ? Long.valueOf(s) : s;
        }
        Class<?> t = p == null ? null : p.getPropertyType();
        String s = v.toString().trim();
        if (t == BigDecimal.class) {
            return v instanceof BigDecimal ? v : new BigDecimal(s);
        }
        if (t == Long.class || t == long.class || t == Integer.class || t == int.class) {
            return v instanceof Number ? v : Long.valueOf(s);
        }
        if (t == Boolean.class || t == boolean.class) {
            return v instanceof Boolean ? v : "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (t != null && Date.class.isAssignableFrom(t) && !(v instanceof Date)) {
            try {
                return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            } catch (java.text.ParseException e) {
                throw new KDBizException("Not a date: " + s);
            }
        }
        return v;
    }

    private static String literal(Object v) {
        if (v instanceof Number) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "TRUE" : "FALSE";
        }
        if (v instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        return "'" + String.valueOf(v).replace("'", "''") + "'";
    }

    /** This week (from Monday), month or year, as [start, next start). */
    private Date[] range(String code) {
        Calendar c = Calendar.getInstance();
        c.setTime(timeService == null ? new Date() : timeService.getCurrentSystemTime());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        int field;
        if ("10".equals(code)) {
            int back = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            c.add(Calendar.DAY_OF_MONTH, -back);
            field = Calendar.WEEK_OF_YEAR;
        } else if ("63".equals(code)) {
            c.set(Calendar.DAY_OF_MONTH, 1);
            field = Calendar.MONTH;
        } else {
            c.set(Calendar.DAY_OF_YEAR, 1);
            field = Calendar.YEAR;
        }
        Date start = c.getTime();
        c.add(field, 1);
        return new Date[] {start, c.getTime()};
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
