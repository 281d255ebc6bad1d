/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.algox;

/**
 * Takes the rows that a reduce function gives.
 */
public interface Collector {

    void collect(RowX row);
}
