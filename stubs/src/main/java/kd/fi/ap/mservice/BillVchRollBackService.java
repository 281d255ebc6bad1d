/*
 * Stand-in for the AP application (see README.md): its voucher sync rollback service (fi.ap.BillVchRollBackService),
 * run for the bills whose operation failed.
 */
package kd.fi.ap.mservice;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;

/** The failed bills leave the request: their collaboration rows (t_ap_taskcollaborate) are deleted. */
public class BillVchRollBackService extends BaseECService {

    @Override
    protected DtxResponse doExecute(Object param, Object lastParam) {
        CommonParam p = (CommonParam) param;
        List<?> billIds = SerializationUtils.fromJsonString(p.getString("billIds"), List.class);
        for (Object billId : billIds) {
            DB.execute(DBRoute.of("fi"), "delete from t_ap_taskcollaborate where frequestid = ? and fbillid = ?",
                    new Object[] {p.getString("requestId"), Long.valueOf(String.valueOf(billId))});
        }
        return new DtxResponse(true, "", null);
    }
}
