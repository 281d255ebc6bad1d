/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.algo.dataset.groupby;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;

/**
 * The data set that a group by finishes with: one row per group.
 */
public class SmartGroupByDataSet extends DataSet {

    public SmartGroupByDataSet(RowMeta meta, List<Object[]> rows) {
        super(meta, rows);
    }
}
