package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Builder-style value object for the header of an accrued-payable (ap_busbill) test bill. Setters return this for
 * chaining; a null currency, exchange rate, payment property or status falls back to the
 * provider's defaults (CNY, 1, the default property, "C").
 */
public class BusApBillDataVO {

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 结算组织
     */
    private DynamicObject org;

    /**
     * 币别id
     */
    private Long currency;

    /**
     * 汇率
     */
    private BigDecimal exchangerate;

    /**
     * 价税合计
     */
    private BigDecimal pricetaxTotal;

    /**
     * 款项性质
     */
    private DynamicObject payProperty;

    /**
     * 单据状态
     */
    private String billStatus;

    /**
     * Static factory that starts a setter chain on a fresh object.
     */
    public static BusApBillDataVO New() {
        // Same as the constructor; every field starts null.
        return new BusApBillDataVO();
    }

    public String getBillNo() {
        return this.billNo;
    }

    public BusApBillDataVO setBillNo(String billNo) {
        this.billNo = billNo;
        return this;
    }

    public DynamicObject getOrg() {
        return this.org;
    }

    public BusApBillDataVO setOrg(DynamicObject org) {
        this.org = org;
        return this;
    }

    /**
     * An id, unlike org and payProperty, which are held as DynamicObjects; null selects CNY.
     */
    public Long getCurrency() {
        return this.currency;
    }

    public BusApBillDataVO setCurrency(Long currency) {
        this.currency = currency;
        return this;
    }

    public BigDecimal getExchangerate() {
        return this.exchangerate;
    }

    public BusApBillDataVO setExchangerate(BigDecimal exchangerate) {
        this.exchangerate = exchangerate;
        return this;
    }

    public BigDecimal getPricetaxTotal() {
        return this.pricetaxTotal;
    }

    /**
     * The header total is held apart from the rows, and nothing here checks it against them.
     */
    public BusApBillDataVO setPricetaxTotal(BigDecimal pricetaxTotal) {
        this.pricetaxTotal = pricetaxTotal;
        return this;
    }

    public DynamicObject getPayProperty() {
        return this.payProperty;
    }

    public BusApBillDataVO setPayProperty(DynamicObject payProperty) {
        this.payProperty = payProperty;
        return this;
    }

    public String getBillStatus() {
        return this.billStatus;
    }

    public BusApBillDataVO setBillStatus(String billStatus) {
        this.billStatus = billStatus;
        return this;
    }
}
