/*
 * Configures the keys for the ar_finarbill entity: the constructor overwrites keys inherited
 * through FinBillModel, and fields declared after it add keys only this entity has, such as the
 * invoice-issue and confirmation amounts. Those fields are initialized before the constructor body
 * runs, despite their position. Almost all entry keys here carry an e_ prefix, unlike
 * FinApBillModel, so the same constant differs between the two: E_QUANTITY is e_quantity here and
 * quantity there.
 */
package kd.fi.arapcommon.model;

public class FinArBillModel extends FinBillModel {

	public FinArBillModel() {
        this.entityKey = "ar_finarbill";

        // HEAD_RECORG and the sales keys below are set only on this entity, while FinApBillModel
        // sets HEAD_PAYORG and purchase keys instead, so each is left as inherited on the other
        // model.
        this.HEAD_RECORG = "recorg";
        this.HEAD_PAYMODE = "paymode";
        this.HEAD_BILLTYPE = "billtype";
        this.HEAD_ISTRANSFER = "istransfer";
        this.HEAD_ISBYRECORPAY_RATE = "isbyrecrate";
        this.HEAD_INVOICENO = "invoiceno";
        this.HEAD_INVOICECODE = "invoicecode";
        this.HEAD_LOCALAMT = "localamt";
        // The price-tax total keys here are recamount and reclocalamt, where FinApBillModel uses
        // pricetaxtotal and pricetaxtotalbase for the same constants.
        this.HEAD_PRICETAXTOTAL = "recamount";
        this.HEAD_PRICETAXTOTALLOC = "reclocalamt";
        this.HEAD_SETTLELOCALAMT = "settlelocalamt";
        this.HEAD_UNSETTLELOCALAMT = "unsettlelocalamt";
        this.HEAD_INVOICEDAMT = "invoicedamt";

        // 销售组织
        this.HEAD_SALESORG = "salesorg";
        // 销售部门
        this.HEAD_SALESGROUP = "salesgroup";
        // 销售员
        this.HEAD_SALESMAN = "salesman";
        // ENTRY is assigned before ENTRY_PK and E_SEQ because both are built from it, giving
        // entry.id and entry.seq.
        this.ENTRY = "entry";
        this.ENTRY_PK = this.ENTRY + ".id";
        this.E_SEQ = this.ENTRY + ".seq";
        this.E_MATERIAL = "e_material";
        this.E_SPECTYPE = "e_spectype";
        this.E_EXPENSEITEM = "e_expenseitem";
        this.E_MEASUREUNIT = "e_measureunit";
        this.E_UNITCOEFFICIENT = "e_unitcoefficient";
        this.E_QUANTITY = "e_quantity";
        this.E_UNITPRICE = "e_unitprice";
        this.E_TAXUNITPRICE = "e_taxunitprice";
        this.E_ISPRESENT = "e_ispresent";
        this.E_TAXRATE = "e_taxrate";
        this.E_DISCOUNTMODE = "e_discountmode";
        this.E_DISCOUNTRATE = "e_discountrate";
        this.E_DISCOUNTAMOUNT = "e_discountamount";
        this.E_DISCOUNTLOCALAMT = "e_discountlocalamt";
        this.E_ACTUNITPRICE = "e_actunitprice";
        this.E_ACTTAXUNITPRICE = "e_acttaxunitprice";
        this.E_LOCALAMT = "e_localamt";
        this.E_PRICETAXTOTAL = "e_recamount";
        this.E_PRICETAXTOTALLOC = "e_reclocalamt";
        this.E_VERIFIEDQTY = "e_verifiedqty";
        this.E_UNVERIFYQTY = "e_unverifyqty";
        this.E_VERIFIEDAMT = "e_verifiedamt";
        this.E_UNVERIFYAMT = "e_unverifyamt";
        this.E_LOCKEDAMT = "e_lockedamt";
        this.E_UNLOCKAMT = "e_unlockamt";
        this.E_SETTLEDAMT = "e_settledamt";
        this.E_UNSETTLEAMT = "e_unsettleamt";
        this.E_SETTLEDLOCALAMT = "e_settledlocalamt";
        this.E_UNSETTLELOCALAMT = "e_unsettlelocalamt";
        // 发票表体字段
        this.E_INVOICEDQTY = "e_invoicedqty";
        this.E_UNINVOICEDQTY = "e_uninvoicedqty";
        this.E_INVOICENO = "e_invoiceno";
        this.E_INVOICECODE = "e_invoicecode";
        // Spelled e_invoicedlocalamt here, whereas BusBillModel sets the same constant to
        // e_invoicedlocamt, so the key depends on which model is held.
        this.E_INVOICEDLOCAMT = "e_invoicedlocalamt";
        this.E_UNINVOICEDLOCAMT = "e_uninvoicedlocalamt";
        // Source ids here are e_srcid and e_srcentryid; FinApBillModel uses e_sourcebillid and
        // e_sourcebillentryid.
        this.E_SOURCEBILLID = "e_srcid";
        this.E_SOURCEBILLENTRYID = "e_srcentryid";
        // 源单类型
        this.E_COREBILLTYPE = "e_corebilltype";
        // 源单编号
        this.E_COREBILLNO = "e_corebillno";
        // 源单行号
        this.E_COREBILLENTRYSEQ = "e_corebillentryseq";
        // 收款汇率
        this.P_RECORPAY_RATE = "p_recrate";
    }

    public String HEAD_ISBADDEBT = "isbaddebt";
    public String HEAD_BADDEBTAMT = "baddebtamt";
    public String HEAD_BADDEBTCAUSE = "baddebtcause";

    public String HEAD_ACCTAGECALCDATE = "acctagecalcdate";

    public String HEAD_ISSUEINVRECAMT = "issueinvrecamt";
    public String HEAD_INVOICEDATE = "invoicedate";

    public String HEAD_ISSUEINVRECLOCALAMT = "issueinvreclocalamt";
    public String E_ISSUEINVRECLOCALAMT = "e_issueinvreclocalamt";
    /**
     * These constants end in LOCALAMT and are distinct from BusBillModel's HEAD_INVOICEDLOCAMT and
     * HEAD_UNINVOICEDLOCAMT, so code moving between the models has to use the matching constant
     * name.
     */
    public String HEAD_INVOICEDLOCALAMT = "invoicedlocalamt";
    public String HEAD_UNINVOICEDLOCALAMT = "uninvoicedlocalamt";

    public String E_ISSUEINVQTY = "e_issueinvqty";
    public String E_ISSUEINVAMT = "e_issueinvamt";
    public String E_ISSUEINVTAX = "e_issueinvtax";
    public String E_ISSUEINVRECAMT = "e_issueinvrecamt";
    public String HEAD_ISPREMIUM = "ispremium";
    public String HEAD_PREMIUMAMT = "premiumamt";
    public String HEAD_PREMIUMRATE = "premiumrate";
    public String E_CONFIRMEDQTY = "e_confirmedqty";
    public String E_UNCONFIRMQTY = "e_unconfirmqty";
    /**
     * Holds e_confirmedamt here, while BusBillModel declares its own E_CONFIRMEDAMT and leaves it
     * null.
     */
    public String E_CONFIRMEDAMT = "e_confirmedamt";
    public String E_UNCONFIRMAMT = "e_unconfirmamt";

    public String E_ISSUEINVLOCALAMT = "e_issueinvlocalamt";
    public String E_ISSUEINVLOCALTAX = "e_issueinvlocaltax";

}
