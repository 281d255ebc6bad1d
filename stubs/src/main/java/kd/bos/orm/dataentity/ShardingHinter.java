/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.orm.dataentity;

/**
 * Which tables are split over several shards. The stand-in has one database without shards, so no table is.
 */
public class ShardingHinter {

    private ShardingHinter() {
    }

    public static boolean isSharding(String tableName) {
        return false;
    }
}
