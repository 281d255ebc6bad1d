package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Builder-style value object for one row of a payment-application (ap_payapply) test bill.
 * Setters return this for chaining after New().
 */
public class PayApplyBillDataDetailVO {

    /**
     * 序号
     */
    private int seq;

    /**
     * 应付金额（申请金额）
     */
    private BigDecimal priceTaxTotal;

    /**
     * 结算方式
     */
    private DynamicObject settlementType;

    /**
     * Static factory that starts a setter chain on a fresh object.
     */
    public static PayApplyBillDataDetailVO New() {
        // Fresh row: seq 0, with amount and settlement type null.
        return new PayApplyBillDataDetailVO();
    }

    public int getSeq() {
        return this.seq;
    }

    public PayApplyBillDataDetailVO setSeq(int seq) {
        this.seq = seq;
        return this;
    }

    public BigDecimal getPriceTaxTotal() {
        return this.priceTaxTotal;
    }

    public PayApplyBillDataDetailVO setPriceTaxTotal(BigDecimal priceTaxTotal) {
        this.priceTaxTotal = priceTaxTotal;
        return this;
    }

    public DynamicObject getSettlementType() {
        return this.settlementType;
    }

    /**
     * Takes the loaded settlement-type object; the header has no such field, so each row carries
     * its own.
     */
    public PayApplyBillDataDetailVO setSettlementType(DynamicObject settlementType) {
        this.settlementType = settlementType;
        return this;
    }
}
