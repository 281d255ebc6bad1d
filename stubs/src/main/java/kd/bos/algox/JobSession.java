/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.standin.AlgoSql;

/**
 * A job: data sets read from inputs, worked on, written to outputs. The stand-in works each step
 * at once in memory; {@link #commit} ends the job and the outputs can then be read by their ids.
 */
public class JobSession {

    private final String name;
    private final Map<String, AlgoSql.Table> outputs = new HashMap<>();
    private boolean committed;

    JobSession(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The rows of the inputs, one after the other (their fields must match).
     */
    public DataSetX fromInput(Input... inputs) {
        DataSet all = null;
        for (Input in : inputs) {
            DataSet ds = in.read();
            all = all == null ? ds : all.union(ds);
        }
        if (all == null) {
            throw new IllegalArgumentException("a job needs at least one input");
        }
        return new DataSetX(this, all.table());
    }

    void write(DataSetOutput out, AlgoSql.Table rows) {
        outputs.put(out.getId(), new AlgoSql.Table(rows.meta, new ArrayList<>(rows.rows)));
    }

    /**
     * Ends the job; the work is done already, so it never waits.
     */
    public void commit(long timeout, TimeUnit unit) {
        committed = true;
    }

    public void commit() {
        committed = true;
    }

    public boolean isCommitted() {
        return committed;
    }

    /**
     * The rows written to the output with the id.
     */
    public DataSet readDataSet(String outputId) {
        AlgoSql.Table t = outputs.get(outputId);
        if (t == null) {
            throw new IllegalArgumentException("no output " + outputId + " in job " + name);
        }
        List<Object[]> rows = new ArrayList<>(t.rows);
        return new DataSet(t.meta, rows);
    }
}
