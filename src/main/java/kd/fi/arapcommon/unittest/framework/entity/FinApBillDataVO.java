/*
 * Carries the header values of a payable test bill, from organisation and supplier to currency,
 * rate, total, payment property, settle version and status. It only stores what setters hand it
 * and returns it through getters; no value is checked or derived, so the total set here does not
 * depend on any detail rows. Each setter changes and returns the same instance for chaining after
 * New().
 */
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Builder-style value object for the header of a payable (ap_finapbill) test bill. Setters
 * return this for chaining after New(); the status defaults to "C" (saved as "B", then audited).
 */
public class FinApBillDataVO {

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 结算组织
     */
    private DynamicObject org;

    /**
     * 供应商，为空时取默认供应商
     */
    private DynamicObject supplier;

    /**
     * 币别id
     */
    private Long currency;

    /**
     * 换算方式，直接汇率
     */
    private String quotation = "0";

    /**
     * 汇率
     */
    private BigDecimal exchangerate;

    /**
     * 价税合计
     */
    private BigDecimal pricetaxTotal;

    /**
     * 款项性质，为空时取默认款项性质
     */
    private DynamicObject payproperty;

    /**
     * 结算版本
     */
    private String settleVersion;

    /**
     * 单据状态，默认已审核
     */
    private String billStatus = "C";

    /**
     * Static factory that starts a setter chain on a fresh object.
     */
    public static FinApBillDataVO New() {
        // Same as the no-argument constructor; a new header starts with quotation "0", billStatus
        // "C" and every other field null.
        return new FinApBillDataVO();
    }

    public String getBillNo() {
        return this.billNo;
    }

    public FinApBillDataVO setBillNo(String billNo) {
        this.billNo = billNo;
        return this;
    }

    public DynamicObject getOrg() {
        return this.org;
    }

    public FinApBillDataVO setOrg(DynamicObject org) {
        this.org = org;
        return this;
    }

    public DynamicObject getSupplier() {
        return this.supplier;
    }

    public FinApBillDataVO setSupplier(DynamicObject supplier) {
        this.supplier = supplier;
        return this;
    }

    public Long getCurrency() {
        return this.currency;
    }

    public FinApBillDataVO setCurrency(Long currency) {
        this.currency = currency;
        return this;
    }

    /**
     * No setter exists for quotation, so this returns "0" on every instance of this class.
     */
    public String getQuotation() {
        return this.quotation;
    }

    public BigDecimal getExchangerate() {
        return this.exchangerate;
    }

    public FinApBillDataVO setExchangerate(BigDecimal exchangerate) {
        this.exchangerate = exchangerate;
        return this;
    }

    /**
     * Returns exactly what setPricetaxTotal stored, or null if it was never called; it is not
     * summed from rows.
     */
    public BigDecimal getPricetaxTotal() {
        return this.pricetaxTotal;
    }

    public FinApBillDataVO setPricetaxTotal(BigDecimal pricetaxTotal) {
        this.pricetaxTotal = pricetaxTotal;
        return this;
    }

    public DynamicObject getPayproperty() {
        return this.payproperty;
    }

    public FinApBillDataVO setPayproperty(DynamicObject payproperty) {
        this.payproperty = payproperty;
        return this;
    }

    public String getSettleVersion() {
        return this.settleVersion;
    }

    /**
     * settleVersion has no default, so it stays null unless set here.
     */
    public FinApBillDataVO setSettleVersion(String settleVersion) {
        this.settleVersion = settleVersion;
        return this;
    }

    public String getBillStatus() {
        return this.billStatus;
    }

    /**
     * Overrides the "C" default; a null passed here is stored as is.
     */
    public FinApBillDataVO setBillStatus(String billStatus) {
        this.billStatus = billStatus;
        return this;
    }
}
