package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Builder-style value object for the header of a receipt (cas_recbill) test bill. Setters
 * return this for chaining after New(); the status defaults to "D" (paid), as the settle checks expect.
 */
public class CasRecBillDataVO {

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 收款组织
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
     * 收款金额
     */
    private BigDecimal pricetaxTotal;

    /**
     * 付款人，为空时取默认客户
     */
    private DynamicObject asstact;

    /**
     * 单据状态
     */
    private String status = "D";

    /**
     * Static factory that starts a setter chain on a fresh object.
     */
    public static CasRecBillDataVO New() {
        return new CasRecBillDataVO();
    }

    public String getBillNo() {
        return this.billNo;
    }

    public CasRecBillDataVO setBillNo(String billNo) {
        this.billNo = billNo;
        return this;
    }

    public DynamicObject getOrg() {
        return this.org;
    }

    public CasRecBillDataVO setOrg(DynamicObject org) {
        this.org = org;
        return this;
    }

    public Long getCurrency() {
        return this.currency;
    }

    public CasRecBillDataVO setCurrency(Long currency) {
        this.currency = currency;
        return this;
    }

    public String getQuotation() {
        return this.quotation;
    }

    public BigDecimal getExchangerate() {
        return this.exchangerate;
    }

    public CasRecBillDataVO setExchangerate(BigDecimal exchangerate) {
        this.exchangerate = exchangerate;
        return this;
    }

    public CasRecBillDataVO setPricetaxTotal(BigDecimal pricetaxTotal) {
        this.pricetaxTotal = pricetaxTotal;
        return this;
    }

    public DynamicObject getAsstact() {
        return this.asstact;
    }

    public CasRecBillDataVO setAsstact(DynamicObject asstact) {
        this.asstact = asstact;
        return this;
    }

    public String getStatus() {
        return this.status;
    }

    public CasRecBillDataVO setStatus(String status) {
        this.status = status;
        return this;
    }
}
