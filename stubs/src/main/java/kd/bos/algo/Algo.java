/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Creates data sets; the name only labels the work.
 */
public class Algo {

    private final String name;

    protected Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    public String getName() {
        return name;
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }

    /**
     * A data set of the rows that the iterator gives (values in the order of the fields).
     */
    public DataSet createDataSet(Iterator<Row> rows, RowMeta meta) {
        List<Object[]> list = new ArrayList<>();
        while (rows.hasNext()) {
            list.add(RowUtil.toArray(rows.next()));
        }
        return new DataSet(meta, list);
    }
}
