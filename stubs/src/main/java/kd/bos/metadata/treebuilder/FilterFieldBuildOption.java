/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.metadata.treebuilder;

/**
 * Options for building the filter columns of an entity (the stand-in offers every field).
 */
public class FilterFieldBuildOption {
}
