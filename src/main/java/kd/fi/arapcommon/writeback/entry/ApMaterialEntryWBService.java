/*
 * After the base class clears the map, registers one ApMaterialEntryDisposer with the write-back
 * amount, and only for a push write-back. Any other type, or a null param, leaves the map empty,
 * so execute disposes nothing.
 */
package kd.fi.arapcommon.writeback.entry;

import kd.fi.arapcommon.enums.EntryWBTypeEnum;
import kd.fi.arapcommon.service.fin.ApMaterialEntryDisposer;
import kd.fi.arapcommon.service.fin.EntryDisposer;

/**
 * 应付单明细分录回写服务：下推时按 ApMaterialEntryDisposer 回写/回退明细分录的锁定金额。
 * 应付单明细分录的核销金额由 FinApSettleWBService 直接回写，不经过此服务。
 */
public class ApMaterialEntryWBService extends EntryWBBaseService {

    @Override
    protected void initDisposer(EntryWBParam param) {
        super.initDisposer(param);
        if (param != null && EntryWBTypeEnum.PUSH.getValue().equals(param.getWbType())) {
            // 下推
            EntryDisposer lockDisposer = new ApMaterialEntryDisposer();
            entryDisposerMap.put(lockDisposer, param.getWbAmt());
        }
    }
}
