/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.list;

/**
 * A computed text column a plug-in adds to a list; its cells are filled in packageData.
 */
public class DynamicTextListColumn extends ListColumn {
}
