/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

/**
 * Builds data sets from rows in memory (used by the query services of the stand-in).
 */
public final class DataSets {

    private DataSets() {
    }

    /**
     * A data set of the rows (values in the order of the names); each field's type is that of its
     * first non-null value.
     */
    public static DataSet of(String[] names, List<Object[]> rows) {
        return of(names, null, rows);
    }

    /**
     * A data set of the rows with the given field types (a null type is found from the values).
     */
    public static DataSet of(String[] names, DataType[] types, List<Object[]> rows) {
        DataType[] t = new DataType[names.length];
        for (int i = 0; i < names.length; i++) {
            t[i] = types == null || types[i] == null ? DataType.AnyType : types[i];
            if (t[i] == DataType.AnyType) {
                for (Object[] r : rows) {
                    if (i < r.length && r[i] != null) {
                        t[i] = DataType.of(r[i]);
                        break;
                    }
                }
            }
        }
        List<Object[]> copy = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] row = new Object[names.length];
            System.arraycopy(r, 0, row, 0, Math.min(r.length, names.length));
            copy.add(row);
        }
        return new DataSet(new RowMeta(names, t), copy);
    }

    /**
     * A data set of the rows of a result set, named by the column labels.
     */
    public static DataSet of(ResultSet rs) throws SQLException {
        return of(rs, null);
    }

    /**
     * A data set of the rows of a result set, named by the column labels; a column without a name
     * of its own (an expression such as "count(1)") is named by its item of the select list, as
     * written, when the list is given and has one item per column.
     */
    public static DataSet of(ResultSet rs, List<String> selectItems) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        String[] names = new String[n];
        DataType[] types = new DataType[n];
        for (int i = 0; i < n; i++) {
            names[i] = md.getColumnLabel(i + 1);
            if (!names[i].matches("[A-Za-z_][A-Za-z0-9_]*") && selectItems != null && selectItems.size() == n) {
                names[i] = selectItems.get(i);
            }
            try {
                types[i] = DataType.ofClass(Class.forName(md.getColumnClassName(i + 1)));
            } catch (ClassNotFoundException e) {
                types[i] = DataType.AnyType;
            }
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) {
                row[i] = rs.getObject(i + 1);
            }
            rows.add(row);
        }
        return new DataSet(new RowMeta(names, types), rows);
    }
}
