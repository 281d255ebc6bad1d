/*
 * Reorders a detail report's rows, optionally drops groups, and recomputes running balances. Rows
 * are split by sumlevel: -1 is an opening balance, 0 is a detail row and 1 is a group sum; rows
 * with any other sumlevel are dropped. The three report options each filter per group of show-key
 * values by joining group-level figures back onto every row. A grand-total row is then built from
 * the surviving sum rows, and everything is sorted. The sorted rows are rebuilt so each detail
 * row's balance carries forward from the row above.
 */
package kd.fi.arapcommon.report.detailv2.transform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.arapcommon.report.SumParam;
import kd.fi.arapcommon.util.DataSetUtils;
import kd.fi.arapcommon.vo.SumRptParam;

/**
 * 过滤排序转换类
 */
public class FilterandSortResults implements IDataTransform {


    private SumRptParam param;
    /**
     * Columns that identify one group; used as join keys, group-by keys and leading sort keys.
     */
    private Set<String> showKeys;

    public FilterandSortResults(ReportDataCtx ctx) {
        this.param = (SumRptParam) ctx.getParam(SumRptParam.class.getName());
        this.showKeys = ctx.getShowKeyCols();
    }

    @Override
    public DataSet doTransform(DataSet rawDataSet) {
        String[] fields = rawDataSet.getRowMeta().getFieldNames();
        DataSet dataSet = rawDataSet.filter("sumlevel = 0");
        DataSet balanceDataSet = rawDataSet.filter("sumlevel = -1");
        // Re-unioning only levels -1, 0 and 1 discards rows with any other sumlevel before
        // filtering.
        DataSet dataandBal = dataSet.union(balanceDataSet);
        DataSet sumDataSet = rawDataSet.filter("sumlevel = 1");
        DataSet orderByDataSet = dataandBal.union(sumDataSet);
        if (param.isNotShowZero()) {
            orderByDataSet = filterZeroBalanceData(orderByDataSet, sumDataSet);
        }
        // This filter must run before filterNotShowNullAndZero, which expects the "count" column
        // it adds when both options are set.
        if (param.isNotShowNull()) {
            orderByDataSet = filterNoBizData(orderByDataSet);
        }
        if (param.isNotShowNullAndZero()) {
            orderByDataSet = filterNotShowNullAndZero(orderByDataSet, sumDataSet);
        }
        // Projects back to the original columns, dropping the helper columns balance2, balance3
        // and count added by the filters.
        orderByDataSet = orderByDataSet.select(fields);
        // 计算总合计数据
        DataSet totalSumDataSet = totalSum(orderByDataSet);
        // Groups sort by show keys descending; within a group, sumlevel puts the opening row (-1)
        // first, then details (0) by date, then the sum row (1).
        List<String> orderByFields = new LinkedList<>();
        for (String showKey : showKeys) {
            orderByFields.add(showKey + " desc");
        }
        orderByFields.add("sumlevel");
        orderByFields.add("bizdate asc");
        DataSet dds = orderByDataSet.union(totalSumDataSet);

        DataSet orderby = dds.orderBy(orderByFields.toArray(new String[0]));

        return createResult(orderby);
    }

    /**
     * Streams the sorted rows into a new data set with the same row layout, replacing balance (and
     * localbalance when the main currency is shown) with a value carried from row to row. The
     * running amount is reset at each opening row and overwritten at each sum row.
     */
    private DataSet createResult(DataSet dds) {
        BigDecimal periodAmt = BigDecimal.ZERO;
        BigDecimal localPeriodAmt = BigDecimal.ZERO;
        int localPeriodAmtIdx = -1;
        final RowMeta rowMeta = dds.getRowMeta();
        final int length = rowMeta.getFields().length;
        final int balanceIdx = rowMeta.getFieldIndex("balance");
        if (param.isShowMainCurrency()){
            localPeriodAmtIdx = rowMeta.getFieldIndex("localbalance");
        }
        final DataSetBuilder dataSetBuilder = Algo.create("newdetailrpt.calculatebalance").createDataSetBuilder(rowMeta);
        while (dds.hasNext()){
            final Object[] rowData = new Object[length];
            final Row row = dds.next();
            for(int i =0;i<length;i++){
                rowData[i] = row.get(i);
            }
            //根据数据行计算出余额
            periodAmt = calculateBalance(periodAmt,row,false);
            rowData[balanceIdx] = periodAmt;
            //计算本位币余额
            if(param.isShowMainCurrency() && localPeriodAmtIdx != -1){
                localPeriodAmt = calculateBalance(localPeriodAmt,row,true);
                rowData[localPeriodAmtIdx] = localPeriodAmt;
            }
            dataSetBuilder.append(rowData);
        }
        return dataSetBuilder.build();
    }

