/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.kdtx.sdk.constant;

/**
 * Whether a new global session joins the open one (REQUIRED) or is always its own (REQUIRES_NEW).
 */
public enum Propagation {
    REQUIRED,
    REQUIRES_NEW
}
