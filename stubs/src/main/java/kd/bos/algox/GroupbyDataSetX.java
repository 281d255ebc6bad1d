/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.standin.AlgoSql;

/**
 * A group by of a job: with aggregates added (sum, count...) it is the grouped data set itself
 * (the keys, then the aggregates); {@link #reduceGroup} hands each group to a function instead.
 */
public class GroupbyDataSetX extends DataSetX {

    private final DataSetX source;
    private final String[] keys;
    private final List<AlgoSql.Agg> aggs;
    private AlgoSql.Table grouped;

    GroupbyDataSetX(DataSetX source, String[] keys) {
        this(source, keys, new ArrayList<>());
    }

    private GroupbyDataSetX(DataSetX source, String[] keys, List<AlgoSql.Agg> aggs) {
        super(source.session, null);
        this.source = source;
        this.keys = keys;
        this.aggs = aggs;
    }

    @Override
    AlgoSql.Table table() {
        if (grouped == null) {
            grouped = AlgoSql.groupBy(source.table(), keys, aggs);
        }
        return grouped;
    }

    private GroupbyDataSetX agg(String func, String field, String alias) {
        List<AlgoSql.Agg> more = new ArrayList<>(aggs);
        more.add(new AlgoSql.Agg(func, field, alias));
        return new GroupbyDataSetX(source, keys, more);
    }

    public GroupbyDataSetX sum(String field) {
        return agg("sum", field, field);
    }

    public GroupbyDataSetX sum(String field, String alias) {
        return agg("sum", field, alias);
    }

    public GroupbyDataSetX count() {
        return agg("count", null, "count");
    }

    public GroupbyDataSetX count(String alias) {
        return agg("count", null, alias);
    }

    public GroupbyDataSetX max(String field) {
        return agg("max", field, field);
    }

    public GroupbyDataSetX max(String field, String alias) {
        return agg("max", field, alias);
    }

    public GroupbyDataSetX min(String field) {
        return agg("min", field, field);
    }

    public GroupbyDataSetX min(String field, String alias) {
        return agg("min", field, alias);
    }

    /**
     * The grouped data set.
     */
    public DataSetX finish() {
        return with(table());
    }

    /**
     * Each group (rows with equal keys, in the order of their first row) through the function.
     */
    @Override
    public DataSetX reduceGroup(GroupReduceFunction func) {
        AlgoSql.Table t = source.table();
        int[] idx = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            idx[i] = t.meta.getFieldIndex(keys[i]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : t.rows) {
            List<Object> key = new ArrayList<>(idx.length);
            for (int i : idx) {
                Object v = r[i];
                key.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros() : v);
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        return source.with(source.table()).reduce(new ArrayList<>(groups.values()), func);
    }
}
