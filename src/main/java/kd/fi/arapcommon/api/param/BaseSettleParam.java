/*
 * Shared settlement parameters whose protected fields subclasses assign directly, as
 * AssignSettleParam's constructor does. genSchemeVO turns a subset of the flags into a
 * SettleSchemeVO. orgId, mainEntity, asstEntity, settleDate, containPre, lockWait and
 * isNotNeedLock are not copied into it and are only available through their getters. Every boolean
 * defaults to false.
 */
package kd.fi.arapcommon.api.param;

import java.io.Serializable;
import java.util.Date;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 结算参数基类
 */
@KSObject
public class BaseSettleParam implements Serializable {

    // 结算组织
    protected long orgId;
    // 结算类型、手工、自动
    protected String settleType;
    // 主单据表名
    protected String mainEntity;
    // 对方单据表名
    protected String asstEntity;
    // 结算日期
    protected Date settleDate;

    // 仅通过botp生单
    protected boolean refundByBotp;
    // 退货时是否反结算
    protected boolean refundAndRenote;

    // 仅由核心单据
    protected boolean onlyByCoreBill;
    // 是否只与合同关联核销
    protected boolean onlyByConBill;

    // 是否索赔
    protected boolean isClaim;
    // 是否跨币种结算
    protected boolean diffCurrencySettle;
    // 是否包含预收预付
    protected boolean containPre;
    // 自动匹配类全路径名
    protected String matchServiceClass;
    // 是否等待锁
    protected boolean lockWait;

    /**
     * Read only through isNotNeedLock; genSchemeVO does not carry it into the scheme.
     */
    protected boolean isNotNeedLock = false;

    //是否跨币种匹配
    protected boolean isMatchDiffCurrency = false;

    @KSMethod
    public long getOrgId() {
        return orgId;
    }

    @KSMethod
    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    @KSMethod
    public String getSettleType() {
        return settleType;
    }

    @KSMethod
    public void setSettleType(String settleType) {
        this.settleType = settleType;
    }

    @KSMethod
    public String getMainEntity() {
        return mainEntity;
    }

    @KSMethod
    public void setMainEntity(String mainEntity) {
        this.mainEntity = mainEntity;
    }

    @KSMethod
    public String getAsstEntity() {
        return asstEntity;
    }

    @KSMethod
    public void setAsstEntity(String asstEntity) {
        this.asstEntity = asstEntity;
    }

    @KSMethod
    public Date getSettleDate() {
        return settleDate;
    }

    @KSMethod
    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }

    @KSMethod
    public boolean isOnlyByCoreBill() {
        return onlyByCoreBill;
    }

    @KSMethod
    public void setOnlyByCoreBill(boolean onlyByCoreBill) {
        this.onlyByCoreBill = onlyByCoreBill;
    }

    @KSMethod
    public boolean isOnlyByConBill() {
        return onlyByConBill;
    }

    @KSMethod
    public void setOnlyByConBill(boolean onlyByConBill) {
        this.onlyByConBill = onlyByConBill;
    }

    @KSMethod
    public String getMatchServiceClass() {
        return matchServiceClass;
    }

    @KSMethod
    public void setMatchServiceClass(String matchServiceClass) {
        this.matchServiceClass = matchServiceClass;
    }

    @KSMethod
    public boolean isLockWait() {
        return lockWait;
    }

    @KSMethod
    public void setLockWait(boolean lockWait) {
        this.lockWait = lockWait;
    }

    @KSMethod
    public boolean isDiffCurrencySettle() {
        return diffCurrencySettle;
    }

    @KSMethod
    public void setDiffCurrencySettle(boolean diffCurrencySettle) {
        this.diffCurrencySettle = diffCurrencySettle;
    }

    @KSMethod
    public boolean isClaim() {
        return isClaim;
    }

    @KSMethod
    public void setClaim(boolean claim) {
        isClaim = claim;
    }

    @KSMethod
    public boolean isNotNeedLock() {
        return isNotNeedLock;
    }

    @KSMethod
    public void setNotNeedLock(boolean notNeedLock) {
        isNotNeedLock = notNeedLock;
    }

    @KSMethod
    public boolean isContainPre() {
        return containPre;
    }

    @KSMethod
    public void setContainPre(boolean containPre) {
        this.containPre = containPre;
    }

    @KSMethod
    public boolean isMatchDiffCurrency() {
        return isMatchDiffCurrency;
    }

    @KSMethod
    public void setMatchDiffCurrency(boolean matchDiffCurrency) {
        isMatchDiffCurrency = matchDiffCurrency;
    }

    public boolean isRefundByBotp() {
        return refundByBotp;
    }

    public void setRefundByBotp(boolean refundByBotp) {
        this.refundByBotp = refundByBotp;
    }

    public boolean isRefundAndRenote() {
        return refundAndRenote;
    }

    public void setRefundAndRenote(boolean refundAndRenote) {
        this.refundAndRenote = refundAndRenote;
    }

    /**
     * 生成方案VO
     */
    @KSMethod
    public SettleSchemeVO genSchemeVO() {
        // Builds a new VO on each call, so changes made to the returned scheme do not reach this
        // parameter object.
        SettleSchemeVO schemeVO = new SettleSchemeVO();
        // The settle flag is always set to true, whatever the other fields hold.
        schemeVO.setSettle(true);
        // Manual only when settleType equals the MANUAL enum value; any other settleType sets it
        // false.
        schemeVO.setManual(SettleTypeEnum.MANUAL.getValue().equals(settleType));
        schemeVO.setOnlyByCoreBill(onlyByCoreBill);
        schemeVO.setOnlyByConBill(onlyByConBill);
        schemeVO.setMatchServiceClass(matchServiceClass);
        schemeVO.setDiffCurrencySettle(diffCurrencySettle);
        schemeVO.setClaim(isClaim);
        // The field names differ from the VO names: refundByBotp becomes onlyByBotp, and
        // refundAndRenote becomes unSettleByReturn.
        schemeVO.setOnlyByBotp(refundByBotp);
        schemeVO.setUnSettleByReturn(refundAndRenote);
        schemeVO.setMatchDiffCurrency(isMatchDiffCurrency);
        return schemeVO;
    }

}
