package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Value object for the header of a purchase-inbound (im_purinbill) test bill. Setters return
 * this for chaining; empty values fall back to the provider's defaults (business type and
 * inventory scheme "110", status "A", CNY at rate 1).
 */
public class PurInBillDataVO {

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 单据状态
     */
    private String billStatus;

    /**
     * 业务类型编码
     */
    private String bizTypeNumber;

    /**
     * 库存事务编码
     */
    private String invSchemeNumber;

    /**
     * 结算币别
     */
    private DynamicObject settleCurrency;

    /**
     * 汇率
     */
    private BigDecimal exchangeRate;

    /**
     * All fields start null; with no New() here, chains start from the constructor.
     */
    public String getBillNo() {
        return this.billNo;
    }

    public PurInBillDataVO setBillNo(String billNo) {
        this.billNo = billNo;
        return this;
    }

    public String getBillStatus() {
        return this.billStatus;
    }

    /**
     * Null until set; no status default is assigned in this class.
     */
    public PurInBillDataVO setBillStatus(String billStatus) {
        this.billStatus = billStatus;
        return this;
    }

    public String getBizTypeNumber() {
        return this.bizTypeNumber;
    }

    public PurInBillDataVO setBizTypeNumber(String bizTypeNumber) {
        this.bizTypeNumber = bizTypeNumber;
        return this;
    }

    public String getInvSchemeNumber() {
        return this.invSchemeNumber;
    }

    public PurInBillDataVO setInvSchemeNumber(String invSchemeNumber) {
        this.invSchemeNumber = invSchemeNumber;
        return this;
    }

    public DynamicObject getSettleCurrency() {
        return this.settleCurrency;
    }

    /**
     * The currency object is held apart from the rate; setting one does not adjust the other.
     */
    public PurInBillDataVO setSettleCurrency(DynamicObject settleCurrency) {
        this.settleCurrency = settleCurrency;
        return this;
    }

    public BigDecimal getExchangeRate() {
        return this.exchangeRate;
    }

    public PurInBillDataVO setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
        return this;
    }
}
