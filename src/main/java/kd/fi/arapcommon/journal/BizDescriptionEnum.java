package kd.fi.arapcommon.journal;

/**
 * 日记账业务描述，以枚举名存入日记账的 bizdescription
 */
public enum BizDescriptionEnum {

    /**
     * 财务单据
     */
    fin,

    /**
     * 业务单据（暂估）
     */
    bus,

    /**
     * 付款
     */
    pay,

    /**
     * 预付款（付款类型业务类别 202）
     */
    paid,

    /**
     * 收款
     */
    rec,

    /**
     * 预收款（收款类型业务类别 101）
     */
    received,

    /**
     * 财务单据结算
     */
    fin_woff,

    /**
     * 付款结算
     */
    pay_woff,

    /**
     * 预付款结算
     */
    paid_woff,

    /**
     * 收款结算
     */
    rec_woff,

    /**
     * 预收款结算
     */
    received_woff
}
