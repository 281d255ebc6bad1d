/*
 * Field-key map for the ar_invoice bill. The constructor points inherited generic slots at this
 * bill's own field names, and the added public fields name invoice-only header (HEAD_) and
 * entry-row (E_) fields. Java runs the superclass constructor before this constructor body, so
 * these assignments replace anything InvoiceModel set for the same slots.
 */
package kd.fi.arapcommon.model;

/**
 * 销项发票
 * 
 */
public class ArInvoiceModel extends InvoiceModel {

    /**
     * These invoice-only keys are plain instance fields that are not final, so a write to one
     * changes only that model object.
     */
    public String HEAD_SELLER = "seller";

    public String HEAD_REDINVOICE = "redinvoice";

    public String HEAD_REDFLUSHBLUE = "redflushblue";

    public String HEAD_BLUEINVOICENO = "blueinvoiceno";

    public String HEAD_BLUEINVOICECODE = "blueinvoicecode";

    public String HEAD_REDINFONO = "redinfono";

    public String HEAD_SELLERNAME = "sellername";

    public String HEAD_INVENTORYFLAG = "inventoryflag";

    public String HEAD_PDFURL = "pdfurl";

    public String HEAD_APPLYDATE = "applydate";

    public String HEAD_EMAIL = "email";

    public String HEAD_ASSOCIATEDAMT = "associatedamt";

    public String HEAD_CARDBAGURL = "cardbagurl";

    public String HEAD_REOPEN = "reopen";

    public String HEAD_SRCBILLNO = "srcbillno";

    public String HEAD_ISABANDONREISSUE = "isabandonreissue";

    public String HEAD_ISOFFLINE = "isoffline";

    public String HEAD_SPLITORMERGEFLAG = "splitormergeflag";

    public String HEAD_ISAMOUNT = "isamount";

    /**
     * The E_ keys name fields on the invoice's detail rows, in contrast to the HEAD_ fields of the
     * bill header above.
     */
    public String E_INVRESULT = "e_invresult";

    public String E_ITEMNAME = "e_itemname";

    public String E_ASSOCIATEDAMT = "e_associatedamt";

    public String E_VERIFIEDWRITEOFFAMT = "e_verifiedwriteoffamt";

    public String E_UNVERIFIEDWRITEOFFAMT = "e_unverifiedwriteoffamt";

    public String E_VERIFIEDWRITEOFFQTY = "e_verifiedwriteoffqty";

    public String E_UNVERIFIEDWRITEOFFQTY = "e_unverifiedwriteoffqty";

    public String E_ROWTYPE = "e_rowtype";

    public String E_INVOICEUNIT = "e_invoiceunit";

    public ArInvoiceModel() {
        // This is the same key that BillModelFactory maps to this class.
        entityKey = "ar_invoice";
        HEAD_PAYMODE = "paymode";
        HEAD_RECORG = "recorg";
        HEAD_BIZDATE = "bizdate";
        HEAD_DUEDATE = "duedate";
        HEAD_LOCALAMT = "localamt";
        // The generic price-tax-total slots point at the receivable amount fields, so code reading
        // HEAD_PRICETAXTOTAL gets "recamount" on this bill. The entry pair
        // E_PRICETAXTOTAL/E_PRICETAXTOTALLOC does the same with "e_recamount" and "e_reclocalamt".
        HEAD_PRICETAXTOTAL = "recamount";
        HEAD_PRICETAXTOTALLOC = "reclocalamt";
        HEAD_BIZTYPE_TEMP = "biztype_temp";
        // The generic payee slot maps to the "payer" field of this receivable invoice.
        HEAD_PAYEE = "payer";
        HEAD_ORIGINALGRAPHURL = "elepreviewurl";
        HEAD_SALESORG = "salesorg";
        HEAD_SALESGROUP = "salesgroup";
        HEAD_SALESMAN = "salesman";
        HEAD_BILLSRCTYPE = "billsrctype";
        E_MATERIAL = "e_material";
        E_SPECTYPE = "e_spectype";
        E_BASEUNIT = "e_baseunit";
        E_MEASUREUNIT = "e_measureunit";
        E_EXPENSEITEM = "e_expenseitem";
        E_QUANTITY = "e_quantity";
        E_UNITCOEFFICIENT = "e_unitcoefficient";
        E_BASEUNITQTY = "e_baseunitqty";
        E_ISPRESENT = "e_ispresent";
        E_UNITPRICE = "e_unitprice";
        E_TAXUNITPRICE = "e_taxunitprice";
        E_TAXRATE = "e_taxrate";
        E_DISCOUNTMODE = "e_discountmode";
        E_DISCOUNTRATE = "e_discountrate";
        E_DISCOUNTAMOUNT = "e_discountamount";
        E_DISCOUNTLOCALAMT = "e_discountlocalamt";
        E_ACTUNITPRICE = "e_actunitprice";
        E_ACTTAXUNITPRICE = "e_acttaxunitprice";
        E_LOCALAMT = "e_localamt";
        E_PRICETAXTOTAL = "e_recamount";
        E_PRICETAXTOTALLOC = "e_reclocalamt";
        E_COREBILLTYPE = "e_corebilltype";
        E_COREBILLNO = "e_corebillno";
        E_COREBILLENTRYSEQ = "e_corebillentryseq";
        E_REMARK = "e_remark";
    }
}
