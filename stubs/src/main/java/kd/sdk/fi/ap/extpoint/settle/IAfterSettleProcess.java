/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.sdk.fi.ap.extpoint.settle;

/**
 * Extension point FI_AFTER_SETTLE_EXTEND: after bills were settled.
 */
public interface IAfterSettleProcess {

    /** The settle scheme and the settle records made, as JSON. */
    void afterProcess(String schemeJson, String settleRecordJson);
}
