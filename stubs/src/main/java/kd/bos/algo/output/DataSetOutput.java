/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.RowMeta;

/**
 * Where a job writes a data set; the job session reads it back by the id after the commit.
 */
public class DataSetOutput {

    private final String id = UUID.randomUUID().toString();
    private final RowMeta rowMeta;

    public DataSetOutput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public String getId() {
        return id;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
