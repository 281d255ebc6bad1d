/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

/**
 * Evaluates the SQL-like expressions of data sets (filter, select "a as b", addField, group by,
 * order by "x desc", join on) with H2: the rows go into a scratch table of a private in-memory
 * database, whose field names in the expression become quoted column names, and H2 runs the
 * SELECT. Columns that an expression only names are copied from the original rows (values keep
 * their Java objects); computed columns take H2's values. "x = null" means "x is null", as in the
 * host's expressions.
 */
public final class AlgoSql {

    private static final String URL = "jdbc:h2:mem:standin_algo;DB_CLOSE_DELAY=-1";
    private static final Set<String> KEYWORDS = Set.of("case", "when", "then", "else", "end", "and", "or", "not",
            "is", "in", "like", "between", "null", "true", "false", "as", "asc", "desc", "distinct", "exists");
    private static final Pattern AS_ALIAS = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+\"?([\\w.]+)\"?\\s*$");
    private static final Pattern BARE_ALIAS = Pattern.compile("(?s)^(.*[\\w)'\"])\\s+([A-Za-z_]\\w*)\\s*$");
    private static final Pattern ORDER = Pattern.compile("(?is)^(.*\\S)\\s+(asc|desc)\\s*$");

    private static Connection connection;
    private static long tableSeq;

    private AlgoSql() {
    }

    /** Rows with their fields: the content of a data set. */
    public static final class Table {
        public final RowMeta meta;
        public final List<Object[]> rows;

        public Table(RowMeta meta, List<Object[]> rows) {
            this.meta = meta;
            this.rows = rows;
        }
    }

    /** One aggregate of a group by: sum, count, max, min or avg of an expression. */
    public static final class Agg {
        final String func;
        final String expr;
        final String alias;

        public Agg(String func, String expr, String alias) {
            this.func = func;
            this.expr = expr;
            this.alias = alias;
        }
    }

    /** Turns a field name into the SQL column that holds it, or null for an unknown name. */
    private interface Resolver {
        String resolve(String name);
    }

    /** Where an output column comes from: a source column (side, index) or an H2 result column. */
    private static final class Out {
        final String name;
        final int side;
        final int index;
        final String sql;
        DataType type;

        Out(String name, int side, int index, String sql, DataType type) {
            this.name = name;
            this.side = side;
            this.index = index;
            this.sql = sql;
            this.type = type;
        }

        boolean computed() {
            return sql != null;
        }
    }

    // ---------------------------------------------------------------- operations

    /**
     * The rows for which the condition holds.
     */
    public static Table filter(Table t, String condition) {
        if (t.rows.isEmpty()) {
            return new Table(t.meta, new ArrayList<>());
        }
        String where = translate(condition, resolver(t.meta, ""));
        List<Object[]> picked = new ArrayList<>();
        synchronized (AlgoSql.class) {
            String name = load(t);
            try {
                for (Object[] r : query("SELECT \"RN\" FROM \"" + name + "\" WHERE " + where + " ORDER BY \"RN\"")) {
                    picked.add(t.rows.get(((Number) r[0]).intValue()));
                }
            } finally {
                drop(name);
            }
        }
        return new Table(t.meta, picked);
    }

    /**
     * The given select items ("a", "a as b", "a b", any expression with an alias), each item may
     * hold several, comma-separated.
     */
    public static Table select(Table t, String[] items) {
        List<Out> outs = new ArrayList<>();
        Resolver r = resolver(t.meta, "");
        for (String item : splitAll(items)) {
            if ("*".equals(item.trim())) {
                for (int i = 0; i < t.meta.getFieldCount(); i++) {
                    outs.add(new Out(t.meta.getFieldName(i), 0, i, null, t.meta.getDataType(i)));
                }
                continue;
            }
            outs.add(out(item, t.meta, 0, r));
        }
        return project(t, outs);
    }

    /**
     * All fields and the given computed fields.
     */
    public static Table addFields(Table t, String[] exprs, String[] names) {
        List<Out> outs = new ArrayList<>();
        for (int i = 0; i < t.meta.getFieldCount(); i++) {
            outs.add(new Out(t.meta.getFieldName(i), 0, i, null, t.meta.getDataType(i)));
        }
        Resolver r = resolver(t.meta, "");
        for (int i = 0; i < exprs.length; i++) {
            Out o = out(exprs[i], t.meta, 0, r);
            outs.add(new Out(names[i], o.side, o.index, o.sql, o.type));
        }
        return project(t, outs);
    }

    /**
     * The rows sorted by the items ("x", "x desc", "x asc"); equal rows keep their order.
     */
    public static Table orderBy(Table t, String[] items) {
        if (t.rows.size() < 2) {
            return new Table(t.meta, new ArrayList<>(t.rows));
        }
        Resolver r = resolver(t.meta, "");
        StringBuilder order = new StringBuilder();
        for (String item : splitAll(items)) {
            String dir = "ASC";
            Matcher m = ORDER.matcher(item.trim());
            String expr = item.trim();
            if (m.matches()) {
                expr = m.group(1);
                dir = m.group(2).toUpperCase(Locale.ROOT);
            }
            order.append(translate(expr, r)).append(' ').append(dir)
                    .append("ASC".equals(dir) ? " NULLS FIRST" : " NULLS LAST").append(", ");
        }
        order.append("\"RN\"");
        List<Object[]> sorted = new ArrayList<>();
        synchronized (AlgoSql.class) {
            String name = load(t);
            try {
                for (Object[] row : query("SELECT \"RN\" FROM \"" + name + "\" ORDER BY " + order)) {
                    sorted.add(t.rows.get(((Number) row[0]).intValue()));
                }
            } finally {
                drop(name);
            }
        }
        return new Table(t.meta, sorted);
    }

    /**
     * The first row of each set of equal rows.
     */
    public static Table distinct(Table t) {
        if (t.rows.size() < 2 || t.meta.getFieldCount() == 0) {
            return new Table(t.meta, new ArrayList<>(t.rows.isEmpty() ? t.rows : t.rows.subList(0, 1)));
        }
        StringBuilder cols = new StringBuilder();
        for (int i = 0; i < t.meta.getFieldCount(); i++) {
            cols.append(i == 0 ? "" : ", ").append("\"C").append(i).append('"');
        }
        List<Object[]> kept = new ArrayList<>();
        synchronized (AlgoSql.class) {
            String name = load(t);
            try {
                for (Object[] r : query("SELECT MIN(\"RN\") FROM \"" + name + "\" GROUP BY " + cols + " ORDER BY 1")) {
                    kept.add(t.rows.get(((Number) r[0]).intValue()));
                }
            } finally {
                drop(name);
            }
        }
        return new Table(t.meta, kept);
    }

    /**
     * Groups the rows by the key fields (in the order of their first row) and computes the
     * aggregates; the result holds the keys, then the aggregates. With no keys all rows form one
     * group, and no rows give no group.
     */
    public static Table groupBy(Table t, String[] keys, List<Agg> aggs) {
        Resolver r = resolver(t.meta, "");
        List<Out> outs = new ArrayList<>();
        List<String> groupSql = new ArrayList<>();
        List<String> selectSql = new ArrayList<>();
        selectSql.add("MIN(\"RN\")");
        for (String key : splitAll(keys)) {
            Out o = out(key, t.meta, 0, r);
            if (o.computed()) {
                groupSql.add(o.sql);
                selectSql.add(o.sql);
                outs.add(new Out(o.name, 0, -1, "#" + (selectSql.size() - 1), o.type));
            } else {
                groupSql.add("\"C" + o.index + '"');
                outs.add(o);
            }
        }
        for (Agg a : aggs) {
            String func = a.func.toUpperCase(Locale.ROOT);
            String arg = a.expr == null ? "*" : translate(a.expr, r);
            selectSql.add(func + "(" + arg + ")");
            DataType type = null;
            int src = a.expr == null ? -1 : t.meta.getFieldIndex(a.expr, false);
            if ("COUNT".equals(func)) {
                type = DataType.LongType;
            } else if (src >= 0 && !"AVG".equals(func)) {
                DataType st = t.meta.getDataType(src);
                type = ("SUM".equals(func) && st == DataType.IntegerType) ? DataType.LongType : st;
            }
            String alias = a.alias != null ? a.alias : ("COUNT".equals(func) ? "count" : a.expr);
            outs.add(new Out(alias, 0, -1, "#" + (selectSql.size() - 1), type));
        }
        List<Object[]> rows = new ArrayList<>();
        if (t.rows.isEmpty()) {
            return new Table(meta(outs, rows), rows);
        }
        List<Object[]> result;
        synchronized (AlgoSql.class) {
            String name = load(t);
            try {
                String sql = "SELECT " + String.join(", ", selectSql) + " FROM \"" + name + "\""
                        + (groupSql.isEmpty() ? "" : " GROUP BY " + String.join(", ", groupSql)) + " ORDER BY 1";
                result = query(sql);
            } finally {
                drop(name);
            }
        }
        for (Object[] res : result) {
            Object[] src = t.rows.get(((Number) res[0]).intValue());
            Object[] row = new Object[outs.size()];
            for (int i = 0; i < outs.size(); i++) {
                Out o = outs.get(i);
                row[i] = o.computed() ? convert(res[Integer.parseInt(o.sql.substring(1))], o.type) : src[o.index];
            }
            rows.add(row);
        }
        return new Table(meta(outs, rows), rows);
    }

    /**
     * Joins two row sets on equal fields. The select items of each side are read against that
     * side, then the other ({@code rightItems} may be null); with no items at all the result holds
     * all fields of both sides.
     */
    public static Table join(Table left, Table right, JoinType type, List<String[]> on, String[] leftItems,
            String[] rightItems) {
        Resolver lr = resolver(left.meta, "L.");
        Resolver rr = resolver(right.meta, "R.");
        List<Out> outs = new ArrayList<>();
        if (leftItems == null && rightItems == null) {
            for (int i = 0; i < left.meta.getFieldCount(); i++) {
                outs.add(new Out(left.meta.getFieldName(i), 0, i, null, left.meta.getDataType(i)));
            }
            for (int i = 0; i < right.meta.getFieldCount(); i++) {
                outs.add(new Out(right.meta.getFieldName(i), 1, i, null, right.meta.getDataType(i)));
            }
        } else {
            // an item may name or use fields of either side: its own side first, then the other
            Resolver leftFirst = n -> {
                String s = lr.resolve(n);
                return s != null ? s : rr.resolve(n);
            };
            Resolver rightFirst = n -> {
                String s = rr.resolve(n);
                return s != null ? s : lr.resolve(n);
            };
            for (String item : splitAll(leftItems)) {
                outs.add(joinOut(item, left.meta, 0, right.meta, 1, leftFirst));
            }
            for (String item : splitAll(rightItems)) {
                outs.add(joinOut(item, right.meta, 1, left.meta, 0, rightFirst));
            }
        }
        StringBuilder cond = new StringBuilder();
        for (String[] pair : on) {
            cond.append(cond.length() == 0 ? "" : " AND ").append(translate(pair[0], lr)).append(" = ")
                    .append(translate(pair[1], rr));
        }
        if (cond.length() == 0) {
            cond.append("1 = 1");
        }
        List<String> computed = new ArrayList<>();
        for (int i = 0; i < outs.size(); i++) {
            Out o = outs.get(i);
            if (o.computed()) {
                computed.add(o.sql);
                outs.set(i, new Out(o.name, o.side, -1, "#" + (computed.size() + 1), o.type));
            }
        }
        StringBuilder select = new StringBuilder("SELECT L.\"RN\", R.\"RN\"");
        for (String c : computed) {
            select.append(", ").append(c);
        }
        List<Object[]> result;
        synchronized (AlgoSql.class) {
            String ln = load(left);
            String rn = load(right);
            try {
                String sql;
                String l = "\"" + ln + "\" L";
                String r = "\"" + rn + "\" R";
                if (type == JoinType.FULL) {
                    sql = select + " FROM " + l + " LEFT JOIN " + r + " ON " + cond + " UNION ALL " + select + " FROM "
                            + r + " LEFT JOIN " + l + " ON " + cond + " WHERE L.\"RN\" IS NULL";
                } else {
                    String kind = type == JoinType.LEFT ? "LEFT JOIN" : type == JoinType.RIGHT ? "RIGHT JOIN" : "INNER JOIN";
                    sql = select + " FROM " + l + " " + kind + " " + r + " ON " + cond;
                }
                result = query(sql + " ORDER BY 1 NULLS LAST, 2 NULLS LAST");
            } finally {
                drop(ln);
                drop(rn);
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] res : result) {
            Object[] lrow = res[0] == null ? null : left.rows.get(((Number) res[0]).intValue());
            Object[] rrow = res[1] == null ? null : right.rows.get(((Number) res[1]).intValue());
            Object[] row = new Object[outs.size()];
            for (int i = 0; i < outs.size(); i++) {
                Out o = outs.get(i);
                if (o.computed()) {
                    row[i] = convert(res[Integer.parseInt(o.sql.substring(1))], o.type);
                } else {
                    Object[] src = o.side == 0 ? lrow : rrow;
                    row[i] = src == null ? null : src[o.index];
                }
            }
            rows.add(row);
        }
        return new Table(meta(outs, rows), rows);
    }

    // ---------------------------------------------------------------- projection

    private static Out joinOut(String item, RowMeta meta, int side, RowMeta otherMeta, int otherSide, Resolver r) {
        Out o = out(item, meta, side, r);
        if (!o.computed() && o.index < 0) {
            o = out(item, otherMeta, otherSide, r);
        }
        return o;
    }

    private static Out out(String item, RowMeta meta, int side, Resolver r) {
        String expr = item.trim();
        String alias = null;
        Matcher m = AS_ALIAS.matcher(expr);
        if (m.matches()) {
            expr = m.group(1).trim();
            alias = m.group(2);
        } else {
            m = BARE_ALIAS.matcher(expr);
            if (m.matches() && !KEYWORDS.contains(m.group(2).toLowerCase(Locale.ROOT))
                    && !endsWithKeyword(m.group(1))) {
                expr = m.group(1).trim();
                alias = m.group(2);
            }
        }
        String bare = unwrap(expr);
        int idx = meta.getFieldIndex(bare, false);
        if (idx >= 0) {
            return new Out(alias != null ? alias : meta.getFieldName(idx), side, idx, null, meta.getDataType(idx));
        }
        if (r.resolve(bare) != null) {
            // a field of the other side of a join
            return new Out(alias != null ? alias : bare, side, -1, null, null);
        }
        return new Out(alias != null ? alias : expr, side, -1, translate(expr, r), null);
    }

    private static String unwrap(String expr) {
        String e = expr.trim();
        while (e.startsWith("(") && e.endsWith(")") && balanced(e.substring(1, e.length() - 1))) {
            e = e.substring(1, e.length() - 1).trim();
        }
        return e;
    }

    private static boolean balanced(String s) {
        int depth = 0;
        for (char c : s.toCharArray()) {
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth < 0) {
                return false;
            }
        }
        return depth == 0;
    }

    private static boolean endsWithKeyword(String s) {
        Matcher m = Pattern.compile("(\\w+)\\s*$").matcher(s);
        return m.find() && KEYWORDS.contains(m.group(1).toLowerCase(Locale.ROOT))
                && !"end".equalsIgnoreCase(m.group(1)) && !"null".equalsIgnoreCase(m.group(1));
    }

    private static Table project(Table t, List<Out> outs) {
        List<String> computed = new ArrayList<>();
        for (int i = 0; i < outs.size(); i++) {
            Out o = outs.get(i);
            if (o.computed()) {
                computed.add(o.sql);
                outs.set(i, new Out(o.name, 0, -1, "#" + computed.size(), o.type));
            } else if (o.index < 0) {
                throw new IllegalArgumentException("Field not found: " + o.name);
            }
        }
        List<Object[]> result = null;
        if (!computed.isEmpty() && !t.rows.isEmpty()) {
            synchronized (AlgoSql.class) {
                String name = load(t);
                try {
                    result = query("SELECT \"RN\", " + String.join(", ", computed) + " FROM \"" + name + "\" ORDER BY \"RN\"");
                } finally {
                    drop(name);
                }
            }
        }
        List<Object[]> rows = new ArrayList<>(t.rows.size());
        for (int n = 0; n < t.rows.size(); n++) {
            Object[] src = t.rows.get(n);
            Object[] row = new Object[outs.size()];
            for (int i = 0; i < outs.size(); i++) {
                Out o = outs.get(i);
                row[i] = o.computed() ? convert(result.get(n)[Integer.parseInt(o.sql.substring(1))], o.type) : src[o.index];
            }
            rows.add(row);
        }
        return new Table(meta(outs, rows), rows);
    }

    private static RowMeta meta(List<Out> outs, List<Object[]> rows) {
        Field[] fields = new Field[outs.size()];
        for (int i = 0; i < outs.size(); i++) {
            DataType type = outs.get(i).type;
            if (type == null || type == DataType.AnyType) {
                type = DataType.AnyType;
                for (Object[] r : rows) {
                    if (r[i] != null) {
                        type = DataType.of(r[i]);
                        break;
                    }
                }
            }
            fields[i] = new Field(outs.get(i).name, type);
        }
        return new RowMeta(fields);
    }

    private static Object convert(Object v, DataType type) {
        if (v == null || type == null) {
            return v;
        }
        if (type == DataType.LongType) {
            return RowUtil.toLong(v);
        }
        if (type == DataType.IntegerType && !(v instanceof Integer)) {
            return RowUtil.toInteger(v);
        }
        return v;
    }

    // ---------------------------------------------------------------- expressions

    private static Resolver resolver(RowMeta meta, String prefix) {
        return name -> {
            int i = meta.getFieldIndex(name, false);
            return i < 0 ? null : prefix + "\"C" + i + '"';
        };
    }

    /**
     * Rewrites an expression: field names become columns, "= null" becomes "is null", "&lt;&gt; null"
     * and "!= null" become "is not null", "==" becomes "=".
     */
    private static String translate(String expr, Resolver r) {
        StringBuilder out = new StringBuilder();
        int n = expr.length();
        int i = 0;
        while (i < n) {
            char c = expr.charAt(i);
            if (c == '\'') {
                int j = i + 1;
                while (j < n) {
                    if (expr.charAt(j) == '\'') {
                        if (j + 1 < n && expr.charAt(j + 1) == '\'') {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                out.append(expr, i, Math.min(j + 1, n));
                i = j + 1;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '_'
                        || (expr.charAt(j) == '.' && j + 1 < n && (Character.isLetter(expr.charAt(j + 1)) || expr.charAt(j + 1) == '_')))) {
                    j++;
                }
                String word = expr.substring(i, j);
                int k = j;
                while (k < n && Character.isWhitespace(expr.charAt(k))) {
                    k++;
                }
                boolean call = k < n && expr.charAt(k) == '(';
                String ref = call ? null : r.resolve(word);
                out.append(ref != null ? ref : word);
                i = j;
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '.')) {
                    j++;
                }
                out.append(expr, i, j);
                i = j;
            } else if (c == '=' || ((c == '!' || c == '<') && i + 1 < n && expr.charAt(i + 1) == (c == '<' ? '>' : '='))) {
                boolean not = c != '=';
                int j = i + 1;
                if (not || (j < n && expr.charAt(j) == '=')) {
                    j++;
                }
                int k = j;
                while (k < n && Character.isWhitespace(expr.charAt(k))) {
                    k++;
                }
                if (k + 4 <= n && expr.substring(k, k + 4).equalsIgnoreCase("null")
                        && (k + 4 == n || !(Character.isLetterOrDigit(expr.charAt(k + 4)) || expr.charAt(k + 4) == '_'))) {
                    out.append(not ? " IS NOT NULL" : " IS NULL");
                    i = k + 4;
                } else {
                    out.append(not ? "<>" : "=");
                    i = j;
                }
            } else if (c == '"') {
                int j = expr.indexOf('"', i + 1);
                j = j < 0 ? n : j;
                String word = expr.substring(i + 1, j);
                String ref = r.resolve(word);
                out.append(ref != null ? ref : expr.substring(i, Math.min(j + 1, n)));
                i = j + 1;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /**
     * Splits each item at its top-level commas.
     */
    static List<String> splitAll(String[] items) {
        List<String> all = new ArrayList<>();
        if (items == null) {
            return all;
        }
        for (String item : items) {
            if (item == null) {
                continue;
            }
            int depth = 0;
            boolean quoted = false;
            int start = 0;
            for (int i = 0; i < item.length(); i++) {
                char c = item.charAt(i);
                if (c == '\'') {
                    quoted = !quoted;
                } else if (!quoted && c == '(') {
                    depth++;
                } else if (!quoted && c == ')') {
                    depth--;
                } else if (!quoted && depth == 0 && c == ',') {
                    addPart(all, item.substring(start, i));
                    start = i + 1;
                }
            }
            addPart(all, item.substring(start));
        }
        return all;
    }

    private static void addPart(List<String> all, String part) {
        if (!part.trim().isEmpty()) {
            all.add(part.trim());
        }
    }

    // ---------------------------------------------------------------- scratch tables

    private static Connection conn() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection(URL, "sa", "");
        }
        return connection;
    }

    /**
     * Creates a scratch table holding the rows: column "RN" is the row number, "C0".. the fields.
     */
    private static String load(Table t) {
        String name = "T" + (++tableSeq);
        int n = t.meta.getFieldCount();
        String[] sqlTypes = new String[n];
        StringBuilder ddl = new StringBuilder("CREATE TABLE \"" + name + "\" (\"RN\" INT");
        StringBuilder ins = new StringBuilder("INSERT INTO \"" + name + "\" VALUES (?");
        for (int i = 0; i < n; i++) {
            sqlTypes[i] = sqlType(t.meta.getDataType(i), t.rows, i);
            ddl.append(", \"C").append(i).append("\" ").append(sqlTypes[i]);
            ins.append(", ?");
        }
        ddl.append(')');
        ins.append(')');
        try {
            Connection c = conn();
            try (Statement s = c.createStatement()) {
                s.execute(ddl.toString());
            }
            try (PreparedStatement ps = c.prepareStatement(ins.toString())) {
                int rn = 0;
                for (Object[] row : t.rows) {
                    ps.setInt(1, rn++);
                    for (int i = 0; i < n; i++) {
                        ps.setObject(i + 2, bindValue(row[i], sqlTypes[i]));
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        } catch (SQLException e) {
            drop(name);
            throw new IllegalStateException("cannot hold the data set rows: " + e.getMessage(), e);
        }
        return name;
    }

    private static String sqlType(DataType declared, List<Object[]> rows, int col) {
        DataType type = declared;
        if (type == null || type == DataType.AnyType) {
            type = null;
            for (Object[] r : rows) {
                Object v = r[col];
                if (v == null) {
                    continue;
                }
                DataType vt = DataType.of(v);
                type = type == null ? vt : wider(type, vt);
            }
        }
        if (type == null || type == DataType.AnyType || type == DataType.StringType) {
            return "VARCHAR";
        }
        if (type == DataType.LongType) {
            return "BIGINT";
        }
        if (type == DataType.IntegerType) {
            return "INTEGER";
        }
        if (type == DataType.DoubleType) {
            return "DOUBLE PRECISION";
        }
        if (type == DataType.BooleanType) {
            return "BOOLEAN";
        }
        if (type == DataType.DateType || type == DataType.TimestampType) {
            return "TIMESTAMP";
        }
        int scale = 0;
        for (Object[] r : rows) {
            if (r[col] instanceof BigDecimal) {
                scale = Math.max(scale, ((BigDecimal) r[col]).scale());
            } else if (r[col] instanceof Double || r[col] instanceof Float) {
                scale = Math.max(scale, 10);
            }
        }
        return "NUMERIC(65, " + Math.min(scale, 30) + ")";
    }

    private static DataType wider(DataType a, DataType b) {
        if (a == b) {
            return a;
        }
        boolean an = isNumber(a);
        boolean bn = isNumber(b);
        if (an && bn) {
            if ((a == DataType.IntegerType || a == DataType.LongType) && (b == DataType.IntegerType || b == DataType.LongType)) {
                return DataType.LongType;
            }
            return DataType.BigDecimalType;
        }
        if ((a == DataType.DateType || a == DataType.TimestampType) && (b == DataType.DateType || b == DataType.TimestampType)) {
            return DataType.TimestampType;
        }
        return DataType.StringType;
    }

    private static boolean isNumber(DataType t) {
        return t == DataType.IntegerType || t == DataType.LongType || t == DataType.BigDecimalType || t == DataType.DoubleType;
    }

    private static Object bindValue(Object v, String sqlType) {
        if (v == null) {
            return null;
        }
        switch (sqlType) {
            case "VARCHAR":
                return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
            case "BIGINT":
                return RowUtil.toLong(v);
            case "INTEGER":
                return RowUtil.toInteger(v);
            case "BOOLEAN":
                return RowUtil.toBoolean(v);
            case "TIMESTAMP":
                Date d = RowUtil.toDate(v);
                return new Timestamp(d.getTime());
            default:
                return sqlType.startsWith("NUMERIC") ? RowUtil.toBigDecimal(v) : v;
        }
    }

    private static void drop(String name) {
        try (Statement s = conn().createStatement()) {
            s.execute("DROP TABLE IF EXISTS \"" + name + "\"");
        } catch (SQLException e) {
            // a scratch table that cannot be dropped only takes memory
        }
    }

    private static List<Object[]> query(String sql) {
        List<Object[]> rows = new ArrayList<>();
        try (Statement s = conn().createStatement(); ResultSet rs = s.executeQuery(sql)) {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = value(rs.getObject(i + 1), md.getColumnType(i + 1));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new IllegalArgumentException("cannot evaluate the data set expression: " + e.getMessage(), e);
        }
        return rows;
    }

    private static Object value(Object v, int sqlType) {
        if (v instanceof java.sql.Date && sqlType == Types.DATE) {
            return new Date(((java.sql.Date) v).getTime());
        }
        return v;
    }
}
