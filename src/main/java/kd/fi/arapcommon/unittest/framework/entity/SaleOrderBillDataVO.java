/*
 * Holds the header values of one sales-order test bill for the sales-order data provider, which
 * reads them through the getters. Each setter returns the same instance, so a header is built in
 * one chained expression. The tax flag starts false and every other field starts null.
 */
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Value object for the header of a sales-order (sm_salorder) test bill. Setters return this
 * for chaining; an empty org or currency falls back to the default org and CNY.
 */
public class SaleOrderBillDataVO {

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 单据类型编码（sm_SalesOrder_STD_BT_S 为赠品类型）
     */
    private String billType;

    /**
     * 单据状态
     */
    private String billStatus;

    /**
     * 销售组织
     */
    private DynamicObject org;

    /**
     * 结算币别
     */
    private DynamicObject currency;

    /**
     * 汇率
     */
    private BigDecimal exchangeRate;

    /**
     * 付款方式
     */
    private String payMode;

    /**
     * 是否含税
     */
    private boolean tax = false;

    /**
     * Returns whatever was last set, or null if no bill number was given.
     */
    public String getBillNo() {
        return this.billNo;
    }

    public SaleOrderBillDataVO setBillNo(String billNo) {
        this.billNo = billNo;
        return this;
    }

    public String getBillType() {
        return this.billType;
    }

    /**
     * The bill type is stored as a code string, not as a loaded bill-type object.
     */
    public SaleOrderBillDataVO setBillType(String billType) {
        this.billType = billType;
        return this;
    }

    public String getBillStatus() {
        return this.billStatus;
    }

    /**
     * SaleOrderTestHelper passes "C" here to build an audited order.
     */
    public SaleOrderBillDataVO setBillStatus(String billStatus) {
        this.billStatus = billStatus;
        return this;
    }

    /**
     * No method of this class assigns org, so the value read here stays null.
     */
    public DynamicObject getOrg() {
        return this.org;
    }

    /**
     * No method of this class assigns currency, so the value read here stays null.
     */
    public DynamicObject getCurrency() {
        return this.currency;
    }

    public BigDecimal getExchangeRate() {
        return this.exchangeRate;
    }

    public SaleOrderBillDataVO setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
        return this;
    }

    public String getPayMode() {
        return this.payMode;
    }

    public SaleOrderBillDataVO setPayMode(String payMode) {
        this.payMode = payMode;
        return this;
    }

    /**
     * False unless setTax(true) was called.
     */
    public boolean isTax() {
        return this.tax;
    }

    public SaleOrderBillDataVO setTax(boolean tax) {
        this.tax = tax;
        return this;
    }
}
