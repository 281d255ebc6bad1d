/*
 * Configures the keys for the ap_finapbill entity by overwriting, in its constructor, keys
 * inherited through FinBillModel, and by declaring keys of its own as initializers after the
 * constructor. Java runs FinBillModel's initializers and constructor first, then this class's
 * initializers, then this constructor body, whatever their order in the source. A key set both up
 * the chain and here therefore ends with this class's value: HEAD_ISTRANSFER starts null in
 * FinBillModel and becomes istanspay.
 */
package kd.fi.arapcommon.model;

public class FinApBillModel extends FinBillModel {

	public FinApBillModel() {
        this.entityKey = "ap_finapbill";

        this.HEAD_PAYORG = "payorg";
        // The same constants resolve differently per entity: HEAD_PAYMODE is purmode here but
        // paymode in FinArBillModel, and HEAD_BILLTYPE is billtypeid here but billtype there.
        this.HEAD_PAYMODE = "purmode";
        this.HEAD_BILLTYPE = "billtypeid";
        this.HEAD_ISADJUST = "isadjust";
        // Local-currency keys on this entity end in base, such as amountbase and
        // pricetaxtotalbase, where FinArBillModel uses localamt and reclocalamt for the same
        // constants.
        this.HEAD_LOCALAMT = "amountbase";
        this.HEAD_PRICETAXTOTAL = "pricetaxtotal";
        this.HEAD_PRICETAXTOTALLOC = "pricetaxtotalbase";
        this.HEAD_UNSETTLELOCALAMT = "unsettleamountbase";
        this.HEAD_SETTLELOCALAMT = "settleamountbase";
        this.HEAD_ISTRANSFER = "istanspay";
        this.HEAD_ISBYRECORPAY_RATE = "isbypayrate";

        this.HEAD_PURORG = "purorg";
        this.HEAD_PURDEPT = "purdept";
        this.HEAD_PURCHASER = "purchaser";

        this.HEAD_ISEXPENSEALLOC = "isexpensealloc";
        this.HEAD_ISWHOLEALLOC = "iswholealloc";
        this.HEAD_ALLOCATEBYPER = "allocatebyper";
        // ENTRY is assigned before ENTRY_PK and E_SEQ since both are built from it, giving
        // detailentry.id and detailentry.seq.
        this.ENTRY = "detailentry";
        this.ENTRY_PK = this.ENTRY + ".id";
        this.E_SEQ = this.ENTRY + ".seq";
        this.E_MATERIAL = "material";
        this.E_SPECTYPE = "spectype";
        this.E_EXPENSEITEM = "expenseitem";
        this.E_MEASUREUNIT = "measureunit";
        // Entry keys here mix prefixes: material and quantity have none, while e_unitconvertrate,
        // e_amountbase, e_pricetaxtotal and e_unverifyamount carry e_, so none can be derived from
        // the constant name.
        this.E_UNITCOEFFICIENT = "e_unitconvertrate";
        this.E_QUANTITY = "quantity";
        this.E_UNITPRICE = "price";
        this.E_TAXUNITPRICE = "pricetax";
        this.E_ISPRESENT = "ispresent";
        this.E_TAXRATE = "taxrate";
        this.E_DISCOUNTMODE = "discountmode";
        this.E_DISCOUNTRATE = "discountrate";
        this.E_DISCOUNTAMOUNT = "discountamount";
        this.E_DISCOUNTLOCALAMT = "discountlocalamt";
        this.E_ACTUNITPRICE = "actprice";
        this.E_ACTTAXUNITPRICE = "actpricetax";// 含税折扣单价
        this.E_LOCALAMT = "e_amountbase";
        this.E_PRICETAXTOTAL = "e_pricetaxtotal";
        this.E_PRICETAXTOTALLOC = "e_pricetaxtotalbase";
        // The amount pair is verifyamount with e_unverifyamount, unlike the quantity pair
        // verifyquantity with unverifyquantity.
        this.E_VERIFIEDQTY = "verifyquantity";
        this.E_UNVERIFYQTY = "unverifyquantity";
        this.E_VERIFIEDAMT = "verifyamount";
        this.E_UNVERIFYAMT = "e_unverifyamount";
        this.E_LOCKEDAMT = "lockedamt";
        this.E_UNLOCKAMT = "unlockamt";
        this.E_SETTLEDAMT = "settledamt";
        this.E_UNSETTLEAMT = "unsettleamt";
        this.E_SETTLEDLOCALAMT = "settledamtbase";
        this.E_UNSETTLELOCALAMT = "unsettleamtbase";
        this.E_COREBILLTYPE = "corebilltype";
        this.E_COREBILLNO = "corebillno";
        this.E_COREBILLENTRYSEQ = "corebillentryseq";
        this.E_SOURCEBILLID = "e_sourcebillid";
        this.E_SOURCEBILLENTRYID = "e_sourcebillentryid";
        // P_RECORPAY_RATE is p_payrate here and p_recrate in FinArBillModel, matching
        // HEAD_ISBYRECORPAY_RATE being isbypayrate here and isbyrecrate there.
        this.P_RECORPAY_RATE = "p_payrate";

        this.E_DEDUCTIBLERATE = "deductiblerate";// 可抵扣比例
        this.E_CURDEDUCTIBLEAMT = "curdeductibleamt";// 本次可抵扣发票金额
        this.E_INTERCOSTAMT = "intercostamt";// 是否归集成本

        this.E_FARMPRODUCTS = "e_farmproducts";// 是否农产品

        this.A_ALLOCATIONPER = "a_allocationper";// 分摊比例
        this.A_ALLOCATIONAMT = "a_allocationamt";// 分摊金额
        this.A_LOCALAMT = "a_localamt";// 分摊本位币金额
    }

