/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.dataset.groupby.SmartGroupByDataSet;
import kd.bos.standin.AlgoSql;

/**
 * A group by in the making: add the aggregates (each named by its field, or by the alias given),
 * then {@link #finish()} gives the data set of the keys and the aggregates, one row per group.
 */
public class GroupbyDataSet {

    private final DataSet source;
    private final String[] keys;
    private final List<AlgoSql.Agg> aggs = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        return agg("sum", field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return agg("sum", field, alias);
    }

    /** The number of rows of the group, named "count". */
    public GroupbyDataSet count() {
        return agg("count", null, "count");
    }

    public GroupbyDataSet count(String alias) {
        return agg("count", null, alias);
    }

    public GroupbyDataSet max(String field) {
        return agg("max", field, field);
    }

    public GroupbyDataSet max(String field, String alias) {
        return agg("max", field, alias);
    }

    public GroupbyDataSet min(String field) {
        return agg("min", field, field);
    }

    public GroupbyDataSet min(String field, String alias) {
        return agg("min", field, alias);
    }

    public GroupbyDataSet avg(String field) {
        return agg("avg", field, field);
    }

    public GroupbyDataSet avg(String field, String alias) {
        return agg("avg", field, alias);
    }

    private GroupbyDataSet agg(String func, String field, String alias) {
        aggs.add(new AlgoSql.Agg(func, field, alias));
        return this;
    }

    /**
     * The grouped data set: the key fields, then the aggregates.
     */
    public DataSet finish() {
        AlgoSql.Table t = AlgoSql.groupBy(source.table(), keys, aggs);
        return new SmartGroupByDataSet(t.meta, t.rows);
    }
}
