/*
 * Settlement bill types with their stored lowercase codes, covering receivable and payable kinds,
 * payment and advance bills, opening prepaid and pre-received balances, and month-end liquidation.
 * Constant names and codes differ in places, for example FEE for expense payable and PAID for
 * opening prepayment, so match on getValue rather than on name().
 */
package kd.fi.arapcommon.enums;

/**
 * description: 结算单据类型 <br/>
 */
public enum SettleBillTypeEnum {

    /**
     * 标准应收
     */
    STANDARD("standard"),

    /**
     * 费用应收
     */
    EXPENSE("expense"),

    /**
     * 其他应收
     */
    OTHERAR("otherar"),

    /**
     * 借款应收
     */
    ARBORROW("arborrow"),

    /**
     * 采购应付
     */
    PURCHASE("purchase"),

    /**
     * 费用应付
     */
    FEE("fee"),

    /**
     * 其他应付
     */
    OTHERAP("otherap"),

    /**
     * 借款应付
     */
    APBORROW("apborrow"),

    /**
     * 采购费用应付
     */
    PURFEEAP("purfeeap"),

    /**
     * 采购付款
     */
    APPAY("appay"),

    /**
     * 费用付款
     */
    OTHERPAY("otherpay"),

    /**
     * 预付款
     */
    ADVPAY("advpay"),

    /**
     * 预收款
     */
    ADVREC("advrec"),

    /**
     * 期初预付
     */
    PAID("paid"),

    /**
     * 期初预收
     */
    RECEIVED("received"),

    /**
     * 月末清算
     */
    LIQUIDATION("liquidation");

    private final String value;

    SettleBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
