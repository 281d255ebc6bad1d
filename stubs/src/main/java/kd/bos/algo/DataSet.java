/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.standin.AlgoSql;
import kd.bos.standin.ArrayRow;

/**
 * Rows in memory with their fields. A data set is read once, as a cursor ({@link #hasNext()},
 * {@link #next()}, {@link #iterator()}); the operations (filter, select, addField, groupBy,
 * join, union, orderBy, distinct, top...) each return a new data set of all its rows and leave it
 * as it is. Their expression strings are SQL-like and evaluated by H2 (see
 * {@link kd.bos.standin.AlgoSql}). Build one with {@link kd.bos.standin.DataSets#of}.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final RowMeta meta;
    private List<Object[]> rows;
    private int cursor;

    /**
     * Stand-in internal: a data set of these rows (values in field order).
     */
    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    // ------------------------------------------------------------ reading

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(meta, rows.get(cursor++));
    }

    /**
     * The rows not read yet; reading them through the iterator moves this data set's cursor.
     */
    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /**
     * Whether no row is left to read.
     */
    public boolean isEmpty() {
        return !hasNext();
    }

    /**
     * Frees the rows; a closed data set has none.
     */
    @Override
    public void close() {
        rows = Collections.emptyList();
        cursor = 0;
    }

    /**
     * An independent data set of the same rows (all of them, read or not).
     */
    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rows));
    }

    /**
     * Stand-in internal: the rows (values in field order) and fields.
     */
    public AlgoSql.Table table() {
        return new AlgoSql.Table(meta, rows);
    }

    static DataSet of(AlgoSql.Table t) {
        return new DataSet(t.meta, t.rows);
    }

    // ------------------------------------------------------------ operations

    /**
     * The rows for which the SQL-like condition holds ("a > 0 and b = 'x'").
     */
    public DataSet filter(String condition) {
        return of(AlgoSql.filter(table(), condition));
    }

    /**
     * The select items, comma-separated: field names, "expr as alias", "field alias".
     */
    public DataSet select(String items) {
        return of(AlgoSql.select(table(), new String[] {items}));
    }

    public DataSet select(String... items) {
        return of(AlgoSql.select(table(), items));
    }

    /**
     * All fields and one more: the value of the expression under the name.
     */
    public DataSet addField(String expr, String name) {
        return of(AlgoSql.addFields(table(), new String[] {expr}, new String[] {name}));
    }

    public DataSet addFields(String[] exprs, String[] names) {
        return of(AlgoSql.addFields(table(), exprs, names));
    }

    /**
     * All fields and the given ones with a constant value each.
     */
    public DataSet addFields(Field[] fields, Object[] values) {
        Field[] all = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + fields.length);
        System.arraycopy(fields, 0, all, meta.getFieldCount(), fields.length);
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] n = Arrays.copyOf(r, all.length);
            System.arraycopy(values, 0, n, r.length, fields.length);
            out.add(n);
        }
        return new DataSet(new RowMeta(all), out);
    }

    /**
     * All fields and the named ones, empty (null).
     */
    public DataSet addNullField(String... names) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], DataType.AnyType);
        }
        return addFields(fields, new Object[names.length]);
    }

    /**
     * All fields but the named ones.
     */
    public DataSet removeFields(String... names) {
        List<String> keep = new ArrayList<>();
        for (String f : meta.getFieldNames()) {
            boolean drop = false;
            for (String n : names) {
                drop |= f.equalsIgnoreCase(n);
            }
            if (!drop) {
                keep.add(f);
            }
        }
        return select(keep.toArray(new String[0]));
    }

    /**
     * Groups by the key fields (none: all rows form one group); add aggregates, then finish.
     */
    public GroupbyDataSet groupBy(String... fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
    }

    /**
     * The rows sorted by the items ("field", "field desc").
     */
    public DataSet orderBy(String... items) {
        return of(AlgoSql.orderBy(table(), items));
    }

    public DataSet distinct() {
        return of(AlgoSql.distinct(table()));
    }

    /**
     * The first {@code n} rows.
     */
    public DataSet top(int n) {
        return new DataSet(meta, new ArrayList<>(rows.subList(0, Math.min(n, rows.size()))));
    }

    /**
     * {@code length} rows from row {@code start}.
     */
    public DataSet limit(int start, int length) {
        int from = Math.min(start, rows.size());
        return new DataSet(meta, new ArrayList<>(rows.subList(from, Math.min(from + length, rows.size()))));
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other, JoinType.INNER);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other, JoinType.LEFT);
    }

    public JoinDataSet fullJoin(DataSet other) {
        return new JoinDataSet(this, other, JoinType.FULL);
    }

    /**
     * These rows, then the rows of the others (fields matched by position).
     */
    public DataSet union(DataSet... others) {
        List<Object[]> all = new ArrayList<>(rows);
        for (DataSet o : others) {
            if (o.meta.getFieldCount() != meta.getFieldCount()) {
                throw new IllegalArgumentException("union of data sets with " + meta.getFieldCount() + " and "
                        + o.meta.getFieldCount() + " fields");
            }
            all.addAll(o.rows);
        }
        return new DataSet(meta, all);
    }

    /**
     * The rows left to read, each as an array of values.
     */
    public List<Object[]> remainingRows() {
        return new ArrayList<>(rows.subList(cursor, rows.size()));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(Arrays.toString(meta.getFieldNames()));
        for (Object[] r : rows) {
            sb.append('\n').append(Arrays.toString(r));
        }
        return sb.toString();
    }
}
