/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.xdb.sharding.sql;

/**
 * The comparison of a sharding hint condition.
 */
public enum FilterType {
    eq, not_eq, in, not_in, gt, ge, lt, le, like, between
}
