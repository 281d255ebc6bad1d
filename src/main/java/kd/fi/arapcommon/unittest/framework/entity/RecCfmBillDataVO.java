/*
 * Holds the header-level values of a bill. The organization and the payment property are kept as
 * platform DynamicObject records, while the currency is kept only as a Long id. Setters return
 * this, so a header is built by chaining calls from New(). Every field except billStatus starts as
 * null.
 */
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class RecCfmBillDataVO {

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 结算组织
     */
    private DynamicObject org;

    /**
     * 币别
     */
    private Long currency;

    /**
     * Stored as a free String; nothing in this class limits which values it may take.
     */
    private String quotation;

    /**
     * 汇率
     */
    private BigDecimal exchangerate;

    /**
     * 价税合计
     */
    private BigDecimal pricetaxTotal;

    /**
     * Kept as a whole DynamicObject record rather than an id, so callers must pass a loaded
     * record.
     */
    private DynamicObject payproperty;

    /**
     * 单据状态，默认已审核
     */
    private String billStatus = "C";

    public static RecCfmBillDataVO New() {
        return new RecCfmBillDataVO();
    }

    public DynamicObject getOrg() {
        return this.org;
    }

    public RecCfmBillDataVO setOrg(DynamicObject org) {
        this.org = org;
        return this;
    }

    /**
     * Null until setCurrency is called; unboxing the result into a long before that throws
     * NullPointerException.
     */
    public Long getCurrency() {
        return this.currency;
    }

    public String getBillNo() {
        return this.billNo;
    }

    public RecCfmBillDataVO setBillNo(String billNo) {
        this.billNo = billNo;
        return this;
    }

    public RecCfmBillDataVO setCurrency(Long currency) {
        this.currency = currency;
        return this;
    }

    public String getQuotation() {
        return this.quotation;
    }

    public RecCfmBillDataVO setQuotation(String quotation) {
        this.quotation = quotation;
        return this;
    }

    /**
     * Null until set. Nothing here ties it to the currency or to the price-tax total.
     */
    public BigDecimal getExchangerate() {
        return exchangerate;
    }

    public RecCfmBillDataVO setExchangerate(BigDecimal exchangerate) {
        this.exchangerate = exchangerate;
        return this;
    }

    public BigDecimal getPricetaxTotal() {
        return this.pricetaxTotal;
    }

    public RecCfmBillDataVO setPricetaxTotal(BigDecimal pricetaxTotal) {
        this.pricetaxTotal = pricetaxTotal;
        return this;
    }

    /**
     * Defaults to "C". ApInvoiceBillTestHelper.pushInvoice treats the same value, or an empty
     * status, as the signal to submit and audit.
     */
    public String getBillStatus() {
        return this.billStatus;
    }

    public RecCfmBillDataVO setBillStatus(String billStatus) {
        this.billStatus = billStatus;
        return this;
    }

    public DynamicObject getPayproperty() {
        return this.payproperty;
    }

    public RecCfmBillDataVO setPayproperty(DynamicObject payproperty) {
        this.payproperty = payproperty;
        return this;
    }
}
