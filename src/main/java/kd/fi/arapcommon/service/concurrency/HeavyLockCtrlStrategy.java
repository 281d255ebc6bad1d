/*
 * Implements the strategy with one blocking, reentrant distributed lock per account and business
 * type, ignoring bill ids, so while it is held no other caller can lock the same business in the
 * same account. addCtrl takes the lock once and releaseCtrl unlocks it.
 */
package kd.fi.arapcommon.service.concurrency;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 重量级锁 按账套+业务申请分布式锁,直到释放前一直阻止其他线程并发申请同一业务的锁
 */

public class HeavyLockCtrlStrategy implements IBillConcurrencyCtrlStrategy {

    private static final Log logger = LogFactory.getLog(HeavyLockCtrlStrategy.class);

    /**
     * Stays null until addCtrl locks; once set, a second addCtrl call does not lock again.
     */
    private DLock lock;

    private final List<BillConcuControlParam> params;

    public HeavyLockCtrlStrategy(BillConcuControlParam param) {
        List<BillConcuControlParam> params = new ArrayList<>(1);
        params.add(param);
        this.params = params;
    }

    public HeavyLockCtrlStrategy(List<BillConcuControlParam> params) {
        this.params = params;
    }

    @Override
    public void addCtrl() {
        if (params == null || params.isEmpty()) {
            return;
        }
        if (lock == null) {
            // Only the first parameter's biz is used.
            String biz = params.get(0).getBiz();
            if (StringUtils.isEmpty(biz)) {
                logger.info("HeavyLockCtrlStrategy biz is null");
                return;
            }
            // For example, account id 100 with biz "X" gives the key "100-X".
            String lockKey = RequestContext.get().getAccountId() + "-" + biz;
            lock = DLock.createReentrant(lockKey);
            lock.fastMode();
            // lock() waits until the lock is obtained; needWait is not checked here.
            lock.lock();
            logger.info("HeavyLockCtrlStrategy lock:" + lockKey + "-traceid:" + RequestContext.get().getTraceId());
        }
    }

    @Override
    public void releaseCtrl() {
        // Does nothing if addCtrl never locked, e.g. because biz was empty.
        if (lock != null) {
            lock.unlock();
            logger.info("HeavyLockCtrlStrategy unlock:" + lock + "-traceid:" + RequestContext.get().getTraceId());
        }
    }
}
