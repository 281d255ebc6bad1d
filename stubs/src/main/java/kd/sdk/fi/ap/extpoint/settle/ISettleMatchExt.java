/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.sdk.fi.ap.extpoint.settle;

/**
 * Extension point FI_BEFORE_SETTLE_MATCH_EXT: whether a main and an assistant bill may settle together.
 */
public interface ISettleMatchExt {

    /** The two bills and the scheme as JSON; false keeps them apart. */
    Boolean match(String mainBillSettleVoJson, String asstBillSettleVoJson, String schemeJson);
}
