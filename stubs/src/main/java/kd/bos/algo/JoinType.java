/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.algo;

/**
 * How a join keeps rows without a partner.
 */
public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}
