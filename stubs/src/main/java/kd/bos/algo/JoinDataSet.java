/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.standin.AlgoSql;

/**
 * A join in the making: add the conditions (left field equals right field), choose the fields of
 * each side, then {@link #finish()}.
 */
public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftItems;
    private String[] rightItems;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type == null ? JoinType.INNER : type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    /**
     * The select items of the left and of the right side ("field", "expr as alias", "field alias").
     */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftItems = leftFields == null ? new String[0] : leftFields;
        this.rightItems = rightFields == null ? new String[0] : rightFields;
        return this;
    }

    /**
     * The select items, each read against the left side, then the right side.
     */
    public JoinDataSet select(String[] fields) {
        this.leftItems = fields;
        this.rightItems = null;
        return this;
    }

    public DataSet finish() {
        return DataSet.of(AlgoSql.join(left.table(), right.table(), type, on, leftItems, rightItems));
    }
}
