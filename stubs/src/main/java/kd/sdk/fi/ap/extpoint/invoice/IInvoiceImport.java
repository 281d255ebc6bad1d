/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.sdk.fi.ap.extpoint.invoice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point FI_AP_INVOICE_AFTERINVOICEIM: after invoices were imported.
 */
public interface IInvoiceImport {

    /** invoiceVOsJSON: the imported invoices as JSON; downLoadInvs: the invoice bills made from them. */
    void afterImportInvoice(String invoiceVOsJSON, List<DynamicObject> downLoadInvs);
}
