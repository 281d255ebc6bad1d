/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.algox;

import java.util.Arrays;

import kd.bos.algo.Row;

/**
 * A row of a job's data set: values by index, which the functions of a job read and change.
 */
public class RowX implements Row {

    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    public RowX(int size) {
        this(new Object[size]);
    }

    public int size() {
        return values.length;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    /**
     * A job row has no field names: read it by index.
     */
    @Override
    public Object get(String field) {
        throw new UnsupportedOperationException("RowX is read by index, not by name: " + field);
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public RowX copy() {
        return new RowX(values.clone());
    }

    /**
     * A copy of the values.
     */
    public Object[] values() {
        return values.clone();
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
