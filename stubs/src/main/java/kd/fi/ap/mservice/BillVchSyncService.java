/*
 * Stand-in for the AP application (see README.md): its voucher sync service (fi.ap.BillVchSyncService), which the
 * eventual-consistency session runs after the bills' operation has committed.
 */
package kd.fi.ap.mservice;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.AppCache;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;

/**
 * The request's vouchers are in step with its bills: its renewal stops (the app-cache key of the request goes)
 * and its collaboration rows (t_ap_taskcollaborate) are deleted.
 */
public class BillVchSyncService extends BaseECService {

    @Override
    protected DtxResponse doExecute(Object param, Object lastParam) {
        CommonParam p = (CommonParam) param;
        String requestId = p.getString("requestId");
        AppCache.get(p.getString("appId")).remove(requestId);
        DB.execute(DBRoute.of("fi"), "delete from t_ap_taskcollaborate where frequestid = ?", new Object[] {requestId});
        return new DtxResponse(true, "", null);
    }
}
