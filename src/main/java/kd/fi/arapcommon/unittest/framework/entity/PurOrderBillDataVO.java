package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Builder-style value object for the header of a purchase (pm_purorderbill) or outsourcing
 * order test bill. Setters return this for chaining after New().
 */
public class PurOrderBillDataVO {

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 采购组织
     */
    private DynamicObject org;

    /**
     * 结算币别id
     */
    private Long currency;

    /**
     * 汇率
     */
    private BigDecimal exchangeRate;

    /**
     * Static factory that starts a setter chain on a fresh object.
     */
    public static PurOrderBillDataVO New() {
        // Every field starts null, and any field left unset reaches the provider as null.
        return new PurOrderBillDataVO();
    }

    public String getBillNo() {
        return this.billNo;
    }

    public PurOrderBillDataVO setBillNo(String billNo) {
        this.billNo = billNo;
        return this;
    }

    public DynamicObject getOrg() {
        return this.org;
    }

    public PurOrderBillDataVO setOrg(DynamicObject org) {
        this.org = org;
        return this;
    }

    public Long getCurrency() {
        return this.currency;
    }

    /**
     * Takes the currency id, not the base-data object that the sales-side VOs take.
     */
    public PurOrderBillDataVO setCurrency(Long currency) {
        this.currency = currency;
        return this;
    }

    public BigDecimal getExchangeRate() {
        return this.exchangeRate;
    }

    /**
     * The CNY helpers pass 1 here, alongside the CNY currency id.
     */
    public PurOrderBillDataVO setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
        return this;
    }
}
