/*
 * Creates an asynchronous bill-to-voucher consistency-check session after a transaction commits,
 * using the parameter given at construction. onEnded does nothing if the transaction was rolled
 * back; otherwise it opens its own new transaction under the fixed service name.
 */
package kd.fi.arapcommon.service.vchconsist.listener;

import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.CommonParam;
import kd.fi.arapcommon.service.vchconsist.BillVchouerSyncHelper;

/**
 * 单据提交后创建异步一致性校验任务
 * 因为单据在各自的插件excuteTransaction事务提交后，再开启一个新事务创建异步任务
 *
 */
public class BillVchSyncListener  implements CommitListener {
    private static final String SUCCESS_SERVICE_NAME = "BillVchSyncService";

    private CommonParam commonParam;

    public BillVchSyncListener(CommonParam commonParam) {
        this.commonParam = commonParam;
    }

    /**
     * 原事务未回滚时，在新事务中创建同步任务，创建失败则回滚新事务
     */
    @Override
    public void onEnded(boolean rollbacked) {
        if (rollbacked){
            return;
        }
        // A separate new transaction is needed because the original one has already ended. On
        // failure it is marked for rollback and the exception is rethrown to the caller.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                BillVchouerSyncHelper.createSession(SUCCESS_SERVICE_NAME, commonParam);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
