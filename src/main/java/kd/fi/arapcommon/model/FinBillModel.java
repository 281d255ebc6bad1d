/*
 * Sets the keys common to FinApBillModel and FinArBillModel by overwriting fields inherited from
 * FinRevModel in its constructor, and declares a few more as its own fields. Both subclasses run
 * this constructor first and then reassign what differs between them. HEAD_ISTRANSFER starts null
 * here; those two subclasses give it istanspay and istransfer.
 */
package kd.fi.arapcommon.model;

public class FinBillModel extends FinRevModel {

	/**
	 * ENTRY is not set here, so ENTRY_PK and E_SEQ are left to the subclasses, which build them
	 * after choosing ENTRY.
	 */
	public FinBillModel() {
        this.HEAD_DUEDATE = "duedate";
        this.HEAD_PAYCOND = "paycond";
        this.HEAD_DEPARTMENT = "department";
        this.HEAD_SETTLEMENTTYPE = "settlementtype";
        this.HEAD_SETTLESTATUS = "settlestatus";
        this.HEAD_TAX = "tax";
        this.HEAD_TAXLOCAMT = "taxlocamt";
        this.HEAD_UNVERIFYAMOUNT = "unverifyamount";
        this.HEAD_UNSETTLEAMOUNT = "unsettleamount";
        this.HEAD_UNINVOICEDAMT = "uninvoicedamt";
        this.HEAD_SETTLEAMOUNT = "settleamount";

        this.HEAD_ISPERIOD = "isperiod";
        this.HEAD_IMAGENO = "imageno";
        this.HEAD_ISARCHIVE = "isarchive";

        this.HEAD_ISINCLUDETAX = "isincludetax";
        this.HEAD_ISINTERTAX = "isintertax";
        this.HEAD_ISINTERTAXFX = "isintertaxfx";
        this.HEAD_TAXROUNDRULE = "taxroundrule";
        this.HEAD_ISFX = "isfx";
        this.HEAD_ISPRICETOTAL = "ispricetotal";
        this.HEAD_ISFXPRICETAXTOTAL = "isfxpricetaxtotal";
        this.HEAD_SPLITSCHEME = "splitscheme";
        this.E_BASEUNIT = "e_baseunit";

        // Tax and core-bill keys mix prefixes: e_taxcode and e_tax carry e_, while taxrateid,
        // corebillid and corebillentryid do not.
        this.E_TAXCODE = "e_taxcode";
        this.E_TAXRATEID = "taxrateid";
        this.E_TAX = "e_tax";
        this.E_TAXLOCALAMT = "e_taxlocalamt";
        this.E_COREBILLID = "corebillid";
        this.E_COREBILLENTRYID = "corebillentryid";

        this.E_FIXLOCKEDAMT = "e_fixlockedamt";
        this.E_FIXSETTLEEDAMT = "e_fixsettleedamt";
        this.E_SPLITDIMENSION_ID = "e_splitdimensionid";
        this.E_PROJECT = "project";
        this.E_INVOICEDAMT = "e_invoicedamt";
        this.E_UNINVOICEDAMT = "e_uninvoicedamt";
        this.E_CONTRACT = "e_contract";

        // P_ENTRY is assigned before P_ENTRY_PK and P_SEQ because both are built from it, giving
        // planentity.id and planentity.seq.
        this.P_ENTRY = "planentity";
        this.P_ENTRY_PK = this.P_ENTRY + ".id";
        this.P_SEQ = this.P_ENTRY + ".seq";

        this.P_PLANDUEDATE = "planduedate";
        this.P_PLANSETTLETYPE = "plansettletype";
        this.P_PLANPRICETAX = "planpricetax";
        this.P_PLANPRICETAXLOC = "planpricetaxloc";
        this.P_UNPLANSETTLEAMT = "unplansettleamt";
        this.P_UNPLANSETTLELOCAMT = "unplansettlelocamt";
        this.P_PLANSETTLEDAMT = "plansettledamt";
        this.P_PLANSETTLEDLOCAMT = "plansettledlocamt";
        this.P_UNPLANLOCKAMT = "unplanlockamt";
        this.P_PLANLOCKEDAMT = "planlockedamt";
        this.P_SPLITDIMENSION_ID = "p_splitdimensionid";
        this.P_PLANREMARK = "planremark";
        this.P_COREBILLNO = "plancorebillno";
        this.P_COREBILLID = "plancorebillid";

        // Audit keys for plan rows take a p_ prefix, keeping them apart from any header keys of
        // similar names.
        this.P_CREATOR = "p_creator";
        this.P_CREATETIME = "p_createtime";
        this.P_MODIFIER = "p_modifier";
        this.P_MODIFYTIME = "p_modifytime";
    }

    // 是否转账
    public String HEAD_ISTRANSFER = null;
    // 结算关系
    public String HEAD_SETTLERELATIONS = "settlerelations";
    // 关联收付款单
    public String HEAD_RELATIONPAY = "relationpay";
    /**
     * Declared keys are initialized after FinRevModel's constructor and before this constructor
     * body, which never reassigns them, so each keeps the value written here unless a subclass or
     * holder changes it.
     */
    public String HEAD_WRITEBACKBILL = "writebackbill";
    // 核销生成单据来源
    @Deprecated
    public String HEAD_WOFFSOURCEBILLTYPE = "woffsourcebilltype";
    // 单据调整金额
    public String HEAD_ADJUSTAMOUNT = "adjustamount";
    // 单据调整本位币金额
    public String HEAD_ADJUSTLOCALAMT = "adjustlocalamt";
    // 调整类别
    public String HEAD_ADJUSTTYPE = "adjusttype";
    // 发票结算汇率|收款汇率|付款汇率 是否开启固定汇率
    public String HEAD_ISFXLOCAL = "isfxlocal";
    /**
     * Row keys paired with HEAD_ADJUSTAMOUNT and HEAD_ADJUSTLOCALAMT, differing from them only by
     * the e_ prefix.
     */
    public String E_ADJUSTAMOUNT = "e_adjustamount";
    public String E_ADJUSTLOCALAMT = "e_adjustlocalamt";

}
