/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.bill;

/**
 * The status a bill form opens in.
 */
public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, AUDIT
}
