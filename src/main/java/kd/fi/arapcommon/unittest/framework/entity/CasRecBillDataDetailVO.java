package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

/**
 * Builder-style value object for one row of a receipt (cas_recbill) test bill. Setters
 * return this for chaining after New().
 */
public class CasRecBillDataDetailVO {

    /**
     * 序号
     */
    private int seq;

    /**
     * 应收金额
     */
    private BigDecimal priceTaxTotal;

    /**
     * 核心单据编号
     */
    private String corebillno = "";

    /**
     * 核心单据行号
     */
    private Long corebillentryseq = 0L;

    /**
     * Static factory that starts a setter chain on a fresh object.
     */
    public static CasRecBillDataDetailVO New() {
        // Each call returns a distinct instance, so rows built in a loop never share state.
        return new CasRecBillDataDetailVO();
    }

    public int getSeq() {
        return this.seq;
    }

    public CasRecBillDataDetailVO setSeq(int seq) {
        this.seq = seq;
        return this;
    }

    public BigDecimal getPriceTaxTotal() {
        return this.priceTaxTotal;
    }

    public CasRecBillDataDetailVO setPriceTaxTotal(BigDecimal priceTaxTotal) {
        this.priceTaxTotal = priceTaxTotal;
        return this;
    }

    /**
     * Starts as the empty string rather than null until setCorebillno is called.
     */
    public String getCorebillno() {
        return this.corebillno;
    }

    public CasRecBillDataDetailVO setCorebillno(String corebillno) {
        this.corebillno = corebillno;
        return this;
    }

    /**
     * Defaults to 0L, so unboxing is safe unless a setter passed null.
     */
    public Long getCorebillentryseq() {
        return this.corebillentryseq;
    }

    public CasRecBillDataDetailVO setCorebillentryseq(Long corebillentryseq) {
        this.corebillentryseq = corebillentryseq;
        return this;
    }
}
