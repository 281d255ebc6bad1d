/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.algo;

import java.util.Arrays;

/**
 * The fields of a data set, in column order. Names are looked up without regard to case.
 */
public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public RowMeta(String[] names, DataType[] types) {
        this.fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types == null ? null : types[i]);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public String getFieldName(int index) {
        return fields[index].getName();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }

    /**
     * The index of the named field; an unknown name is an error.
     */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /**
     * The index of the named field, or -1 (or an error, when asked) for an unknown name.
     */
    public int getFieldIndex(String name, boolean throwIfMissing) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (throwIfMissing) {
            throw new IllegalArgumentException("Field not found: " + name + " in " + Arrays.toString(getFieldNames()));
        }
        return -1;
    }

    public boolean containsField(String name) {
        return getFieldIndex(name, false) >= 0;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
