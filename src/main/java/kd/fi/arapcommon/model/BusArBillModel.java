/*
 * Field-key map for the ar_busbill bill. It adds invoice-relation header and entry keys, and its
 * constructor points inherited slots at this bill's receivable field names. The superclass
 * constructor runs first, so these assignments override anything BusBillModel set for the same
 * slots.
 */
package kd.fi.arapcommon.model;

/**
 * ar_busbill
 * 
 */
public class BusArBillModel extends BusBillModel {

    /**
     * Each relate/unrelate amount key has a local-currency twin ending in "locamt", for example
     * unrelateinvamt and unrelateinvlocamt.
     */
    public String HEAD_UNRELATEINVAMT = "unrelateinvamt";

    public String HEAD_UNRELATEINVLOCAMT = "unrelateinvlocamt";

    public String HEAD_RELATEINVAMT = "relateinvamt";

    public String HEAD_RELATEINVLOCAMT = "relateinvlocamt";

    public String HEAD_INVAMT = "invamt";

    public String HEAD_INVLOCAMT = "invlocamt";

    public String E_UNRELATEINVQTY = "e_unrelateinvqty";

    public String E_RELATEINVQTY = "e_relateinvqty";

    public String E_UNRELATEINVAMT = "e_unrelateinvamt";

    public String E_UNRELATEINVLOCAMT = "e_unrelateinvlocamt";

    public String E_RELATEINVAMT = "e_relateinvamt";

    public String E_RELATEINVLOCAMT = "e_relateinvlocamt";

    public String E_INVQTY = "e_invqty";

    public String E_INVNOTAXAMT = "e_invnotaxamt";

    public String E_INVNOTAXLOCAMT = "e_invnotaxlocamt";

    public String E_INVOICEDTAX = "e_invoicedtax";

    public String E_INVOICEDLOCTAX = "e_invoicedloctax";

    public String E_INVAMT = "e_invamt";

    public String E_INVLOCAMT = "e_invlocamt";

    public BusArBillModel() {
        entityKey = "ar_busbill";

        HEAD_RECORG = "recorg";
        HEAD_PAYMODE = "paymode";
        // As on ArInvoiceModel, the generic price-tax-total slots point at recamount/reclocalamt.
        // The invoice number and code slots use the short field names "invno" and "invcode".
        HEAD_PRICETAXTOTAL = "recamount";
        HEAD_PRICETAXTOTALLOC = "reclocalamt";
        HEAD_INVOICENO = "invno";
        HEAD_INVOICECODE = "invcode";
        HEAD_SALESORG = "salesorg";
        HEAD_SALESGROUP = "salesgroup";
        HEAD_SALESMAN = "salesman";

        E_PRICETAXTOTAL = "e_recamount";
        E_PRICETAXTOTALLOC = "e_reclocalamt";
        E_CONFIRMEDAMT = "e_confirmedamt";
        E_UNCONFIRMAMT = "e_unconfirmamt";
    }

}
