/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a data set row by row.
 */
public class DataSetBuilder {

    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    /**
     * Adds a row: its values in field order (missing ones are null).
     */
    public DataSetBuilder append(Object[] values) {
        Object[] row = new Object[meta.getFieldCount()];
        System.arraycopy(values, 0, row, 0, Math.min(values.length, row.length));
        rows.add(row);
        return this;
    }

    public DataSet build() {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
