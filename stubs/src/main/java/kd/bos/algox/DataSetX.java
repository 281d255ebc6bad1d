/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.standin.AlgoSql;

/**
 * A data set of a job. Each operation returns a new one (worked at once, in memory); the
 * expression strings are those of {@link DataSet}.
 */
public class DataSetX {

    final JobSession session;
    private final AlgoSql.Table table;

    DataSetX(JobSession session, AlgoSql.Table table) {
        this.session = session;
        this.table = table;
    }

    /** The rows and fields (worked out when needed). */
    AlgoSql.Table table() {
        return table;
    }

    DataSetX with(AlgoSql.Table t) {
        return new DataSetX(session, t);
    }

    public RowMeta getRowMeta() {
        return table().meta;
    }

    public DataSetX filter(String condition) {
        return with(AlgoSql.filter(table(), condition));
    }

    public DataSetX select(String... items) {
        return with(AlgoSql.select(table(), items));
    }

    public DataSetX addField(String expr, String name) {
        return with(AlgoSql.addFields(table(), new String[] {expr}, new String[] {name}));
    }

    /**
     * All fields and the given ones with a constant value each.
     */
    public DataSetX addFields(Field[] fields, Object[] values) {
        DataSet ds = new DataSet(table().meta, table().rows).addFields(fields, values);
        return with(ds.table());
    }

    public DataSetX orderBy(String... items) {
        return with(AlgoSql.orderBy(table(), items));
    }

    public DataSetX distinct() {
        return with(AlgoSql.distinct(table()));
    }

    public GroupbyDataSetX groupBy(String... fields) {
        return new GroupbyDataSetX(this, fields == null ? new String[0] : fields);
    }

    /**
     * These rows, then the rows of the others (fields matched by position).
     */
    public DataSetX union(DataSetX... others) {
        DataSet all = new DataSet(table().meta, table().rows);
        for (DataSetX o : others) {
            all = all.union(new DataSet(o.table().meta, o.table().rows));
        }
        return with(all.table());
    }

    public JoinDataSetX join(DataSetX other) {
        return new JoinDataSetX(this, other, JoinType.INNER);
    }

    public JoinDataSetX join(DataSetX other, JoinType type) {
        return new JoinDataSetX(this, other, type);
    }

    public JoinDataSetX leftJoin(DataSetX other) {
        return new JoinDataSetX(this, other, JoinType.LEFT);
    }

    public JoinDataSetX fullJoin(DataSetX other) {
        return new JoinDataSetX(this, other, JoinType.FULL);
    }

    /**
     * Each row through the function; the result has the function's fields.
     */
    public DataSetX map(MapFunction func) {
        List<Object[]> rows = new ArrayList<>(table().rows.size());
        for (Object[] r : table().rows) {
            RowX out = func.map(new RowX(r.clone()));
            if (out != null) {
                rows.add(out.values());
            }
        }
        return with(new AlgoSql.Table(func.getResultRowMeta(), rows));
    }

    /**
     * All rows as one group through the function.
     */
    public DataSetX reduceGroup(GroupReduceFunction func) {
        List<List<Object[]>> groups = new ArrayList<>();
        if (!table().rows.isEmpty()) {
            groups.add(table().rows);
        }
        return reduce(groups, func);
    }

    DataSetX reduce(List<List<Object[]>> groups, GroupReduceFunction func) {
        List<Object[]> out = new ArrayList<>();
        Collector collector = row -> out.add(row.values());
        for (List<Object[]> g : groups) {
            List<RowX> rows = new ArrayList<>(g.size());
            for (Object[] r : g) {
                rows.add(new RowX(r.clone()));
            }
            func.reduce(rows, collector);
        }
        return with(new AlgoSql.Table(func.getResultRowMeta(), out));
    }

    /**
     * Writes the rows to the output; the session reads them back by the output's id.
     */
    public void output(DataSetOutput out) {
        session.write(out, table());
    }

    @Override
    public String toString() {
        return Arrays.toString(getRowMeta().getFieldNames()) + " x" + table().rows.size();
    }
}
