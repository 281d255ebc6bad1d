package kd.fi.arapcommon.service.concurrency;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 核销场景的锁控制上下文，按线程记录已添加的并发控制，核销结束后据此释放
 *
 * */
public class VerifyLockCtrlContext {

    /**
     * Each thread gets its own list of the strategies it has registered. Callers must call
     * remove() when done, or the list stays on a pooled thread and leaks into later work.
     */
    private static ThreadLocal<List<IBillConcurrencyCtrlStrategy>> threadLocal = ThreadLocal.withInitial(()-> new ArrayList<>(2));

    /**
     * Returns the thread's live list, so changes made through it affect what remove later drops.
     */
    public static List<IBillConcurrencyCtrlStrategy> getVerifyLockCtrl(){
        return threadLocal.get();
    }

    public static void setVerifyLockCtrl(IBillConcurrencyCtrlStrategy ctrl){
        // Strategies are kept in call order, and the same one added twice appears twice.
        threadLocal.get().add(ctrl);
    }

    public static void remove(){
        // After this call, the next get on the same thread starts with a new empty list.
        threadLocal.remove();
    }
}
