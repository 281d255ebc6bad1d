/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.metadata.dao;

/**
 * The kinds of metadata.
 */
public enum MetaCategory {
    Entity
}
