/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.xdb;

/**
 * Settings of sharded storage (XDB). The stand-in shards no table.
 */
public final class XDBConfig {

    private static final ShardingConfigProvider PROVIDER = new ShardingConfigProvider();

    private XDBConfig() {
    }

    public static ShardingConfigProvider getShardingConfigProvider() {
        return PROVIDER;
    }

    /**
     * Gives the sharding settings of a table: none, for every table.
     */
    public static class ShardingConfigProvider {

        /**
         * The sharding settings of the table, or null when it is not sharded (always, here).
         */
        public Object getConfig(String table) {
            return null;
        }
    }
}
