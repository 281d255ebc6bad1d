/*
 * Maps logical field names to the string keys a business bill uses, so callers read a key such as
 * HEAD_BILLTYPE from an instance instead of writing the literal. Keys declared in this class are
 * set by field initializers; keys inherited from BillModel are set in the constructor, which runs
 * after those initializers. All fields are public, non-final instance fields, so each instance
 * carries its own copy that any holder can overwrite. Header keys use a HEAD_ prefix and entry-row
 * keys an E_ prefix, and every key ends construction with a string except E_CONFIRMEDAMT and
 * E_UNCONFIRMAMT, which stay null.
 */
package kd.fi.arapcommon.model;

public class BusBillModel extends BillModel {
    public String HEAD_UNWOFFAMT = "unwoffamt";
    public String HEAD_UNWOFFLOCAMT = "unwofflocamt";
    public String HEAD_INVOICEDLOCAMT = "invoicedlocamt";
    public String HEAD_UNINVOICEDLOCAMT = "uninvoicedlocamt";
    public String HEAD_UNWOFFNOTAXAMT = "unwoffnotaxamt";
    public String HEAD_UNWOFFNOTAXLOCAMT = "unwoffnotaxlocamt";
    public String HEAD_UNWOFFTAX = "unwofftax";
    public String HEAD_UNWOFFTAXLOCAL = "unwofftaxlocal";
    public String HEAD_ISFULLINVOICE = "isfullinvoice";
    public String HEAD_SRCFINBILLID = "srcfinbillid";
    public String HEAD_ISSELFWOFF = "isselfwoff";
    public String HEAD_MOSTSRCBUSBILLID = "mostsrcbusbillid";
    public String HEAD_WRITEOFFBUSINESS = "writeoffbusiness";
    public String HEAD_ISVERIFYBUSINESS = "isverifybusiness";
    /**
     * Most entry-row keys here repeat a header key with an e_ prefix, so one amount has two
     * distinct keys: HEAD_UNWOFFAMT is unwoffamt while E_UNWOFFAMT is e_unwoffamt.
     */
    public String E_ISWRITEOFF = "e_iswriteoff";
    public String E_UNWOFFQTY = "e_unwoffqty";
    public String E_UNWOFFAMT = "e_unwoffamt";
    public String E_UNWOFFLOCAMT = "e_unwofflocamt";
    public String E_UNWOFFNOTAXAMT = "e_unwoffnotaxamt";
    public String E_UNWOFFNOTAXLOCAMT = "e_unwoffnotaxlocamt";
    public String E_UNWOFFTAX = "e_unwofftax";
    public String E_UNWOFFTAXLOCAL = "e_unwofftaxlocal";
    public String E_INVOICEDONOTAXAMT = "e_invoicednotaxamt";
    public String E_INVNOTAXLOCALAMT = "e_invnotaxlocalamt";
    public String E_UNINVNOTAXAMT = "e_uninvnotaxamt";
    public String E_UNINVNOTAXLOCALAMT = "e_uninvnotaxlocalamt";
    public String E_MOSTSRCBUSENTRYID = "e_mostsrcbusentryid";
    public String E_MOSTSRCBUSBILLID = "e_mostsrcbusbillid";

    /**
     * Left null on this model, so code reading E_CONFIRMEDAMT or E_UNCONFIRMAMT from a
     * BusBillModel gets null rather than a key and has to test for it; concatenating it into a
     * path would yield the text null.
     */
    public String E_CONFIRMEDAMT = null;
    public String E_UNCONFIRMAMT = null;

    /**
     * Invoiced and uninvoiced keys with a p_ prefix, paired as bill-currency and local-currency
     * values like their E_ counterparts.
     */
    public String P_INVOICEDAMT = "p_invoicedamt";
    public String P_INVOICEDLOCAMT = "p_invoicedlocamt";
    public String P_UNINVOICEDAMT = "p_uninvoicedamt";
    public String P_UNINVOICEDLOCAMT = "p_uninvoicedlocamt";

