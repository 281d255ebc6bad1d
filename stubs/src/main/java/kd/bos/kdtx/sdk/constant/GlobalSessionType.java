/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.kdtx.sdk.constant;

/**
 * How a new global session relates to the one already open: REENTRANT joins it, COMBINATION opens
 * its own session beside it.
 */
public enum GlobalSessionType {
    REENTRANT,
    COMBINATION
}
