/*
 * Carries one write-back request: its type, a direction that defaults to forward, original and
 * local amounts that default to zero, and a flag asking a settle write-back to also write the lock
 * amount. It has plain getters and setters, and nothing checks the values.
 */
package kd.fi.arapcommon.writeback.entry;

import java.math.BigDecimal;

/**
 * 分录回写参数：回写类型（下推/核销，见 EntryWBTypeEnum）、方向及金额
 */
public class EntryWBParam {

    /** 回写类型：push 下推（锁定）、settle 核销 */
    private String wbType;

    /** 是否正向回写：true 处置（锁定/核销），false 反处置 */
    private boolean forward = true;

    /** 回写金额（原币） */
    private BigDecimal wbAmt = BigDecimal.ZERO;

    /** 回写本位币金额，核销回写时使用 */
    private BigDecimal wbLocalAmt = BigDecimal.ZERO;

    /** 核销回写时是否同时回写锁定金额 */
    private boolean needWBLock;

    public String getWbType() {
        return wbType;
    }

    public void setWbType(String wbType) {
        this.wbType = wbType;
    }

    public boolean isForward() {
        return forward;
    }

    /**
     * Setting false makes EntryWBBaseService.execute call deleteDispose instead of saveDispose on
     * every registered disposer.
     */
    public void setForward(boolean forward) {
        this.forward = forward;
    }

    public BigDecimal getWbAmt() {
        return wbAmt;
    }

    public void setWbAmt(BigDecimal wbAmt) {
        this.wbAmt = wbAmt;
    }

    public BigDecimal getWbLocalAmt() {
        return wbLocalAmt;
    }

    public void setWbLocalAmt(BigDecimal wbLocalAmt) {
        this.wbLocalAmt = wbLocalAmt;
    }

    public boolean isNeedWBLock() {
        return needWBLock;
    }

    public void setNeedWBLock(boolean needWBLock) {
        this.needWBLock = needWBLock;
    }
}
