/*
 * Holds the string keys that the settlement console page uses for its fields, panels, labels,
 * buttons, grids and bill entities. It has no behaviour; other code compares control keys and
 * reads or writes model values through these constants. The keys fall into three groups:
 * page-level controls, fields of the main bill grid, and fields of the assistant bill grid.
 */
package kd.fi.arapcommon.service.settleconsole;

/**
 * @description 结算控制台页面数据模型定义
 */
public class SettleConsoleViewModel {

    // 基础页面 field，panel，label，button定义

    public final static String SETTLEORG = "settleorg";
    /**
     * These page-level options and filters hold the settlement organization, currency handling,
     * display mode and matching condition that the console works from.
     */
    public final static String ISDIFFCURRENCY = "isdiffcurrency";
    public final static String PAGEDISPLAY = "pagedisplay";
    public final static String MATCHCONDITION = "matchcondition";
    public final static String STANDARDCURRENCY = "standardcurrency";
    public final static String ISSETTLABLE = "issettlable";
    public final static String ASSTACTYPE = "asstactype";
    public final static String TREEVIEW = "treeview";
    public final static String SEARCH = "search";
    /**
     * Keys of the three summary amount fields shown on the page.
     */
    public final static String TOTALAMOUNT = "totalamount";
    public final static String TOTALPLANAMOUNT = "totalplanamount";
    public final static String TOTALUNAMOUNT = "totalunamount";
    /**
     * Keys of the bill entities the console can list, carrying the ap_, ar_ or cas_ prefix of
     * their module.
     */
    public final static String FINAPBILL = "ap_finapbill";
    public final static String PAYBILL = "cas_paybill";
    public final static String PAIDBILL = "ap_paidbill";
    public final static String FINARBILL = "ar_finarbill";
    public final static String RECBILL = "cas_recbill";
    public final static String LOSSBILL = "ar_baddebtlossbill";
    public final static String RECEDBILL = "ar_receivedbill";
    /**
     * Key of the tab container, followed by the settle and clearing button keys.
     */
    public final static String TABAP = "tabap";
    public final static String BTN_SETTLE = "settle";
    public final static String BTN_CLEARING = "clearing";
    public final static String SETTLERELATION = "settlerelation";
    public final static String SETTLEPARAM = "settleparam";
    /**
     * These keys belong to the saved-scheme area and to the filter grids and advanced filters for
     * the main and assistant bills.
     */
    public final static String SCHEMENAME = "schemename";
    public final static String SCHEMEPANEL = "schemepanel";
    public final static String MAINFILTERGRID = "mainfiltergrid";
    public final static String ASSTFILTERGRID = "asstfiltergrid";
    public final static String ADV_MAINBILL = "adv_mainbill";
    public final static String ADV_ASSTBILL = "adv_asstbill";
    /**
     * Labels showing the names of the main and assistant bill types.
     */
    public final static String MAINNAMELABEL = "mainnamelabel";
    public final static String ASSTNAMELABEL = "asstnamelabel";
    public final static String BTN_QUERY = "btnquery";
    public final static String BTN_SAVE = "btnsave";
    /**
     * Has the same value as BTN_SETTLE, so both constants match one and the same control key.
     */
    public final static String SETTLE = "settle";
    public final static String REFRESH = "refresh";
    /**
     * These toggles switch between the current view and the history view.
     */
    public final static String VIEWCURRENT = "viewcurrent";
    public final static String VIEWHISTORY = "viewhistory";
    public final static String ASSTMAINSAME = "asstmainsame";
    public final static String COONTENTPANEL = "contentpanel";
    public final static String SETTLESELFFIRST = "settleselffirst";
    public final static String GRIDPANEL = "gridpanel";
    /**
     * Key of the main bill summary grid; the main bill detail grid key comes next.
     */
    public final static String SUMMARY_MAIN = "summary_main";
    public final static String MAIN_BILL = "mainbill";

    // 控制台主单据列表单据详情
    public final static String ID = "id";
    public final static String BILLNO = "billno";
    public final static String BIZDATE = "bizdate";
    public final static String BILLTYPE = "billtype";
    public final static String PAYMENTTYPE = "paymenttype";
    public final static String RECEIVETYPE = "receivetype";
    public final static String ASSTACTTYPE = "asstacttype";
    public final static String ASSTACT = "asstact";
    public final static String ASSTACTTYPEENUM = "asstacttypeenum";
    public final static String ASSTACTNAME = "asstactname";
    public final static String CURRENCY = "currency";
    public final static String EXCHANGERATE = "exchangerate";
    /**
     * Header-level total, while E_PRICETAXTOTAL below is the matching entry-level amount.
     */
    public final static String PRICETAXTOTAL = "pricetaxtotal";
    public final static String ENTRYID = "entryid";
    public final static String MATERIAL = "material";
    public final static String EXPENSEITEM = "expenseitem";
    public final static String PLANDUEDATE = "planduedate";
    public final static String E_PRICETAXTOTAL = "e_pricetaxtotal";
    /**
     * The amount fields that follow are the unsettled amount, the available amount, the amount
     * settled this time and the local-currency amount of the current settlement.
     */
    public final static String UNSETTLEAMT = "unsettleamt";
    public final static String ENABLEAMT = "enableamt";
    public final static String CURSETTLEAMT = "cursettleamt";
    public final static String BASECURRENCY = "basecurrency";
    public final static String CURSETTLELOCAMT = "cursettlelocamt";

    // 辅助单据汇总列表
    public final static String SUMMARY_ASST = "summary_asst";

    // 辅助单据详情
    public final static String ASST_BILL = "asstbill";
    /**
     * Each key in this group mirrors a main bill key with an asst_ prefix. There are three
     * exceptions: ASST_PAYMENTTYPE has a value starting with pay_, and ASST_AMOUNT and
     * ASST_E_AMOUNT take the place of the price-tax total keys.
     */
    public final static String ASST_ID = "asst_id";
    public final static String ASST_BILLNO = "asst_billno";
    public final static String ASST_BIZDATE = "asst_bizdate";
    public final static String ASST_BILLTYPE = "asst_billtype";
    public final static String ASST_PAYMENTTYPE = "pay_paymenttype";
    public final static String ASST_RECEIVETYPE = "asst_receivetype";
    public final static String ASST_ASSTACTTYPE = "asst_asstacttype";
    public final static String ASST_ASSTACT = "asst_asstact";
    public final static String ASST_ASSTACTTYPEENUM = "asst_asstacttypeenum";
    public final static String ASST_ASSTACTNAME = "asst_asstactname";
    public final static String ASST_CURRENCY = "asst_currency";
    public final static String ASST_EXCHANGERATE = "asst_exchangerate";
    public final static String ASST_AMOUNT = "asst_amount";
    public final static String ASST_ENTRYID = "asst_entryid";
    public final static String ASST_MATERIAL = "asst_material";
    public final static String ASST_EXPENSEITEM = "asst_expenseitem";
    public final static String ASST_PLANDUEDATE = "asst_planduedate";
    public final static String ASST_E_AMOUNT = "asst_e_amount";
    public final static String ASST_UNSETTLEAMT = "asst_unsettleamt";
    public final static String ASST_CURSETTLEAMT = "asst_cursettleamt";
    public final static String ASST_ENABLEAMT = "asst_enableamt";
    public final static String ASST_BASECURRENCY = "asst_basecurrency";
    public final static String ASST_CURSETTLELOCAMT = "asst_cursettlelocamt";
}
