/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.servicehelper;

import kd.bos.standin.Db;

/**
 * Ids from the one id sequence of the stand-in (the same as DB.genLongId).
 */
public class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return Db.nextId();
    }

    /** count new ids for the table (one sequence serves all tables). */
    public static long[] genLongIds(String tableName, int count) {
        return Db.nextIds(count);
    }
}