    /**
     * Every field assigned here is declared in the superclass chain, not in this class, so the
     * body only overwrites inherited keys and leaves the initializers above as they are.
     */
    public BusBillModel() {
        HEAD_BILLTYPE = "billtype";
        HEAD_BIZDATE = "bizdate";
        HEAD_DUEDATE = "duedate";
        HEAD_ASSTACTTYPE = "asstacttype";
        HEAD_ASSTACT = "asstact";
        HEAD_PAYCOND = "paycond";
        HEAD_BIZTYPEF7 = "biztypef7";
        HEAD_ISADJUST = "isadjust";
        HEAD_PAYPROPERTY = "payproperty";
        HEAD_BOOKDATE = "bookdate";
        HEAD_BIZTYPE = "biztype";
        HEAD_SETTLEMENTTYPE = "settlementtype";

        HEAD_REMARK = "remark";
        HEAD_DEPARTMENT = "department";
        HEAD_TAXLOCAMT = "taxlocamt";
        HEAD_TAX = "tax";
        HEAD_AMOUNT = "amount";
        HEAD_LOCALAMT = "localamt";
        HEAD_INVOICEDAMT = "invoicedamt";
        HEAD_UNINVOICEDAMT = "uninvoicedamt";

        HEAD_SOURCEBILLTYPE = "sourcebilltype";
        HEAD_ISVOUCHER = "isvoucher";
        HEAD_SOURCEBILLNO = "sourcebillno";
        HEAD_ISPERIOD = "isperiod";
        HEAD_IMAGENO = "imageno";
        HEAD_ISARCHIVE = "isarchive";

        HEAD_SOURCEBILLID = "sourcebillid";
        HEAD_BILLSRCTYPE = "billsrctype";
        HEAD_UNITSRCTYPE = "unitsrctype";

        HEAD_ISINTERTAX = "isintertax";
        HEAD_ISINTERTAXFX = "isintertaxfx";
        HEAD_ISINCLUDETAX = "isincludetax";
        HEAD_ISPRICETOTAL = "ispricetotal";
        HEAD_TAXROUNDRULE = "taxroundrule";
        HEAD_LASTUPDATEUSER = "lastupdateuser";
        HEAD_LASTUPDATETIME = "lastupdatetime";
        // ENTRY must be set before ENTRY_PK and E_SEQ because both are built from it: with entry
        // they become entry.id and entry.seq, and moving this line lower would concatenate
        // whatever ENTRY held before.
        ENTRY = "entry";
        ENTRY_PK = ENTRY + ".id";
        E_SEQ = ENTRY + ".seq";// 系统默认字段
        E_MATERIAL = "e_material";
        // Not every entry key carries the e_ prefix: linetype here, and likewise materialname,
        // taxrateid, corebillid, invoicecode and project below, so each value has to be copied
        // exactly rather than derived from its constant name.
        E_LINETYPE = "linetype";
        E_SPECTYPE = "e_spectype";
        E_MEASUREUNIT = "e_measureunit";
        E_UNITCOEFFICIENT = "e_unitcoefficient";
        E_MATERIALNAME = "materialname";
        E_CONFIGUREDCODE = "configuredcode";
        E_TRACKNUMBER = "tracknumber";
        E_BASEUNIT = "e_baseunit";
        E_EXPENSEITEM = "e_expenseitem";
        E_BASEUNITQTY = "e_baseunitqty";
        E_ASSISTANTATTR = "e_assistantattr";

        E_QUANTITY = "e_quantity";
        E_ISPRESENT = "e_ispresent";
        E_UNITPRICE = "e_unitprice";
        E_TAXUNITPRICE = "e_taxunitprice";
        E_TAX = "e_tax";
        E_TAXRATE = "e_taxrate";
        E_DISCOUNTMODE = "e_discountmode";
        E_DISCOUNTRATE = "e_discountrate";
        E_DISCOUNTAMOUNT = "e_discountamount";
        E_DISCOUNTLOCALAMT = "e_discountlocalamt";
        E_ACTUNITPRICE = "e_actunitprice";
        E_ACTTAXUNITPRICE = "e_acttaxunitprice";
        E_TAXLOCALAMT = "e_taxlocalamt";
        E_TAXRATEID = "taxrateid";
        E_VATTAX = "e_vattax";
        E_TAXCODE = "e_taxcode";

        E_AMOUNT = "e_amount";
        E_LOCALAMT = "e_localamt";
        E_COREBILLID = "corebillid";
        E_COREBILLTYPE = "e_corebilltype";
        E_COREBILLNO = "e_corebillno";
        E_COREBILLENTRYSEQ = "e_corebillentryseq";
        E_COREBILLENTRYID = "corebillentryid";
        // The same constant reads e_sourcebillid on FinApBillModel and e_srcid on FinArBillModel,
        // so code that takes E_SOURCEBILLID from whichever model it holds gets that bill's own
        // key.
        E_SOURCEBILLID = "e_srcbillid";
        E_SOURCEBILLENTRYID = "e_srcentryid";
        E_INVOICEDAMT = "e_invoicedamt";
        E_INVOICEDLOCAMT = "e_invoicedlocamt";
        E_UNINVOICEDAMT = "e_uninvoicedamt";
        E_UNINVOICEDLOCAMT = "e_uninvoicedlocamt";
        E_INVOICECODE = "invoicecode";
        E_INVOICENO = "invoiceno";
        E_UNINVOICEDQTY = "e_uninvoicedqty";
        E_INVOICEDQTY = "e_invoicedqty";
        E_CONBILLENTITY = "e_conbillentity";
        E_CONBILLNUMBER = "e_conbillnumber";
        E_CONBILLROWNUM = "e_conbillrownum";
        E_CONBILLID = "e_conbillid";
        E_CONBILLENTRYID = "e_conbillentryid";
        E_CONTRACT = "e_contract";
        E_REMARK = "e_remark";
        E_PROJECT = "project";
    }

}
