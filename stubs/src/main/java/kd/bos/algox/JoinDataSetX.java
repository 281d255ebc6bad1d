/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.standin.AlgoSql;

/**
 * A join of a job: add the conditions (left field equals right field), optionally a function
 * that makes each result row from the pair, then select the fields.
 */
public class JoinDataSetX {

    private final DataSetX left;
    private final DataSetX right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private JoinFunction func;

    JoinDataSetX(DataSetX left, DataSetX right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type == null ? JoinType.INNER : type;
    }

    public JoinDataSetX on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    /**
     * Makes each result row with the function (the right row is null for a left row without
     * partner).
     */
    public JoinDataSetX withFunc(JoinFunction func) {
        this.func = func;
        return this;
    }

    /**
     * The result: with a function, the named fields of its rows; without, the select items of the
     * left and of the right side.
     */
    public DataSetX select(String[] leftFields, String[] rightFields) {
        if (func == null) {
            return left.with(AlgoSql.join(left.table(), right.table(), type, on, leftFields, rightFields));
        }
        List<String> items = new ArrayList<>(Arrays.asList(leftFields == null ? new String[0] : leftFields));
        items.addAll(Arrays.asList(rightFields == null ? new String[0] : rightFields));
        return left.with(AlgoSql.select(joinWithFunc(), items.toArray(new String[0])));
    }

    public DataSetX select(String[] fields) {
        if (func == null) {
            return left.with(AlgoSql.join(left.table(), right.table(), type, on, fields, null));
        }
        return left.with(AlgoSql.select(joinWithFunc(), fields));
    }

    /**
     * The result with all fields (of the function, or of both sides).
     */
    public DataSetX finish() {
        if (func == null) {
            return left.with(AlgoSql.join(left.table(), right.table(), type, on, null, null));
        }
        return left.with(joinWithFunc());
    }

    private AlgoSql.Table joinWithFunc() {
        AlgoSql.Table l = left.table();
        AlgoSql.Table r = right.table();
        int ln = l.meta.getFieldCount();
        int rn = r.meta.getFieldCount();
        // a marker field tells a matched right row from a missing one
        Field[] rf = Arrays.copyOf(r.meta.getFields(), rn + 1);
        rf[rn] = new Field("$matched", DataType.BooleanType);
        List<Object[]> rrows = new ArrayList<>(r.rows.size());
        for (Object[] row : r.rows) {
            Object[] m = Arrays.copyOf(row, rn + 1);
            m[rn] = Boolean.TRUE;
            rrows.add(m);
        }
        AlgoSql.Table joined = AlgoSql.join(l, new AlgoSql.Table(new RowMeta(rf), rrows), type, on, null, null);
        List<Object[]> out = new ArrayList<>(joined.rows.size());
        for (Object[] row : joined.rows) {
            RowX lx = row[0] == null && allNull(row, 0, ln) && type != JoinType.INNER && type != JoinType.LEFT
                    ? null : new RowX(Arrays.copyOfRange(row, 0, ln));
            RowX rx = row[ln + rn] == null ? null : new RowX(Arrays.copyOfRange(row, ln, ln + rn));
            RowX res = func.join(lx, rx);
            if (res != null) {
                out.add(res.values());
            }
        }
        return new AlgoSql.Table(func.getResultRowMeta(), out);
    }

    private static boolean allNull(Object[] row, int from, int to) {
        for (int i = from; i < to; i++) {
            if (row[i] != null) {
                return false;
            }
        }
        return true;
    }
}
