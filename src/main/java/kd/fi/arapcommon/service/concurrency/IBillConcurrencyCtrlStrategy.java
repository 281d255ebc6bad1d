/*
 * Contract for a lock strategy: addCtrl takes control and releaseCtrl gives it back; the constants
 * set the retry count and the pause used by waiting implementations.
 */
package kd.fi.arapcommon.service.concurrency;

import java.util.List;

/**
 * 开关锁策略接口
 */
public interface IBillConcurrencyCtrlStrategy{

    // 互斥锁默认重试次数
    int MUTEX_TRY_AGAIN = 60;
    // 重试等待的时间,毫秒
    int THREAD_WAIT_TIME = 1000;

    /**
     * 增加加锁
     */
    void addCtrl();

    /**
     * 释放锁
     */
    void releaseCtrl();

    /**
     * 获取单据控制加锁参数
     */
    @Deprecated
    default BillConcuControlParam getCtrlParam(){
        return null;
    }
    /**
     * 获取控制的加锁参数
     */
    default List<BillConcuControlParam> getCtrlParams(){
        // Implementations that do not override this return null.
        return null;
    }

}
