package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Builder-style value object for the header of a payment (cas_paybill) test bill. Setters
 * return this for chaining after New(); the status defaults to "D" (paid), as the settle checks expect.
 */
public class CasPayBillDataVO {

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 付款组织
     */
    private DynamicObject org;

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
     * 付款金额
     */
    private BigDecimal pricetaxTotal;

    /**
     * 收款人id，为空或 0 时取默认供应商
     */
    private Long asstactId;

    /**
     * 单据状态
     */
    private String status = "D";

    /**
     * Static factory that starts a setter chain on a fresh object.
     */
    public static CasPayBillDataVO New() {
        return new CasPayBillDataVO();
    }

    public String getBillNo() {
        return this.billNo;
    }

    public CasPayBillDataVO setBillNo(String billNo) {
        this.billNo = billNo;
        return this;
    }

    public DynamicObject getOrg() {
        return this.org;
    }

    public CasPayBillDataVO setOrg(DynamicObject org) {
        this.org = org;
        return this;
    }

    public Long getCurrency() {
        return this.currency;
    }

    public CasPayBillDataVO setCurrency(Long currency) {
        this.currency = currency;
        return this;
    }

    public String getQuotation() {
        return this.quotation;
    }

    public BigDecimal getExchangerate() {
        return this.exchangerate;
    }

    public CasPayBillDataVO setExchangerate(BigDecimal exchangerate) {
        this.exchangerate = exchangerate;
        return this;
    }

    public CasPayBillDataVO setPricetaxTotal(BigDecimal pricetaxTotal) {
        this.pricetaxTotal = pricetaxTotal;
        return this;
    }

    public Long getAsstactId() {
        return this.asstactId;
    }

    public CasPayBillDataVO setAsstactId(Long asstactId) {
        this.asstactId = asstactId;
        return this;
    }

    public String getStatus() {
        return this.status;
    }

    public CasPayBillDataVO setStatus(String status) {
        this.status = status;
        return this;
    }
}
