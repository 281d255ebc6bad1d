/*
 * Memoises CloseRecordService.queryLastestCloseRecord per org id in a map owned by this instance,
 * so a loader reused across many rows queries each org only once.
 */
package kd.fi.arapcommon.service.closerecord;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.CloseRecordService;

/**
 * 带缓存的结账记录加载器：同一实例内每个组织的最新结账记录只查询一次（没有结账记录的组织也缓存）
 */
public class CacheableCloseRecordLoader {

    private final CloseRecordService closeRecordService;

    /**
     * Null results are stored as well, which is why a hit is decided by containsKey rather than by
     * a null get.
     */
    private final Map<Long, DynamicObject> lastestCloseRecords = new HashMap<>(8);

    /**
     * @param isAp 是否应付
     */
    public CacheableCloseRecordLoader(boolean isAp) {
        this.closeRecordService = new CloseRecordService(isAp);
    }

    /**
     * 查询组织最新的结账记录
     *
     * @param orgId 组织id
     * @return 结账记录，没有时为 null
     */
    public DynamicObject queryLastestCloseRecord(long orgId) {
        // A later call for an org with no close record returns the cached null without querying
        // again.
        if (lastestCloseRecords.containsKey(orgId)) {
            return lastestCloseRecords.get(orgId);
        }
        DynamicObject closeRecord = closeRecordService.queryLastestCloseRecord(orgId);
        lastestCloseRecords.put(orgId, closeRecord);
        return closeRecord;
    }
}
