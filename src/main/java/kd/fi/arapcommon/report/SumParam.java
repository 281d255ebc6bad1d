/*
 * Describes one summary pass over report rows: the sum type sets the level of the summary rows,
 * the group-by fields split the rows, and the summary fields are the ones added up.
 */
package kd.fi.arapcommon.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 报表汇总参数：按分组字段汇总合计字段。汇总类型决定汇总行的层级（sumlevel）。
 */
public class SumParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 汇总类型
     */
    public enum SumType {
        /**
         * 期初余额汇总：汇总行层级为 -1（期初行）
         */
        INIT(-1),
        /**
         * 小计：汇总行层级为 1
         */
        SUM(1),
        /**
         * 合计：汇总行层级为 2
         */
        TOTAL(2);

        private final Integer sumLevel;

        SumType(Integer sumLevel) {
            this.sumLevel = sumLevel;
        }

        /**
         * 汇总行的层级，为 null 时不改层级
         */
        public Integer getSumLevel() {
            return sumLevel;
        }
    }

    private final SumType sumType;

    /**
     * Not final, unlike summaryFields, because setGroupByFields replaces the list.
     */
    private List<String> groupByFields = new ArrayList<>(8);

    private final List<String> summaryFields = new ArrayList<>(16);

    public SumParam(SumType sumType) {
        this.sumType = sumType;
    }

    public SumType getSumType() {
        return sumType;
    }

    /**
     * 分组字段；没有分组字段时全部行汇总为一行
     */
    public List<String> getGroupByFields() {
        return groupByFields;
    }

    public void setGroupByFields(List<String> groupByFields) {
        // Copies the argument, so later changes to the caller's list don't reach this parameter; a
        // null argument throws.
        this.groupByFields = new ArrayList<>(groupByFields);
    }

    public void addGroupByField(String... fields) {
        // Appends in the order given and does not drop duplicates.
        groupByFields.addAll(Arrays.asList(fields));
    }

    /**
     * 合计字段
     */
    public List<String> getSummaryFields() {
        // Returned live, so callers may add fields through the list as well as through
        // addSummaryField.
        return summaryFields;
    }

    public void addSummaryField(String... fields) {
        summaryFields.addAll(Arrays.asList(fields));
    }
}
