/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.dataentity;

/**
 * A named, typed SQL parameter. The name (":FId") is for reading only: parameters bind by position,
 * one per "?" in the SQL text. The type is a {@link java.sql.Types} code.
 */
public class SqlParameter {

    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public SqlParameter(int dbType, Object value) {
        this(null, dbType, value);
    }

    public String getName() {
        return name;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return (name == null ? "?" : name) + "=" + value;
    }
}
