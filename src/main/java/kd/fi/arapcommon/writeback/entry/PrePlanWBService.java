/*
 * Registers proportional plan-entry disposers according to the write-back type. Push adds one lock
 * disposer with the original amount. Settle adds an optional lock disposer, then a settle disposer
 * with the original amount, then a local settle disposer with the local amount, and execute
 * applies them in that order. Any other type, or a null param, leaves the map empty.
 */
package kd.fi.arapcommon.writeback.entry;

import kd.fi.arapcommon.enums.EntryWBTypeEnum;
import kd.fi.arapcommon.service.fin.EntryDisposer;
import kd.fi.arapcommon.service.fin.PlanEntryProportDisposer;
import kd.fi.arapcommon.service.fin.PlanEntrySettleLocalProportDisposer;

/**
 * 收付款计划分录按比例回写服务（应收、应付通用）：回写金额按各计划行金额占单据金额的比例分摊。
 * 下推回写锁定金额；核销回写已核销/未核销金额及其本位币，需要时同时回写锁定金额。
 */
public class PrePlanWBService extends EntryWBBaseService {

    @Override
    protected void initDisposer(EntryWBParam param) {
        super.initDisposer(param);
        if (param != null) {
            if (EntryWBTypeEnum.PUSH.getValue().equals(param.getWbType())) {
                // 下推
                EntryDisposer lockDisposer = new PlanEntryProportDisposer();
                entryDisposerMap.put(lockDisposer, param.getWbAmt());
            } else if (EntryWBTypeEnum.SETTLE.getValue().equals(param.getWbType())) {
                // 核销
                if (param.isNeedWBLock()) {
                    // Added before the settle disposers, so with needWBLock the lock amount is
                    // disposed first.
                    EntryDisposer lockDisposer = new PlanEntryProportDisposer();
                    entryDisposerMap.put(lockDisposer, param.getWbAmt());
                }
                EntryDisposer settleDisposer = new PlanEntrySettleProportDisposer();
                entryDisposerMap.put(settleDisposer, param.getWbAmt());
                // Receives the local amount, while the lock and settle disposers receive the
                // original amount.
                EntryDisposer settleLocalDisposer = new PlanEntrySettleLocalProportDisposer();
                entryDisposerMap.put(settleLocalDisposer, param.getWbLocalAmt());
            }
        }
    }

    /**
     * 计划分录核销额按比例处置（原币）：与锁定处置同样分摊，处置未核销/已核销金额
     */
    private static class PlanEntrySettleProportDisposer extends PlanEntryProportDisposer {

        /**
         * Reuses the parent's proportional split but points it at unplansettleamt and
         * plansettledamt instead of the lock fields.
         */
        @Override
        protected String getEntryUnlockAmountKey() {
            return "unplansettleamt";
        }

        @Override
        protected String getEntryLockedAmountKey() {
            return "plansettledamt";
        }
    }
}