    /**
     * Returns the stored balance for opening, sum and total rows, and for detail rows adds
     * movements to the previous balance. Example: previous 100, finamt 50, precasamt 10, settleamt
     * 20, cassettleamt 5 gives 100+50-10-20+5 = 125.
     */
    private BigDecimal calculateBalance(BigDecimal periodAmt, Row row,boolean isLocalAmt) {
        final BigDecimal finAmt =getBigAmt(row,isLocalAmt,"finamt");
        final BigDecimal settleAmt = getBigAmt(row,isLocalAmt,"settleamt");
        final BigDecimal casSettleAmt = getBigAmt(row,isLocalAmt,"cassettleamt");
        final BigDecimal casAmt = getBigAmt(row,isLocalAmt,"precasamt");
        final BigDecimal balanceAmt = getBigAmt(row,isLocalAmt,"balance");
        final int sumlevel = row.getInteger("sumlevel");
        switch (sumlevel){
            case -1:
                // An opening row restarts the running balance for its group.
                return balanceAmt;
            case 0:
                // 余额=上行余额+finamt-precasamt-settleamt+cassettleamt
                return periodAmt.add(finAmt).subtract(casAmt).subtract(settleAmt).add(casSettleAmt);
            // Sum rows (1) and the grand-total row (2) keep their own precomputed balance.
            default:
                return balanceAmt;
        }
    }

    /**
     * 获取本位币或者原币金额 value
     * */
    private BigDecimal getBigAmt(Row row, boolean isLocal, String type) {
        // For local amounts the column name gets a "local" prefix, e.g. "settleamt" is read as
        // "localsettleamt".
        if(isLocal){
            StringBuilder strB = new StringBuilder();
            strB.append("local");
            strB.append(type);
            type = strB.toString();
         }
        return row.getBigDecimal(type);
    }

    /**
     * 过滤掉没有业务数据的分组
     */
    private DataSet filterNoBizData(DataSet orderByDataSet) {
        String[] fields = orderByDataSet.getRowMeta().getFieldNames();
        // 过滤掉没有业务数据的分组
        DataSet countDataSet = orderByDataSet.groupBy(showKeys.toArray(new String[0])).count().finish();
        JoinDataSet countJoin = orderByDataSet.join(countDataSet);
        for (String showKey : showKeys) {
            countJoin = countJoin.on(showKey, showKey);
        }
        // The count column stays on every row; filterNotShowNullAndZero reuses it when both
        // options are set.
        orderByDataSet = countJoin.select(fields,new String[]{"count"}).finish();
        orderByDataSet = orderByDataSet.filter("count > 2 ");
        return orderByDataSet;
    }

