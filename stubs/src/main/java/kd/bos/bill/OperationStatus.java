/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.bill;

/**
 * The status a form opens in.
 */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
