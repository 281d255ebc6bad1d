/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin;

import java.util.Arrays;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * A data set row: the values in field order and the fields that name them.
 */
public class ArrayRow implements Row {

    private final RowMeta meta;
    private final Object[] values;

    public ArrayRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    /**
     * A copy of the values in field order.
     */
    public Object[] values() {
        return values.clone();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(meta.getFieldName(i)).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArrayRow && Arrays.equals(values, ((ArrayRow) o).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }
}
