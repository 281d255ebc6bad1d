/*
 * Holds the header values for building a receivable test bill: a caller starts from New(), chains
 * setters that each assign one field and return the same object, and reads the values back through
 * the getters. Only quotation and billStatus start with a value; every other field stays null
 * until its setter runs, so any reader of org, customer, currency, rate or amounts must be ready
 * for null.
 */
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Builder-style value object for the header of a receivable (ar_finarbill) test bill. Setters
 * return this for chaining after New(); the status defaults to "C" (saved as "B", then audited).
 */
public class FinArBillDataVO {

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 结算组织
     */
    private DynamicObject org;

    /**
     * 客户，为空时取默认客户
     */
    private DynamicObject customer;

    /**
     * 往来户
     */
    private DynamicObject asst;

    /**
     * 单据类型
     */
    private DynamicObject billType;

    /**
     * 业务类型
     */
    private DynamicObject bizeType;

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
    public static FinArBillDataVO New() {
        // Each call makes a new object, so two setter chains never share field values.
        return new FinArBillDataVO();
    }

    public String getBillNo() {
        return this.billNo;
    }

    /**
     * Setters store the value as given with no checks; passing null clears a value set earlier in
     * the chain.
     */
    public FinArBillDataVO setBillNo(String billNo) {
        this.billNo = billNo;
        return this;
    }

    public DynamicObject getOrg() {
        return this.org;
    }

    /**
     * The DynamicObject is kept by reference, not copied, so later changes to it show through
     * getOrg.
     */
    public FinArBillDataVO setOrg(DynamicObject org) {
        this.org = org;
        return this;
    }

    public DynamicObject getCustomer() {
        return this.customer;
    }

    public FinArBillDataVO setCustomer(DynamicObject customer) {
        this.customer = customer;
        return this;
    }

    public DynamicObject getAsst() {
        return this.asst;
    }

    public FinArBillDataVO setAsst(DynamicObject asst) {
        this.asst = asst;
        return this;
    }

    public DynamicObject getBillType() {
        return this.billType;
    }

    public FinArBillDataVO setBillType(DynamicObject billType) {
        this.billType = billType;
        return this;
    }

    public DynamicObject getBizeType() {
        return this.bizeType;
    }

    public FinArBillDataVO setBizeType(DynamicObject bizeType) {
        this.bizeType = bizeType;
        return this;
    }

    public Long getCurrency() {
        return this.currency;
    }

    /**
     * The currency is held as an id, not as a loaded object, and may be null.
     */
    public FinArBillDataVO setCurrency(Long currency) {
        this.currency = currency;
        return this;
    }

    /**
     * No setter exists for quotation, so every object of this class keeps the default "0".
     */
    public String getQuotation() {
        return this.quotation;
    }

    public BigDecimal getExchangerate() {
        return this.exchangerate;
    }

    /**
     * The rate is stored unscaled and unchecked; zero or negative values pass through unchanged.
     */
    public FinArBillDataVO setExchangerate(BigDecimal exchangerate) {
        this.exchangerate = exchangerate;
        return this;
    }

    public BigDecimal getPricetaxTotal() {
        return this.pricetaxTotal;
    }

    public FinArBillDataVO setPricetaxTotal(BigDecimal pricetaxTotal) {
        this.pricetaxTotal = pricetaxTotal;
        return this;
    }

    public DynamicObject getPayproperty() {
        return this.payproperty;
    }

    public FinArBillDataVO setPayproperty(DynamicObject payproperty) {
        this.payproperty = payproperty;
        return this;
    }

    public FinArBillDataVO setSettleVersion(String settleVersion) {
        this.settleVersion = settleVersion;
        return this;
    }

    public String getBillStatus() {
        return this.billStatus;
    }

    /**
     * Overrides the default billStatus of "C"; the string is stored without checking it against
     * any set of statuses.
     */
    public FinArBillDataVO setBillStatus(String billStatus) {
        this.billStatus = billStatus;
        return this;
    }
}
