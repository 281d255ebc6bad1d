package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

/**
 * Builder-style value object for the header of a payment-application (ap_payapply) test
 * bill. Setters return this for chaining after New().
 */
public class PayApplyBillDataVO {

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 结算币别id
     */
    private Long currency;

    /**
     * 汇率
     */
    private BigDecimal exchangerate;

    /**
     * 申请金额（表头）
     */
    private BigDecimal pricetaxTotal;

    /**
     * Static factory that starts a setter chain on a fresh object.
     */
    public static PayApplyBillDataVO New() {
        // Fresh header; every field is null until set, with no quotation or status default as the
        // cas headers have.
        return new PayApplyBillDataVO();
    }

    public String getBillNo() {
        return this.billNo;
    }

    public PayApplyBillDataVO setBillNo(String billNo) {
        this.billNo = billNo;
        return this;
    }

    public Long getCurrency() {
        return this.currency;
    }

    public PayApplyBillDataVO setCurrency(Long currency) {
        this.currency = currency;
        return this;
    }

    public BigDecimal getExchangerate() {
        return this.exchangerate;
    }

    public PayApplyBillDataVO setExchangerate(BigDecimal exchangerate) {
        this.exchangerate = exchangerate;
        return this;
    }

    public BigDecimal getPricetaxTotal() {
        return this.pricetaxTotal;
    }

    /**
     * Stored as given and not summed from rows, so rows of 60 and 40 do not set it to 100.
     */
    public PayApplyBillDataVO setPricetaxTotal(BigDecimal pricetaxTotal) {
        this.pricetaxTotal = pricetaxTotal;
        return this;
    }
}
