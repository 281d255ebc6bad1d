package kd.fi.arapcommon.consts;

/**
 * 单据冻结公共常量
 */
public class BillFreezeModel {
    // 冻结
    public static final String BAR_FREEZE ="bar_freeze";
    // 冻结
    public static final String BAR_FREEZE_OPKEY ="freeze";
    // 解冻
    public static final String BAR_UNFREEZE = "bar_unfreeze";
    // 解冻
    public static final String BAR_UNFREEZE_OPKEY = "unfreeze";
    // 冻结查询
    public static final String BAR_SEARCHLOG = "bar_searchlog";
    // 冻结
    public static final String M_BAR_FREEZE = "m_freeze";
    // 解冻
    public static final String M_BAR_UNFREEZE = "m_unfreeze";
    // 冻结名单
    public static final String FREELIST ="ap_freezelist";
    // 冻结日志
    public static final String FREELOG = "ap_freezelog";
    // 冻结名单-冻结信息 entryentity
    public static final String ENTRYENTITY ="entryentity";
    // 单据标识
    public static final String E_BILLENTITY = "e_billentity";
    // 单据编号
    public static final String E_BILLNO = "e_billno";
    // 往来业务主体类型
    public static final String E_ASSTACTTYPE = "e_asstacttype";
    // 往来业务主体
    public static final String E_ASSTACT = "e_asstact";
    // 往来业务主体-业务编码
    public static final String E_ASSTACTNUMBER = "e_asstact_number";
    // 行号
    public static final String E_LINENO = "e_lineno";
    // 原币
    public static final String E_CURRENCY = "e_currency";
    // 结算币别
    public static final String E_SELECURRENCY = "e_settlecurrency";
    // 冻结金额
    public static final String E_FREEZEAMT = "e_freezeamt";
    // 单据id
    public static final String E_BILLID = "e_billid";
    // 单据明细id
    public static final String E_BILLENTRYID = "e_billentryid";
    // 冻结状态
    public static final String E_FREEZESTATE = "e_freezestate";
    // 业务主体/OU
    public static final String E_ORG = "e_org";
    // 备注/冻结信息
    public static final String FREEZEMSG = "freezemsg";
    // 锁定金额
    public static final String E_LOCKEDAMT = "e_lockedamt";
    // 应收/应付金额
    public static final String E_AMOUNT = "e_amount";

    //e_seleamount
    public static final String E_SELEAMOUNT = "e_seleamount";
    //解冻计划-状态
    public static final String PLAN_FREEZESTATE = "plan_freezestate";


}
