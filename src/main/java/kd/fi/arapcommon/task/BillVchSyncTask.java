/*
 * Scheduled job that, only when the business-finance integration parameter INV0005 is enabled,
 * reverses bills tied to timed-out requests. The coordination table manager supplies request ids
 * mapped to sets of bill ids, and each pair is reversed by its own BizFinIntHelper.
 */
package kd.fi.arapcommon.task;

import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.arapcommon.helper.ScmParamsHelper;
import kd.fi.arapcommon.service.vchconsist.BizFinIntCoorTableManager;
import kd.fi.arapcommon.service.vchconsist.BizFinIntHelper;

public class BillVchSyncTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(BillVchSyncTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> arg) throws KDException {
        // 是否启用业财一体化
        boolean isBizFinInt = ScmParamsHelper.isEnable("INV0005");
        // When integration is off the job returns before any lookup or reversal.
        if(!isBizFinInt) {
            return;
        }
        init(arg);
        BizFinIntCoorTableManager bizFinIntCoorTableManager = new BizFinIntCoorTableManager();
        // 回滚数据
        Map<String, Set<Long>> timeoutReqIdBillsMap = bizFinIntCoorTableManager.getInvTimeoutReqIdBillsMap();
        logger.info("业财一体化回滚开始" + timeoutReqIdBillsMap.keySet());
        for(Map.Entry<String, Set<Long>> reqIdBillsEnt : timeoutReqIdBillsMap.entrySet()) {
            String reqId = reqIdBillsEnt.getKey();
            Set<Long> reqBillIds = reqIdBillsEnt.getValue();
            // A new helper is made for each request id, so no helper state carries over from one
            // request to the next.
            BizFinIntHelper bizFinIntHelper = new BizFinIntHelper();
            bizFinIntHelper.doReverseByReqId(reqId, reqBillIds);
        }
        logger.info("业财一体化回滚结束");
    }

    private void init(Map<String, Object> arg) {

    }
}
