/*
 * Carries the inputs for a settlement run that works on whole bills rather than on chosen entries:
 * a set of main bill IDs, a set of associated bill IDs, two flags, and the org and settle type
 * fields inherited from BaseSettleParam. genSchemeVO builds the base scheme and then copies both
 * flags onto it, so the scheme reflects whatever the setters held when it was called.
 */
package kd.fi.arapcommon.api.param;

import java.util.HashSet;
import java.util.Set;

import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 无分录核销参数
 */
public class NoAssignSettleParam extends BaseSettleParam {
    /**
     * 主单据ID
     */
    private Set<Long> mainBillIds = new HashSet<>(8);
    /**
     * 核销关联单据ID
     */
    private Set<Long> asstBillIds = new HashSet<>(8);
    /**
     * 是否只通过关联关系核销
     */
    private boolean onlyByBotp;
    /**
     * 是否主操作
     */
    private boolean mainOp;

    public NoAssignSettleParam() {

    }

    /**
     * Fills orgId and settleType, which are fields of BaseSettleParam; both bill ID sets start
     * empty and both flags false.
     */
    public NoAssignSettleParam(long orgId, String settleType) {
        this.orgId = orgId;
        this.settleType = settleType;
    }

    /**
     * Returns the live set rather than a copy, so callers may add IDs to it directly.
     */
    public Set<Long> getMainBillIds() {
        return mainBillIds;
    }

    /**
     * Replaces the set outright; a null passed here is stored as is and replaces the empty
     * default.
     */
    public void setMainBillIds(Set<Long> mainBillIds) {
        this.mainBillIds = mainBillIds;
    }

    public Set<Long> getAsstBillIds() {
        return asstBillIds;
    }

    public void setAsstBillIds(Set<Long> asstBillIds) {
        this.asstBillIds = asstBillIds;
    }

    public boolean isOnlyByBotp() {
        return onlyByBotp;
    }

    public void setOnlyByBotp(boolean onlyByBotp) {
        this.onlyByBotp = onlyByBotp;
    }

    public boolean isMainOp() {
        return mainOp;
    }

    public void setMainOp(boolean mainOp) {
        this.mainOp = mainOp;
    }

    @Override
    public SettleSchemeVO genSchemeVO() {
        SettleSchemeVO settleSchemeVO = super.genSchemeVO();
        settleSchemeVO.setOnlyByBotp(onlyByBotp);
        settleSchemeVO.setMainOp(mainOp);
        return settleSchemeVO;
    }

    @Override
    public String toString() {
        return "NoAssignSettleParam{" +
                "mainBillIds=" + mainBillIds +
                ", asstBillIds=" + asstBillIds +
                ", onlyByBotp=" + onlyByBotp +
                ", mainOp=" + mainOp +
                ", settleType='" + settleType + '\'' +
                ", mainEntity='" + mainEntity + '\'' +
                ", asstEntity='" + asstEntity + '\'' +
                ", onlyByCoreBill=" + onlyByCoreBill +
                ", matchServiceClass='" + matchServiceClass + '\'' +
                ", lockWait=" + lockWait +
                '}';
    }
}
