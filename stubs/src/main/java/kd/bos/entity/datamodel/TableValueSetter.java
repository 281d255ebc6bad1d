/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Values for several new entry rows at once: a list of fields (columns) and rows of values in field order.
 */
public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            addField(f);
        }
    }

    /** Adds a column; the given values fill its cells from the first row on (rows are added as needed). */
    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < rows.size(); i++) {
            rows.set(i, Arrays.copyOf(rows.get(i), fields.size()));
        }
        int col = fields.size() - 1;
        for (int i = 0; i < values.length; i++) {
            while (rows.size() <= i) {
                rows.add(new Object[fields.size()]);
            }
            rows.get(i)[col] = values[i];
        }
    }

    /** Adds a row of values in field order. */
    public void addRow(Object... values) {
        rows.add(Arrays.copyOf(values, Math.max(fields.size(), values.length)));
    }

    public List<String> getFields() {
        return fields;
    }

    /** The number of rows. */
    public int getCount() {
        return rows.size();
    }

    public Object get(String field, int row) {
        int col = fields.indexOf(field);
        if (col < 0 || row < 0 || row >= rows.size()) {
            return null;
        }
        Object[] r = rows.get(row);
        return col < r.length ? r[col] : null;
    }

    public void set(String field, Object value, int row) {
        int col = fields.indexOf(field);
        if (col < 0) {
            addField(field);
            col = fields.size() - 1;
        }
        while (rows.size() <= row) {
            rows.add(new Object[fields.size()]);
        }
        Object[] r = rows.get(row);
        if (col >= r.length) {
            r = Arrays.copyOf(r, fields.size());
            rows.set(row, r);
        }
        r[col] = value;
    }

    /** The columns, then each row's values: what a call step prints for a returned setter. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("TableValueSetter").append(fields);
        for (Object[] r : rows) {
            text.append(' ').append(Arrays.toString(r));
        }
        return text.toString();
    }
}
