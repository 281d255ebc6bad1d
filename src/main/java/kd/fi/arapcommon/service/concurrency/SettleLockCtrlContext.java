/*
 * Keeps, for each thread, the concurrency strategies registered during settlement, and answers
 * which bill ids those strategies cover.
 */
package kd.fi.arapcommon.service.concurrency;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * 结算场景的锁控制上下文，按线程记录已添加的并发控制，用于获取当前已被锁定的单据
 *
 * */
public class SettleLockCtrlContext {

    /**
     * Each thread lazily gets its own list. Entries accumulate until remove is called; a later get
     * then starts again with an empty list.
     */
    private static ThreadLocal<List<IBillConcurrencyCtrlStrategy>> threadLocal = ThreadLocal.withInitial(()-> new ArrayList<>(2));

    public static List<IBillConcurrencyCtrlStrategy> getSettleLockCtrl(){
        return threadLocal.get();
    }

    public static void setSettleLockCtrl(IBillConcurrencyCtrlStrategy ctrl){
        // Appends rather than replaces, so several strategies can be registered on one thread.
        threadLocal.get().add(ctrl);
    }

    public static void remove(){
        threadLocal.remove();
    }

    /**
     *
     * 获取当前已经被锁定的单据
     *
     * */
    public static Set<Long> currentLockIds(){
        return currentLockIds(null);
    }

    /** The bills locked in this context under the entity (any entity when null). */
    public static Set<Long> currentLockIds(String billEntity){
        // The ids come from each strategy's parameters, not from DataMutex, so they include
        // registered bills whether or not their locks were granted. Duplicates across strategies
        // collapse in the set. With a non-null entity, only parameters whose entity equals it
        // contribute.
        Set<Long> currentLockIds = new HashSet<>(16);

        List<IBillConcurrencyCtrlStrategy> ctrlList = SettleLockCtrlContext.getSettleLockCtrl();
        if (ctrlList.isEmpty()){
            return currentLockIds;
        }

        for (IBillConcurrencyCtrlStrategy ctrl : ctrlList) {
            if(ctrl == null){
                continue;
            }

            List<BillConcuControlParam> ctrlParams = ctrl.getCtrlParams();
            if(ctrlParams == null || ctrlParams.isEmpty()){
                continue;
            }

            for (BillConcuControlParam ctrlParam : ctrlParams) {
                Set<Long> billIds = ctrlParam.getBillIds();
                if(billIds != null && billIds.size() > 0 && (billEntity == null || billEntity.equals(ctrlParam.getBillEntity()))){
                    currentLockIds.addAll(billIds);
                }
            }
        }

        return currentLockIds;
    }
}
