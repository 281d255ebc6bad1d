/*
 * Serializable, mutable holder for one entry of a core bill and the figures computed against it.
 * It holds the ids of the bill, entry, source bill, org, supplier, material and currency, the
 * entry's amount and received-quantity figures, running totals, and flags and precisions. It has
 * no logic: callers fill it through setters and read it back, so every rule about its totals lies
 * in how they update it. The running totals start at zero so they can be added to at once, while
 * coreBillAmt and coreBaseQtyUp stay null until set.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Every field is a primitive, a String, a Long or a BigDecimal, all of which are Serializable, so
 * an instance can be serialized without extra handling.
 */
public class CoreBillInfo implements Serializable {
    /**
     * 源单ID
     */
    private Long billId;
    /**
     * 核心费用单ID
     */
    private Long coreBillId;
    /**
     * 核心费用单分录ID
     */
    private Long coreBillEntryId;
    /**
     * 核心费用单分录序号
     */
    private int coreBillEntrySeq;

    /**
     * Read and written only through its accessors; toString leaves it out, along with conmBillAmt,
     * conmSumAmt, both precisions and isDiffCurrency, so those six values never appear in logged
     * output.
     */
    private String conmBillNo;

    /**
     * 核心费用单类型
     */
    private String coreBillType;
    /**
     * 组织
     */
    private Long orgId;
    /**
     * 供应商
     */
    private Long supplierId;
    /**
     * 本次应付金额（价税合计）
     */
    private BigDecimal coreBillAmt;
    /**
     * 累计基本单位实到总率
     */
    private BigDecimal coreBaseQtyUp;

    /**
     * 累计应付总额（价税合计）
     */
    private BigDecimal sumAmt = BigDecimal.ZERO;
    /**
     * 累计基本单位数量
     */
    private BigDecimal sumBaseQty = BigDecimal.ZERO;
    /**
     * 币别
     */
    private Long currencyId;

    /**
     * Read through isAllowOverPay() and written through setAllowOverPay(), so bean-style tools see
     * a property named allowOverPay; it is false until set.
     */
    private boolean isAllowOverPay;

    /**
     * Starts at zero, like the other running totals, so callers can call add on it without a null
     * check; passing null to its setter would undo that.
     */
    private BigDecimal sumPrePayAmt = BigDecimal.ZERO;

    private Long sourceBillId;

    private Long materialId;

    /**
     * Uses the same is/set accessor pair as isAllowOverPay and is false until set.
     */
    private boolean isPlanSettle;

    /**
     * conmBillAmt and conmSumAmt also start at zero rather than null.
     */
    private BigDecimal conmBillAmt = BigDecimal.ZERO;

    private BigDecimal conmSumAmt = BigDecimal.ZERO;

    /**
     * Both precisions are plain ints and read 0 until set; nothing in this class applies them to
     * the amounts or quantities, so any rounding is up to the caller.
     */
    private int amtPrecision;
    private int qtyPrecision;

    /**
     * Same is/set accessor pattern, false until set.
     */
    private boolean isDiffCurrency;



    /**
     * Returns the pending payment amount declared below the setter; Java allows accessors before
     * the field, and its zero initializer still runs when the object is built.
     */
    public BigDecimal getPreparePayAmt() {
        return preparePayAmt;
    }

    public void setPreparePayAmt(BigDecimal preparePayAmt) {
        this.preparePayAmt = preparePayAmt;
    }

    //核心费用单对付款申请单的待付金额
    private BigDecimal preparePayAmt = BigDecimal.ZERO;

    public Long getCoreBillId() {
        return coreBillId;
    }

    public void setCoreBillId(Long coreBillId) {
        this.coreBillId = coreBillId;
    }

    public Long getCoreBillEntryId() {
        return coreBillEntryId;
    }

    public void setCoreBillEntryId(Long coreBillEntryId) {
        this.coreBillEntryId = coreBillEntryId;
    }


    /**
     * The sequence is a primitive int, so an entry whose sequence was never set reads 0, not null.
     */
    public int getCoreBillEntrySeq() {
        return coreBillEntrySeq;
    }

