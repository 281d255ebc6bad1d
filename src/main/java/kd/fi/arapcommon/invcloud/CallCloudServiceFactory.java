/*
 * Picks the invoice-cloud service implementation from the invoicecloud.invoicecloudxh setting and
 * returns a new instance on each call. The value read through ErStdConfig is compared with the
 * er_stdconfig table row, and the table wins when the two differ. Only the exact text "true"
 * selects CallXHCloudServiceImpl; any other value, including a missing one, falls back to
 * CallOldCloudServiceImpl.
 */
package kd.fi.arapcommon.invcloud;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.invcloud.call.CallOldCloudServiceImpl;
import kd.fi.arapcommon.invcloud.call.CallXHCloudServiceImpl;
import kd.fi.arapcommon.invcloud.call.ICallCloudService;
import kd.fi.arapcommon.util.ErStdConfig;

public class CallCloudServiceFactory {
    public static ICallCloudService getCloudService(){
        String apCacheValue = ErStdConfig.get("invoicecloud.invoicecloudxh");
        QFilter filter = new QFilter("key", "=", "invoicecloud.invoicecloudxh");
        // Reads the database row on every call; queryOne yields null when no row exists, and the
        // cached value is then kept.
        DynamicObject bill = QueryServiceHelper.queryOne("er_stdconfig", "value", new QFilter[]{filter});
        // 缓存值与数据库不一致时清除缓存并以数据库为准
        if (bill != null && !bill.getString("value").equals(apCacheValue)){
            // Dropping the cache entry lets later ErStdConfig reads pick up the table value
            // instead of the stale one.
            ConfigCache.remove("er_stdconfig","invoicecloud.invoicecloudxh");
            apCacheValue = bill.getString("value");
        }
        if ("true".equals(apCacheValue)){
            return new CallXHCloudServiceImpl();
        }
             return new CallOldCloudServiceImpl();
    }
}
