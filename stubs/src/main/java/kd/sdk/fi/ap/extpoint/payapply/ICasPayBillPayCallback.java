/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.sdk.fi.ap.extpoint.payapply;

/**
 * Extension point FI_AP_CasPayBill_PayCALLBACK: after a payment bill was paid.
 */
public interface ICasPayBillPayCallback {

    void afterProcess(Object params);
}
