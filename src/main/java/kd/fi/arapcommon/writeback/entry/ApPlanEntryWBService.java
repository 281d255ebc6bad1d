/*
 * For a push write-back only, adds one ApPlanEntryDisposer keyed to the write-back amount once the
 * base has cleared the map. Other write-back types register no disposer, so execute then changes
 * nothing.
 */
package kd.fi.arapcommon.writeback.entry;

import kd.fi.arapcommon.enums.EntryWBTypeEnum;
import kd.fi.arapcommon.service.fin.ApPlanEntryDisposer;
import kd.fi.arapcommon.service.fin.EntryDisposer;

/**
 * 应付单付款计划分录回写服务：下推时按 ApPlanEntryDisposer 回写/回退计划分录的锁定金额。
 * 应付单计划分录的核销金额由 FinApSettleWBService 直接回写，不经过此服务。
 */
public class ApPlanEntryWBService extends EntryWBBaseService {

    @Override
    protected void initDisposer(EntryWBParam param) {
        super.initDisposer(param);
        if (param != null && EntryWBTypeEnum.PUSH.getValue().equals(param.getWbType())) {
            // 下推
            EntryDisposer lockDisposer = new ApPlanEntryDisposer();
            entryDisposerMap.put(lockDisposer, param.getWbAmt());
        }
    }
}
