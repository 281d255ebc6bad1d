/*
 * Serializable request to freeze or unfreeze one bill. It can name specific entry ids for a
 * partial freeze and carries a reason and an operation type. None of the values are checked here,
 * and billId and entryIds stay null until they are set.
 */
package kd.fi.arapcommon.api.param;

import java.io.Serializable;
import java.util.Set;

public class FreezeParam implements Serializable {
    /**
     * Boxed Long, so an unset bill id is null rather than 0, unlike the long ids in the other
     * parameter classes.
     */
    private Long billId;
    /**
     * Starts null, not as an empty set; callers that iterate it before calling setEntryIds will
     * get a NullPointerException.
     */
    private Set<Long> entryIds;
    // 是否部分冻结
    private boolean isEntryFreeze = false;
    // 操作原因
    private String freezeReason;
    // 操作类型、冻结/解冻
    private String opType;

    public Long getBillId() {
        return this.billId;
    }

    public void setBillId(final Long billId) {
        this.billId = billId;
    }

    public Set<Long> getEntryIds() {
        return this.entryIds;
    }

    public void setEntryIds(final Set<Long> entryIds) {
        this.entryIds = entryIds;
    }

    public boolean isEntryFreeze() {
        return this.isEntryFreeze;
    }

    public void setEntryFreeze(final boolean entryFreeze) {
        this.isEntryFreeze = entryFreeze;
    }

    public String getFreezeReason() {
        return this.freezeReason;
    }

    public void setFreezeReason(final String freezeReason) {
        this.freezeReason = freezeReason;
    }

    public String getOpType() {
        return this.opType;
    }

    public void setOpType(final String opType) {
        this.opType = opType;
    }

    /**
     * Prints all five fields, including the null values of any that were never set.
     */
    @Override
    public String toString() {
        return "FreezeParam{" +
                "billId=" + billId +
                ", entryIds=" + entryIds +
                ", isEntryFreeze=" + isEntryFreeze +
                ", freezeReason='" + freezeReason + '\'' +
                ", opType='" + opType + '\'' +
                '}';
    }
}