    /**
     * 过滤没有业务数据且余额 = 0的数据
     */
    private DataSet filterNotShowNullAndZero(DataSet orderByDataSet, DataSet sumDataSet) {
        String[] selectedFields = orderByDataSet.getRowMeta().getFieldNames();
        // 关联合计行的余额
        JoinDataSet joinDataSet = orderByDataSet.join(sumDataSet, JoinType.LEFT);
        for (String showKey : showKeys) {
            joinDataSet = joinDataSet.on(showKey, showKey);
        }
        if (param.isShowMainCurrency()) {
            orderByDataSet = joinDataSet.select(selectedFields, new String[]{"balance balance3", "localbalance localbalance3"}).finish();
            // 过滤掉只有期初的数据
            DataSet countDataSet = orderByDataSet.groupBy(showKeys.toArray(new String[0])).count().finish();
            JoinDataSet countJoin = orderByDataSet.join(countDataSet);
            for (String showKey : showKeys) {
                countJoin = countJoin.on(showKey, showKey);
            }
            // When isNotShowNull already ran, count is among the selected fields, so the second
            // count join is skipped.
            if (!param.isNotShowNull()) {
                orderByDataSet = countJoin.select(orderByDataSet.getRowMeta().getFieldNames(),new String[]{"count"}).finish();
            }
            // Example: a group with sum balance 0 in both currencies and only opening and sum rows
            // (count 2) is dropped; a nonzero localbalance3 alone keeps it.
            orderByDataSet = orderByDataSet.filter("balance3 <> 0 or localbalance3 <> 0 or count > 2");
        } else {
            orderByDataSet = joinDataSet.select(selectedFields, new String[]{"balance balance3"}).finish();
            // 过滤掉只有期初的数据
            DataSet countDataSet = orderByDataSet.groupBy(showKeys.toArray(new String[0])).count().finish();
            JoinDataSet countJoin = orderByDataSet.join(countDataSet);
            for (String showKey : showKeys) {
                countJoin = countJoin.on(showKey, showKey);
            }
            if (!param.isNotShowNull()) {
                orderByDataSet = countJoin.select(orderByDataSet.getRowMeta().getFieldNames(),new String[]{"count"}).finish();
            }
            orderByDataSet = orderByDataSet.filter("balance3 <> 0 or count > 2");
        }
        return orderByDataSet;
    }


    /**
     * 过滤余额为零的数据
     */
    private DataSet filterZeroBalanceData(DataSet orderByDataSet, DataSet sumDataSet) {
        String[] fields = orderByDataSet.getRowMeta().getFieldNames();
        JoinDataSet joinDataSet = orderByDataSet.join(sumDataSet, JoinType.LEFT);
        for (String showKey : showKeys) {
            joinDataSet = joinDataSet.on(showKey, showKey);
        }
        if (param.isShowMainCurrency()) {
            orderByDataSet = joinDataSet.select(fields, new String[]{"balance balance2", "localbalance localbalance2"}).finish();
            orderByDataSet = orderByDataSet.filter("balance2 <> 0 or localbalance2 <> 0");
            // Removes balance2/localbalance2 here; in the other branch, doTransform's final
            // projection removes balance2.
            orderByDataSet = orderByDataSet.select(fields);
        } else {
            orderByDataSet = joinDataSet.select(fields, new String[]{"balance balance2"}).finish();
            orderByDataSet = orderByDataSet.filter("balance2 <> 0");
        }
        return orderByDataSet;
    }


    /**
     * Builds one grand-total row by summing the amount columns of the sum rows only, so opening
     * and detail amounts are not counted twice.
     */
    private DataSet totalSum(DataSet rawDataSet) {
        rawDataSet = rawDataSet.filter("sumlevel = 1");
        // 合计字段
        SumParam totalSumParam = new SumParam(SumParam.SumType.TOTAL);
        List<String> fields = new ArrayList<>(6);
        fields.add("finamt");
        fields.add("precasamt");
        fields.add("settleamt");
        fields.add("cassettleamt");
        fields.add("balance");
        if (param.isShowMainCurrency()) {
            fields.add("localfinamt");
            fields.add("localprecasamt");
            fields.add("localsettleamt");
            fields.add("localcassettleamt");
            fields.add("localbalance");
        }
        totalSumParam.addSummaryField(fields.toArray(new String[0]));
        DataSet totalSumData = DataSetUtils.sum(rawDataSet, totalSumParam);
        // The type column is relabelled 'totalsum' and sumlevel is set to 2, so calculateBalance
        // keeps the summed balance for this row.
        List<String> totalSumDataSetFields = DataSetUtils.getSelectedFields(rawDataSet).stream().map(f -> {
            if ("type".equalsIgnoreCase(f)) {
                return "'totalsum' type";
            } else if ("sumlevel".equalsIgnoreCase(f)) {
                return "2 sumlevel";
            } else {
                return f;
            }
        }).collect(Collectors.toList());
        totalSumData = totalSumData.select(String.join(",", totalSumDataSetFields));
        return totalSumData;
    }
}
