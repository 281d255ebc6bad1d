/*
 * Carries one write-back request: the id of the financial bill it targets, optionally an entry id
 * within that bill, and the amount to dispose.
 */
package kd.fi.arapcommon.service.writeback.bill;

import java.math.BigDecimal;

public class DisposerInfo {
    private Long sourceId;
    // 源分录ID
    private Long sourceEntryId;
    private BigDecimal disposeAmt;

    /**
     * @param sourceId 上游单据id
     * @param disposeAmt 处理金额
     */
    @Deprecated
    public DisposerInfo(Long sourceId, BigDecimal disposeAmt) {
        // This form leaves sourceEntryId null; the new-version path in FinApLockWBServiceHelper
        // groups amounts by that id, so such records match no entry there.
        this.sourceId = sourceId;
        this.disposeAmt = disposeAmt;
    }

    public DisposerInfo(Long sourceId, Long sourceEntryId, BigDecimal disposeAmt) {
        this.sourceId = sourceId;
        this.sourceEntryId = sourceEntryId;
        this.disposeAmt = disposeAmt;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public BigDecimal getDisposeAmt() {
        return disposeAmt;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public void setDisposeAmt(BigDecimal disposeAmt) {
        this.disposeAmt = disposeAmt;
    }

    public Long getSourceEntryId() {
        return sourceEntryId;
    }

    public void setSourceEntryId(Long sourceEntryId) {
        this.sourceEntryId = sourceEntryId;
    }
}
