/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;
import kd.bos.standin.DataSets;
import kd.bos.standin.Db;
import kd.bos.standin.StoreTables;

/**
 * Runs SQL on the stand-in database ({@link Db}, one H2 database for every route). Parameters
 * bind by position to the "?" marks; a {@code SqlParameter} gives its value. Inside a
 * transaction scope ({@link TX}) the statements join its transaction, outside they commit at
 * once. A statement that writes a table of stored objects changes the stored objects ({@link StoreTables}).
 */
public final class DB {

    private DB() {
    }

    // ------------------------------------------------------------ queries

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    /**
     * Runs the query and hands the open result set to the handler; returns what it returns.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    /**
     * The rows of the query as a data set, fields named by the column labels (lower case unless
     * quoted).
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return run(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return DataSets.of(rs, selectItems(sql));
            }
        });
    }

    // ------------------------------------------------------------ updates

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    /**
     * Runs the statement; true when it gave a result set (a query).
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.execute();
            }
        });
    }

    /**
     * Runs the statement; the number of rows it changed.
     */
    public static int update(DBRoute route, String sql, Object[] params) {
        return run(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, null);
    }

    /**
     * Runs the statement once per parameter row; the numbers of rows changed.
     */
    public static int[] executeBatch(DBRoute route, String sql, List<?> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return new int[0];
        }
        return run(sql, c -> {
            try (PreparedStatement ps = c.prepareStatement(statement(sql))) {
                for (Object params : paramsList) {
                    bind(ps, (Object[]) params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    // ------------------------------------------------------------ ids

    /**
     * A new id from the one id sequence (the table name only labels the request).
     */
    public static long genLongId(String tableName) {
        return Db.nextId();
    }

    public static long[] genLongIds(String tableName, int count) {
        return Db.nextIds(count);
    }

    public static long genGlobalLongId() {
        return Db.nextId();
    }

    public static long[] genGlobalLongIds(int count) {
        return Db.nextIds(count);
    }

    public static String genStringId(String tableName) {
        return String.valueOf(Db.nextId());
    }

    /**
     * Sharding (XDB) is not in use: the stand-in has one database.
     */
    public static boolean isXDBEnable() {
        return false;
    }

    // ------------------------------------------------------------ internals

    /** Work on a connection. */
    private interface Work<T> {
        T run(Connection c) throws Exception;
    }

    private static <T> T run(String sql, Work<T> work) {
        try {
            Connection tx = TX.currentConnection();
            if (tx != null) {
                return mirrored(tx, sql, work);
            }
            try (Connection c = Db.connect()) {
                return mirrored(c, sql, work);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage() + "\n  SQL: " + sql, e);
        }
    }

    /** Runs the work; a statement that writes a table of stored objects changes them too (see StoreTables). */
    private static <T> T mirrored(Connection c, String sql, Work<T> work) throws Exception {
        java.util.Set<Object> before = StoreTables.before(c, sql);
        T result = work.run(c);
        StoreTables.after(c, sql, before);
        return result;
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(statement(sql));
        bind(ps, params);
        return ps;
    }

    /**
     * The statement without its closing ";" (H2 would read an empty second statement after it).
     */
    private static String statement(String sql) {
        String s = sql.trim();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        return s;
    }

    /**
     * The items of the (first) select list of the SQL, as written; null when there is none.
     */
    static List<String> selectItems(String sql) {
        String lower = sql.toLowerCase(java.util.Locale.ROOT);
        int start = lower.indexOf("select");
        if (start < 0) {
            return null;
        }
        List<String> items = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int from = start + 6;
        for (int i = from; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                items.add(sql.substring(from, i).trim());
                from = i + 1;
            } else if (!quoted && depth == 0 && lower.startsWith("from", i) && i > 0
                    && !Character.isLetterOrDigit(sql.charAt(i - 1)) && sql.charAt(i - 1) != '_'
                    && (i + 4 == sql.length() || !Character.isLetterOrDigit(sql.charAt(i + 4)))) {
                items.add(sql.substring(from, i).trim());
                return items;
            }
        }
        items.add(sql.substring(from).trim());
        return items;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, value(params[i]));
        }
    }

    private static Object value(Object p) {
        Object v = p instanceof kd.bos.dataentity.SqlParameter ? ((kd.bos.dataentity.SqlParameter) p).getValue() : p;
        if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof String) {
            // a date as text in the JVM's date-time format (DateFormat.getDateTimeInstance), which the host's database reads as that date
            java.text.ParsePosition at = new java.text.ParsePosition(0);
            java.util.Date d = java.text.DateFormat.getDateTimeInstance().parse((String) v, at);
            return d != null && at.getIndex() == ((String) v).length() ? new Timestamp(d.getTime()) : v;
        }
        return v;
    }
}
