/*
 * Keeps, per thread, the bill ids already locked for each business scenario. Later lock steps on
 * the same thread can then see what is held.
 */
package kd.fi.arapcommon.service.concurrency;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 业务的加锁上下文（用于保存哪些单据已经加锁）
 */
public class BizCtrlContext {

    private static final ThreadLocal<Map<String, Set<Long>>> ctrlContext = ThreadLocal.withInitial(() -> new HashMap<>(2));


    /**
     * 获取已加锁的单据ID
     *
     * @param biz 业务
     * @return 已加锁的单据IDS
     */
    public static Set<Long> getCtrlIds(String biz) {
        Map<String, Set<Long>> context = ctrlContext.get();
        if(context.get(biz) == null) {
            // A new empty set is returned but not stored, so adding ids to it records nothing.
            return new HashSet<>(1);
        } else {
            return context.get(biz);
        }
    }

    /**
     * 保存已加锁的单据ID
     *
     * @param ctrlIds 加锁单据IDS
     * @param biz 业务
     */
    public static void setCtrlIds(Set<Long> ctrlIds, String biz) {
        Map<String, Set<Long>> context = ctrlContext.get();
        if(context.get(biz) == null) {
            // The first call stores the caller's set object itself, and later calls add into that
            // same object.
            context.put(biz, ctrlIds);
        } else {
            context.get(biz).addAll(ctrlIds);
        }
    }

    public static void remove() {
        // Drops the whole map for the current thread, for all scenarios. Until this runs, the ids
        // stay with the thread.
        ctrlContext.remove();
    }
}
