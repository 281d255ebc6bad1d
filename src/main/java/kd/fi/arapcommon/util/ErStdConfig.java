/*
 * Reads string settings from the er_stdconfig table through a cache region of the same name, and
 * queries the table only on a cache miss. getBoolean and getHttpProxy build typed values on top of
 * that lookup.
 */
package kd.fi.arapcommon.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;

public class ErStdConfig {
    private final static String ER_REGION = "er_stdconfig";

    /**
     * The cache is checked first, and the table is queried only when the cache holds nothing
     * usable. The outcome is cached either way, so later calls for the same key skip the query.
     */
    public static String get(String key) {
        String value = ConfigCache.get(ER_REGION, key, String.class);
        // The cached marker "NULL", matched ignoring case, records that the key was already found
        // missing or empty, so null is returned without querying again.
        if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(value, "NULL")) {
            return null;
        }
        if (org.apache.commons.lang3.StringUtils.isNotBlank(value)) {
            return value;
        }
        DynamicObject queryOne = QueryServiceHelper.queryOne(ER_REGION, "value",
                new QFilter[] { new QFilter("key", "=", key) });
        if (ObjectUtils.isEmpty(queryOne)) {
            // Caching the marker for a missing row keeps repeated lookups of an absent key off the
            // database.
            ConfigCache.put(ER_REGION, key, "NULL");
            return null;
        } else {
            value = queryOne.getString("value");
            if (EmptyUtils.isNotEmpty(value)) {
                ConfigCache.put(ER_REGION, key, value);
                return value;
            } else {
                ConfigCache.put(ER_REGION, key, "NULL");
                return null;
            }
        }
    }

    public static boolean getBoolean(String key){
         String value = get(key);
         // Boolean.parseBoolean is true only for "true" ignoring case, so a missing key or any
         // other text gives false.
         return value == null?false:Boolean.parseBoolean(value);
    }

    public static ProxyAddr getHttpProxy() {
        String httpProxy = ErStdConfig.get("httpProxy");
        if (httpProxy == null || httpProxy.trim().equals("")) {
            return null;
        }

        // The trimmed value must split on ':' into exactly two parts: "proxy:8080" gives host
        // proxy and port 8080, while "a:b:1" gives three parts and throws. A non-numeric port
        // makes Integer.parseInt throw NumberFormatException.
        String[] values = httpProxy.trim().split(":");
        if (values.length != 2) {
            throw new RuntimeException(ResManager.loadKDString("er_stdconfig后台表中， httpProxy参数格式不对， 应当为: hostname:port", "ErStdConfig_0", "fi-arapcommon", new Object[0]));
        }

        return new ProxyAddr(values[0], Integer.parseInt(values[1]));
    }
    public static class ProxyAddr{
        public final String hostname;
        public final int port;
        public ProxyAddr(String hostname, int port){
            this.hostname = hostname;
            this.port = port;
        }
    }
}
