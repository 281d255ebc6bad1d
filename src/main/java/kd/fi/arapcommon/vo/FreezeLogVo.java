/*
 * Mutable, serializable record filled one bill or one row per instance. Codes such as businessOp,
 * opRange and opType are plain strings, so values outside the documented ones are not rejected
 * here.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;

/**
 * 冻结日志：一次冻结或解冻操作涉及的单据（行），转成 ap_freezelog 保存
 */
public class FreezeLogVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 单据实体
     */
    private String billType;

    private String billNo;

    /**
     * billId and billEntryId are boxed Longs, and a null entry id marks a whole-bill record.
     */
    private Long billId;

    /**
     * 单据行，整单冻结时为 null
     */
    private Long billEntryId;

    /**
     * 行号
     */
    private String lineNo;

    /**
     * 组织
     */
    private Long org;

    /**
     * 往来类型
     */
    private String asstactType;

    /**
     * 往来户
     */
    private Long asstactId;

    /**
     * 冻结操作：allfreeze 冻结，unfreeze 解冻
     */
    private String businessOp;

    /**
     * 操作范围，见 OpRangeEnum
     */
    private String opRange;

    /**
     * 操作方式：manual 手工，auto 自动
     */
    private String opType;

    /**
     * 冻结原因
     */
    private String freezeReason;

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getBillEntryId() {
        return billEntryId;
    }

    /**
     * Leave this null for a whole-bill freeze; setting an id makes the record row-level.
     */
    public void setBillEntryId(Long billEntryId) {
        this.billEntryId = billEntryId;
    }

    public String getLineNo() {
        return lineNo;
    }

    /**
     * The row number is stored as text, not as a number.
     */
    public void setLineNo(String lineNo) {
        this.lineNo = lineNo;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public String getAsstactType() {
        return asstactType;
    }

    public void setAsstactType(String asstactType) {
        this.asstactType = asstactType;
    }

    public Long getAsstactId() {
        return asstactId;
    }

    /**
     * The id only makes sense together with asstactType, which says what kind of party it refers
     * to.
     */
    public void setAsstactId(Long asstactId) {
        this.asstactId = asstactId;
    }

    public String getBusinessOp() {
        return businessOp;
    }

    /**
     * Accepts any string; only allfreeze and unfreeze are the documented values.
     */
    public void setBusinessOp(String businessOp) {
        this.businessOp = businessOp;
    }

    public String getOpRange() {
        return opRange;
    }

    /**
     * Takes the OpRangeEnum value as a string; no conversion or check happens here.
     */
    public void setOpRange(String opRange) {
        this.opRange = opRange;
    }

    public String getOpType() {
        return opType;
    }

    /**
     * Accepts any string; only manual and auto are the documented values.
     */
    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getFreezeReason() {
        return freezeReason;
    }

    public void setFreezeReason(String freezeReason) {
        this.freezeReason = freezeReason;
    }
}
