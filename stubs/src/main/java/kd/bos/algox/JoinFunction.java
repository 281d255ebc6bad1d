/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/**
 * Turns a joined pair of rows (the right one null when the left row has no partner) into one row
 * of the result fields.
 */
public abstract class JoinFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract RowX join(RowX left, RowX right);

    public abstract RowMeta getResultRowMeta();
}
