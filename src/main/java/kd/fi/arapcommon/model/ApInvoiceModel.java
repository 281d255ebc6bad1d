package kd.fi.arapcommon.model;

/**
 * 进项发票（ap_invoice）
 * 
 */
public class ApInvoiceModel extends InvoiceModel {

    /** 收票日期 */
    public String HEAD_RECEIVEDATE = "receivedate";

    /** 未关联金额 */
    public String HEAD_UNRELATEDAMT = "unrelatedamt";

    /** 是否抵扣 */
    public String HEAD_ISTAXDEDUCTION = "istaxdeduction";

    /** 未匹配金额 */
    public String HEAD_UNMATCHAMT = "unmatchamt";

    public String E_RELATEDAMT = "e_relatedamt";

    public String E_UNRELATEDAMT = "e_unrelatedamt";

    public String E_UNMATCHAMT = "e_unmatchamt";

    public String E_UNMATCHQTY = "e_unmatchqty";

    /**
     * Only keys whose names differ on the invoice are set here; every other key keeps the
     * InvoiceModel value.
     */
    public ApInvoiceModel() {
        // Must equal the key used for this class in BillModelFactory.
        entityKey = "ap_invoice";
        // The payable invoice is dated by its issue date; close-account filters it on that field.
        HEAD_BIZDATE = "issuedate";
        HEAD_DUEDATE = "lastpaydate";
        // Local amounts carry the "base" suffix, as on the payable financial bill.
        HEAD_LOCALAMT = "amountbase";
        HEAD_PRICETAXTOTAL = "pricetaxtotal";
        HEAD_PRICETAXTOTALLOC = "pricetaxtotalbase";
        // Entry keys of the payable invoice mostly have no "e_" prefix (price, quantity).
        E_MATERIAL = "material";
        E_QUANTITY = "quantity";
        E_ISPRESENT = "ispresent";
        E_UNITPRICE = "price";
        E_DISCOUNTMODE = "discountmode";
        E_DISCOUNTRATE = "discountrate";
        // Abbreviated to "discountamt", unlike the local discount key.
        E_DISCOUNTAMOUNT = "discountamt";
        E_DISCOUNTLOCALAMT = "discountlocalamt";
        // Unlike price and quantity, the entry amount keys keep the "e_" prefix.
        E_LOCALAMT = "e_amountbase";
        E_PRICETAXTOTAL = "e_pricetaxtotal";
        E_PRICETAXTOTALLOC = "e_pricetaxtotalbase";
    }
}
