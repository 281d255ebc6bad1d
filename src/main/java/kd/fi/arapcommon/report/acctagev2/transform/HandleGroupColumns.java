/*
 * Adds aging-group amount columns to report data. The constructor takes the groups, query date and
 * hyperlink flag from the AcctageParam in the context, and picks every shown quantity column whose
 * name contains balance. doTransform adds any missing group column with zero as its value. It then
 * maps each row so that only the first group matching the row's comparedate gets that row's
 * balance. When the report was opened from a group amount link, rows whose group amounts are all
 * zero are filtered out.
 */
package kd.fi.arapcommon.report.acctagev2.transform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.arapcommon.report.acctage.AcctageGroup;
import kd.fi.arapcommon.report.acctage.AcctageHelper;
import kd.fi.arapcommon.report.acctagev2.AcctageParam;

import org.apache.commons.lang.StringUtils;

/**
 * 账龄分组：为每个余额列（balance、balanceloc）和每个账龄分组加一列，比较日期（comparedate）
 * 与查询日期相差的天数落在分组内时取该行余额，否则为 0；一行余额只计入第一个匹配的分组。
 * 由分组金额联查打开时，只保留分组金额不为 0 的行。
 */
public class HandleGroupColumns implements IDataXTransform {

    private List<String> balanceCols;
    private List<AcctageGroup> groups;
    private Date queryDate;
    private boolean isHyperLinkClick;

    public HandleGroupColumns(ReportDataCtx ctx) {
        AcctageParam reportParam = (AcctageParam) ctx.getParam(AcctageParam.class.getName());
        this.groups = reportParam.getGroups();
        this.queryDate = reportParam.getQueryDate();
        this.isHyperLinkClick = reportParam.isHyperLinkClick();
        this.balanceCols = new ArrayList<>(2);
        Set<String> showQtyCols = ctx.getShowQtyCols();
        // This is a substring match, so any shown column with balance anywhere in its name is
        // aged, in the set's iteration order.
        for (String qtyCol : showQtyCols) {
            if (StringUtils.contains(qtyCol, "balance")) {
                balanceCols.add(qtyCol);
            }
        }
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        List<String> existFields = Arrays.asList(srcData.getRowMeta().getFieldNames());
        List<Field> newFields = new ArrayList<>(balanceCols.size() * groups.size());
        List<Object> zeros = new ArrayList<>(balanceCols.size() * groups.size());
        for (String balanceCol : balanceCols) {
            for (AcctageGroup group : groups) {
                String groupCol = AcctageHelper.getAmountFieldName(group, balanceCol);
                // An existing group column is reused rather than added again.
                if (!existFields.contains(groupCol)) {
                    newFields.add(new Field(groupCol, DataType.BigDecimalType));
                    zeros.add(BigDecimal.ZERO);
                }
            }
        }
        if (!newFields.isEmpty()) {
            // addFields takes one default value per new field, which is why zeros grows in step
            // with newFields.
            srcData = srcData.addFields(newFields.toArray(new Field[0]), zeros.toArray());
        }
        // The row meta is read after addFields, so the map function's indexes include the new
        // columns.
        srcData = srcData.map(new GroupAmountMapFunc(srcData.getRowMeta(), balanceCols, groups, queryDate));
        // With no balance column or no group there would be no condition to join, so filtering is
        // skipped. For example, two balance columns and three groups give six "<> 0" conditions
        // joined by or, which keeps a row if any one group amount is non-zero.
        if (isHyperLinkClick && !balanceCols.isEmpty() && !groups.isEmpty()) {
            List<String> conditions = new ArrayList<>(balanceCols.size() * groups.size());
            for (String balanceCol : balanceCols) {
                for (AcctageGroup group : groups) {
                    conditions.add(AcctageHelper.getAmountFieldName(group, balanceCol) + " <> 0");
                }
            }
            srcData = srcData.filter(String.join(" or ", conditions));
        }
        return srcData;
    }

    /**
     * 按比较日期把余额放入所在账龄分组的列
     */
    private static class GroupAmountMapFunc extends MapFunction {

        private static final long serialVersionUID = 1L;

        private RowMeta rowMeta;
        private List<AcctageGroup> groups;
        private Date queryDate;
        private int compareDateIdx;
        private int[] balanceIdx;
        private int[][] groupIdx;

        GroupAmountMapFunc(RowMeta rowMeta, List<String> balanceCols, List<AcctageGroup> groups, Date queryDate) {
            this.rowMeta = rowMeta;
            this.groups = groups;
            this.queryDate = queryDate;
            // The data must carry a comparedate column for the row dates to be read.
            this.compareDateIdx = rowMeta.getFieldIndex("comparedate");
            this.balanceIdx = new int[balanceCols.size()];
            this.groupIdx = new int[balanceCols.size()][groups.size()];
            for (int i = 0; i < balanceCols.size(); i++) {
                balanceIdx[i] = rowMeta.getFieldIndex(balanceCols.get(i));
                for (int j = 0; j < groups.size(); j++) {
                    groupIdx[i][j] = rowMeta.getFieldIndex(AcctageHelper.getAmountFieldName(groups.get(j), balanceCols.get(i)));
                }
            }
        }

        @Override
        public RowX map(RowX row) {
            Date compareDate = row.getDate(compareDateIdx);
            // matched stays -1 when no group fits, so every group column of that row is set to
            // zero.
            int matched = -1;
            for (int j = 0; j < groups.size(); j++) {
                // The first match wins, so with overlapping groups the balance lands in the
                // earlier group in list order.
                if (AcctageHelper.match(groups.get(j), queryDate, compareDate)) {
                    matched = j;
                    break;
                }
            }
            for (int i = 0; i < balanceIdx.length; i++) {
                BigDecimal balance = row.getBigDecimal(balanceIdx[i]);
                for (int j = 0; j < groups.size(); j++) {
                    // Every group column is overwritten: the matched one gets the balance and the
                    // rest get zero, and a null balance also gives zero. With groups [0-30] and
                    // [31-60], a balance of 100 and a row that matches the second group, the two
                    // columns become 0 and 100.
                    row.set(groupIdx[i][j], j == matched && balance != null ? balance : BigDecimal.ZERO);
                }
            }
            return row;
        }

        @Override
        public RowMeta getResultRowMeta() {
            // The result meta equals the input meta because map only changes values in existing
            // columns.
            return rowMeta;
        }
    }
}
