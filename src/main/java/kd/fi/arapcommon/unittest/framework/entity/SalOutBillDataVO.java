package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Builder-style value object for the header of a sales-outbound (im_saloutbill) test bill.
 * Setters return this for chaining after New(); empty values fall back to the provider's
 * defaults (business type and inventory scheme "210", status "A", CNY at rate 1).
 */
public class SalOutBillDataVO {

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 库存组织
     */
    private DynamicObject org;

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
    public static SalOutBillDataVO New() {
        return new SalOutBillDataVO();
    }

    public String getBillNo() {
        return this.billNo;
    }

    public SalOutBillDataVO setBillNo(String billNo) {
        this.billNo = billNo;
        return this;
    }

    public DynamicObject getOrg() {
        return this.org;
    }

    public SalOutBillDataVO setOrg(DynamicObject org) {
        this.org = org;
        return this;
    }

    public String getBillStatus() {
        return this.billStatus;
    }

    public SalOutBillDataVO setBillStatus(String billStatus) {
        this.billStatus = billStatus;
        return this;
    }

    /**
     * This class has no setter for it, so it always returns null and the provider's default
     * business type applies.
     */
    public String getBizTypeNumber() {
        return this.bizTypeNumber;
    }

    /**
     * Also never set in this class, so the provider's default inventory scheme is always used.
     */
    public String getInvSchemeNumber() {
        return this.invSchemeNumber;
    }

    public DynamicObject getSettleCurrency() {
        return this.settleCurrency;
    }

    /**
     * If left null, the provider's CNY default applies. A foreign currency is paired with its
     * rate, as the USD helper does with 6.045.
     */
    public SalOutBillDataVO setSettleCurrency(DynamicObject settleCurrency) {
        this.settleCurrency = settleCurrency;
        return this;
    }

    public BigDecimal getExchangeRate() {
        return this.exchangeRate;
    }

    public SalOutBillDataVO setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
        return this;
    }
}
