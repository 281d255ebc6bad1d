/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.sdk.fi.ar.extpoint.invoice;

/**
 * Extension point FI_AR_INVOICE_ISSUECALLBACK: called back after an invoice was issued.
 */
public interface IInvIssueCallback {

    /** The issue result (JSON of the callback). */
    void afterProcess(String callBackVoJson);
}