    public String HEAD_TERMSDATE = "termsdate";// 账期日
    public String E_BUDGETBALANCE = "budgetbalance";// 可用余额
    public String E_ISALLOCATE = "isallocate";
    public String E_PREMIUMRATE = "e_premiumrate";
    public String E_PREPAYRATE = "e_prepayrate";
    /**
     * HEAD_ISPREMIUM, HEAD_PREMIUMAMT and HEAD_PREMIUMRATE are declared again with the same values
     * in FinArBillModel; the two classes are siblings, so changing one declaration leaves the
     * other unchanged.
     */
    public String HEAD_ISPREMIUM = "ispremium";
    public String HEAD_PREMIUMAMT = "premiumamt";
    public String HEAD_PAYMENTCURRENCY = "paymentcurrency";

    public String HEAD_ASSTACTNAME = "asstactname";
    public String HEAD_PAYEEBANKNUM = "payeebanknum";
    public String HEAD_BEBANK = "bebank";
    public String HEAD_PREMIUMRATE = "premiumrate";
    public String HEAD_PREMDUEDATE = "premduedate";
    public String HEAD_ISREFINV = "isrefinv";
    /**
     * The deprecation mark only produces compiler warnings for users; the field is still
     * initialized, so existing readers keep getting paytax.
     */
    @Deprecated
    public String HEAD_PAYTAX = "paytax";
    public String HEAD_FREEZESTATE = "freezestate";
    public String HEAD_ISINVOICEMATCH = "isinvoicematch";
    public String HEAD_ISTAXDEDUCTION = "istaxdeduction";
    public String HEAD_ISINTAX = "isintax";

    public String P_PLANEXPENSEITEM = "planexpenseitem";
    public String P_PLANPROJECT = "planproject";
    /**
     * Unlike the other plan keys beside it, P_FREEZESTATE carries an e_ prefix, so its value
     * cannot be inferred from its neighbours.
     */
    public String P_FREEZESTATE = "e_freezestate";
    public String P_PLANMATERIAL = "planmaterial";
    public String P_PLANCONTRACT = "plancontract";

}
