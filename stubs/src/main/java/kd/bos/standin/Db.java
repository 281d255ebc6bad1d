/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicLong;

import org.h2.tools.RunScript;

/**
 * The one database of the stand-in: an in-memory H2 database (H2 dialect), with unquoted
 * names folded to lower case. At the first connect it creates the tables of
 * {@code standin-schema.sql} (on the classpath, shipped with the product). Every DB route leads
 * here. Ids ({@code DB.genLongId} and friends) come from one sequence. Then it makes the tables of the
 * stored objects ({@link StoreTables}).
 */
public final class Db {

    /** The JDBC URL of the stand-in database. */
    public static final String URL = "jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1;"
            + "DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;LOCK_TIMEOUT=10000";

    /** The schema file on the classpath. */
    public static final String SCHEMA = "standin-schema.sql";

    private static final long FIRST_ID = 100001L;
    private static final AtomicLong IDS = new AtomicLong(FIRST_ID);
    private static volatile boolean loaded;

    private Db() {
    }

    /**
     * Opens a new connection (auto-commit); creates the schema at the first call.
     */
    public static Connection connect() throws SQLException {
        Connection c = DriverManager.getConnection(URL, "sa", "");
        if (!loaded) {
            synchronized (Db.class) {
                if (!loaded) {
                    loadSchema(c);
                    loaded = true;
                }
            }
        }
        return c;
    }

    private static void loadSchema(Connection c) throws SQLException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        InputStream in = cl == null ? null : cl.getResourceAsStream(SCHEMA);
        if (in == null) {
            in = Db.class.getClassLoader().getResourceAsStream(SCHEMA);
        }
        if (in != null) {
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                RunScript.execute(c, r);
            } catch (java.io.IOException e) {
                throw new SQLException("cannot read " + SCHEMA, e);
            }
        }
        StoreTables.create(c);
    }

    /**
     * Drops every table and creates the schema again (tests and the runner start clean with it);
     * the id sequence goes on.
     */
    public static synchronized void reset() {
        try (Connection c = DriverManager.getConnection(URL, "sa", "");
             Statement s = c.createStatement()) {
            s.execute("DROP ALL OBJECTS");
            loadSchema(c);
            loaded = true;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot reset the stand-in database: " + e.getMessage(), e);
        }
    }

    /**
     * The next id of the one sequence.
     */
    public static long nextId() {
        return IDS.getAndIncrement();
    }

    /**
     * The next {@code count} ids of the one sequence, in order.
     */
    public static long[] nextIds(int count) {
        long first = IDS.getAndAdd(count);
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = first + i;
        }
        return ids;
    }
}
