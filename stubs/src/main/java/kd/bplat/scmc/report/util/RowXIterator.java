/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bplat.scmc.report.util;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algox.RowX;

/**
 * Reads the RowX rows of a group (in a reduce function) as the Row rows a DataSet is built from.
 */
public class RowXIterator implements Iterator<Row> {

    private final Iterator<RowX> rows;

    public RowXIterator(Iterable<RowX> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next();
    }
}
