/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.list;

/**
 * A column of a list.
 */
public interface IListColumn {

    String getKey();

    int getSeq();
}