    public void setCoreBillEntrySeq(int coreBillEntrySeq) {
        this.coreBillEntrySeq = coreBillEntrySeq;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(Long supplierId) {
        this.supplierId = supplierId;
    }

    public BigDecimal getCoreBillAmt() {
        return coreBillAmt;
    }

    /**
     * Setters store the value as given, including null, with no check or scaling; BigDecimal is
     * immutable, so sharing the instance with the caller is harmless.
     */
    public void setCoreBillAmt(BigDecimal coreBillAmt) {
        this.coreBillAmt = coreBillAmt;
    }

    public BigDecimal getCoreBaseQtyUp() {
        return coreBaseQtyUp;
    }

    public void setCoreBaseQtyUp(BigDecimal coreBaseQtyUp) {
        this.coreBaseQtyUp = coreBaseQtyUp;
    }

    public BigDecimal getSumAmt() {
        return sumAmt;
    }

    /**
     * Replaces the running total outright; to accumulate, a caller reads getSumAmt, adds, and sets
     * the result back, so 100 plus a new 25 is stored as 125.
     */
    public void setSumAmt(BigDecimal sumAmt) {
        this.sumAmt = sumAmt;
    }

    public BigDecimal getSumBaseQty() {
        return sumBaseQty;
    }

    public void setSumBaseQty(BigDecimal sumBaseQty) {
        this.sumBaseQty = sumBaseQty;
    }

    public boolean isAllowOverPay(){
        return isAllowOverPay;
    }

    public void setAllowOverPay(boolean allowOverPay) {
        isAllowOverPay = allowOverPay;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getSumPrePayAmt() {
        return sumPrePayAmt;
    }

    public void setSumPrePayAmt(BigDecimal sumPrePayAmt) {
        this.sumPrePayAmt = sumPrePayAmt;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public boolean isPlanSettle(){
        return isPlanSettle;
    }

    public void  setPlanSettle(boolean planSettle) {
        isPlanSettle = planSettle;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public String getCoreBillType() {
        return coreBillType;
    }

    public void setCoreBillType(String coreBillType) {
        this.coreBillType = coreBillType;
    }

    public String getConmBillNo() {
        return conmBillNo;
    }

    public void setConmBillNo(String conmBillNo) {
        this.conmBillNo = conmBillNo;
    }

    public BigDecimal getConmBillAmt() {
        return conmBillAmt;
    }

    public void setConmBillAmt(BigDecimal conmBillAmt) {
        this.conmBillAmt = conmBillAmt;
    }

    public BigDecimal getConmSumAmt() {
        return conmSumAmt;
    }

    public void setConmSumAmt(BigDecimal conmSumAmt) {
        this.conmSumAmt = conmSumAmt;
    }

    public int getAmtPrecision() {
        return amtPrecision;
    }

    public void setAmtPrecision(int amtPrecicion) {
        this.amtPrecision = amtPrecicion;
    }

    public int getQtyPrecision() {
        return qtyPrecision;
    }

    public void setQtyPrecision(int qtyPrecision) {
        this.qtyPrecision = qtyPrecision;
    }

    public boolean isDiffCurrency() {
        return isDiffCurrency;
    }

    public void setDiffCurrency(boolean diffCurrency) {
        isDiffCurrency = diffCurrency;
    }

    @Override
    public String toString() {
        // Prints eighteen of the class's twenty-four fields, quoting only coreBillType; null
        // fields print as the word null.
        return "CoreBillInfo{" +
                "billId=" + billId +
                ", coreBillId=" + coreBillId +
                ", coreBillEntryId=" + coreBillEntryId +
                ", coreBillEntrySeq=" + coreBillEntrySeq +
                ", coreBillType='" + coreBillType + '\'' +
                ", orgId=" + orgId +
                ", supplierId=" + supplierId +
                ", coreBillAmt=" + coreBillAmt +
                ", coreBaseQtyUp=" + coreBaseQtyUp +
                ", sumAmt=" + sumAmt +
                ", sumBaseQty=" + sumBaseQty +
                ", currencyId=" + currencyId +
                ", isAllowOverPay=" + isAllowOverPay +
                ", sumPrePayAmt=" + sumPrePayAmt +
                ", sourceBillId=" + sourceBillId +
                ", materialId=" + materialId +
                ", isPlanSettle=" + isPlanSettle +
                ", preparePayAmt=" + preparePayAmt +
                '}';
    }
}
