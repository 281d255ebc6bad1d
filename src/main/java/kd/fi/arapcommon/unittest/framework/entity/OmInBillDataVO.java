package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Builder-style value object for the header of an outsourcing inbound test bill: a
 * completion inbound (im_mdc_omcmplinbill) or an outsourcing inbound (im_mdc_ominbill), as
 * billEntity says. Setters return this for chaining after New(); empty values fall back to the
 * provider's defaults.
 */
public class OmInBillDataVO {

    /**
     * 单据实体（im_mdc_omcmplinbill 或 im_mdc_ominbill）
     */
    private String billEntity = "im_mdc_omcmplinbill";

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
     * Static factory that starts a setter chain on a fresh object.
     */
    public static OmInBillDataVO New() {
        // Fresh header with billEntity "im_mdc_omcmplinbill"; every other field starts null.
        return new OmInBillDataVO();
    }

    public String getBillEntity() {
        return this.billEntity;
    }

    /**
     * No check is made here, so a value other than the two entity names is stored as given.
     */
    public OmInBillDataVO setBillEntity(String billEntity) {
        this.billEntity = billEntity;
        return this;
    }

    public String getBillNo() {
        return this.billNo;
    }

    public OmInBillDataVO setBillNo(String billNo) {
        this.billNo = billNo;
        return this;
    }

    public String getBillStatus() {
        return this.billStatus;
    }

    /**
     * Starts null, unlike the fixed "C" default of the AP and AR headers.
     */
    public OmInBillDataVO setBillStatus(String billStatus) {
        this.billStatus = billStatus;
        return this;
    }

    public String getBizTypeNumber() {
        return this.bizTypeNumber;
    }

    public OmInBillDataVO setBizTypeNumber(String bizTypeNumber) {
        this.bizTypeNumber = bizTypeNumber;
        return this;
    }

    public String getInvSchemeNumber() {
        return this.invSchemeNumber;
    }

    public OmInBillDataVO setInvSchemeNumber(String invSchemeNumber) {
        this.invSchemeNumber = invSchemeNumber;
        return this;
    }

    public DynamicObject getSettleCurrency() {
        return this.settleCurrency;
    }

    public OmInBillDataVO setSettleCurrency(DynamicObject settleCurrency) {
        this.settleCurrency = settleCurrency;
        return this;
    }

    public BigDecimal getExchangeRate() {
        return this.exchangeRate;
    }

    /**
     * Null until set; the rate is held apart from settleCurrency, and setting one does not adjust
     * the other.
     */
    public OmInBillDataVO setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
        return this;
    }
}
