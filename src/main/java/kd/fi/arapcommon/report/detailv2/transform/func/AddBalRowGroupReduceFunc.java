/*
 * Runs once per group of rows and turns its raw rows into an opening-balance row, the in-period
 * detail rows and a closing sum row. The rows are sorted by bizdate; rows dated before the start
 * date are folded into the opening row's balance and are not emitted. The sum row starts from the
 * opening row's values, so its running balance includes the opening amount. Column positions are
 * looked up once through a name-to-index map built in the constructor. Output rows keep the input
 * row layout.
 */
package kd.fi.arapcommon.report.detailv2.transform.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.util.RowXIterator;
import kd.bplat.scmc.report.util.TransformUtil;
import kd.fi.arapcommon.vo.SumRptParam;

public class AddBalRowGroupReduceFunc extends GroupReduceFunction {

    /**
     * Layout of both the input rows and every emitted row.
     */
    private RowMeta rowMeta;

    /**
     * Name-to-position map for every column this class reads or writes.
     */
    private Map<String, Integer> indexs;

    /**
     * Every shown quantity column is set to zero in the opening row. The BigDecimal additions
     * below rely on balance and the amount columns being among them.
     */
    private Set<String> qtyCols;

    private Set<String> keyCols;

    private Date startDate;
    
    private boolean isShowMainCurrency;

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    public AddBalRowGroupReduceFunc(ReportDataCtx ctx, RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        qtyCols = ctx.getShowQtyCols();
        keyCols = ctx.getShowKeyCols();
        SumRptParam param = (SumRptParam) ctx.getParam(SumRptParam.class.getName());
        startDate = param.getStartDate();
        isShowMainCurrency = param.isShowMainCurrency();
        indexs = buildIndexs();
    }

    /**
     * Key columns are placed between bizdate and currency; the local-currency columns are indexed
     * only when the main currency is shown.
     */
    private Map<String, Integer> buildIndexs() {
        List<String> columns = new ArrayList<>(13);
        columns.add("type");
        columns.add("sumlevel");
        columns.add("billstatus");
        columns.add("bizdate");
        for (String keyCol : keyCols) {
            columns.add(keyCol);
        }
        columns.add("currency");
        columns.add("periodamt");
        columns.add("finamt");
        columns.add("precasamt");
        columns.add("settleamt");
        columns.add("cassettleamt");
        columns.add("balance");
        if (isShowMainCurrency) {
        	columns.add("basecurrency");
        	columns.add("localperiodamt");
        	columns.add("localfinamt");
        	columns.add("localprecasamt");
        	columns.add("localsettleamt");
        	columns.add("localcassettleamt");
        	columns.add("localbalance");
        }
        return TransformUtil.buildIndexs(rowMeta, columns);
    }

    @Override
    public void reduce(Iterable<RowX> it, Collector cl) {
        // Sorting by bizdate ascending puts every pre-start row ahead of the in-period rows, which
        // buildBalCol relies on.
        final DataSet dataSet = Algo.create(AddBalRowGroupReduceFunc.class.getSimpleName()).createDataSet(new RowXIterator(it), this.rowMeta);
        final DataSet orderByDataSet = dataSet.orderBy(new String[]{"bizdate asc"});
        buildBalCol(orderByDataSet, cl);
    }

    /**
     * Emission order per group: the opening row, then each in-period detail row, then the sum row.
     * A group whose rows are all before the start date still yields an opening row and a sum row.
     */
    private void buildBalCol(DataSet dataSet, Collector cl) {
        RowX periodBalanceRow = null;
        RowX sumRow = null;
        for (Row row : dataSet) {
            RowX data = new RowX(RowUtil.toArray(row));
            // The first row of the group only supplies the key and currency values for the opening
            // row.
            if (periodBalanceRow == null) {
                // 期初行
                periodBalanceRow = buildPeriodBalanceRow(data);
            }
            if (data.getDate(indexs.get("bizdate")).before(startDate)) {
                // 期初余额
                calPeriodBalance(periodBalanceRow, data);
            } else {
                // The first in-period row triggers the sum row and emits the opening row, which is
                // final because all earlier-dated rows have been folded in.
                if (sumRow == null) {
                    sumRow = buildSumRow(periodBalanceRow);
                    cl.collect(periodBalanceRow); // 本期合计前，先收集期初余额
                }
                calDataandSumRow(sumRow, data);
                cl.collect(data);
            }
        }
        // An empty group emits nothing.
        if (periodBalanceRow == null) {
            return;
        }
        // Only pre-start rows were seen, so the opening row and an unchanged copy as the sum row
        // are emitted.
        if (sumRow == null) { //没有本期数据，sumRow还为空，需要赋值
            sumRow = buildSumRow(periodBalanceRow);
            cl.collect(periodBalanceRow);
        }
        cl.collect(sumRow); // 组末收集合计行
    }

    /**
     * Creates a row of the same width with all columns null, then fills keys, currency, type and
     * sumlevel and zeroes the quantity columns.
     */
    private RowX buildPeriodBalanceRow(RowX data) {
        RowX periodBalanceRow = new RowX(new Object[data.size()]);
        int index = -1;
        for (String keyCol : keyCols) {
            index = indexs.get(keyCol);
            periodBalanceRow.set(index, data.get(index));
        }
        // 币别
        int currencyIndex = indexs.get("currency");
        periodBalanceRow.set(currencyIndex, data.get(currencyIndex));
        if (isShowMainCurrency) {
	        // 本位币
	        int basecurrencyIndex = indexs.get("basecurrency");
	        periodBalanceRow.set(basecurrencyIndex, data.get(basecurrencyIndex));
        }
        periodBalanceRow.set(indexs.get("type"), "periodbalance"); // 设置类型为期初余额
        periodBalanceRow.set(indexs.get("sumlevel"), -1); // 设置排序字段
        for (String amt : qtyCols) {
            periodBalanceRow.set(indexs.get(amt), BigDecimal.ZERO);
        }
        return periodBalanceRow;
    }

    /**
     * Folds one pre-start row into the opening row: its periodamt is added to balance. Example:
     * opening balance 0, rows with periodamt 40 and -15 give 25.
     */
    private void calPeriodBalance(RowX periodBalanceRow, RowX data) {
        int periodAmtIndex = indexs.get("periodamt");
        int balanceIndex = indexs.get("balance");
        periodBalanceRow.set(balanceIndex, periodBalanceRow.getBigDecimal(balanceIndex).add(data.getBigDecimal(periodAmtIndex)));
        if (isShowMainCurrency) {
            int localPeriodAmtIndex = indexs.get("localperiodamt");
            int localBalanceIndex = indexs.get("localbalance");
            periodBalanceRow.set(localBalanceIndex, periodBalanceRow.getBigDecimal(localBalanceIndex).add(data.getBigDecimal(localPeriodAmtIndex)));
        }
    }

    /**
     * Starting from the opening row gives the sum row the opening balance and zeroed movement
     * amounts.
     */
    private RowX buildSumRow(RowX periodBalanceRow) {
        RowX sumRow = periodBalanceRow.copy();
        sumRow.set(indexs.get("type"), "sum"); // 设置类型为合计
        sumRow.set(indexs.get("sumlevel"), 1); // 设置排序字段
        return sumRow;
    }

    /**
     * Adds each detail row to the sum row and writes the new running total back as that row's
     * balance. Example: opening 100, row balances 30 then -10 become 130 and 120, and the sum row
     * ends at 120.
     */
    private void calDataandSumRow(RowX sumRow, RowX data) {
        int balanceIndex = indexs.get("balance");
        BigDecimal balance = sumRow.getBigDecimal(balanceIndex).add(data.getBigDecimal(balanceIndex));
        sumRow.set(balanceIndex, balance);
        int finAmtIndex = indexs.get("finamt");
        int preCasAmtIndex = indexs.get("precasamt");
        int settleAmtIndex = indexs.get("settleamt");
        int casSettleAmtIndex = indexs.get("cassettleamt");
        sumRow.set(finAmtIndex, sumRow.getBigDecimal(finAmtIndex).add(data.getBigDecimal(finAmtIndex)));
        sumRow.set(preCasAmtIndex, sumRow.getBigDecimal(preCasAmtIndex).add(data.getBigDecimal(preCasAmtIndex)));
        sumRow.set(settleAmtIndex, sumRow.getBigDecimal(settleAmtIndex).add(data.getBigDecimal(settleAmtIndex)));
        sumRow.set(casSettleAmtIndex, sumRow.getBigDecimal(casSettleAmtIndex).add(data.getBigDecimal(casSettleAmtIndex)));
        data.set(indexs.get("sumlevel"), 0); // 设置排序字段
        data.set(balanceIndex, balance);
        // Rows typed cas_recbill or cas_paybill get status "D"; all other detail rows get "C".
        String type = data.getString(indexs.get("type"));
        boolean isCasBill =  "cas_recbill".equals(type) || "cas_paybill".equals(type);
        data.set(indexs.get("billstatus"), isCasBill ? "D" : "C"); // 设置单据状态
        if (isShowMainCurrency) {
            int localBalanceIndex = indexs.get("localbalance");
            BigDecimal localBalance = sumRow.getBigDecimal(localBalanceIndex).add(data.getBigDecimal(localBalanceIndex));
            sumRow.set(localBalanceIndex, localBalance);
            data.set(localBalanceIndex, localBalance);
            int localFinAmtIndex = indexs.get("localfinamt");
            int localPreCasIndex = indexs.get("localprecasamt");
            int localSettleAmtIndex = indexs.get("localsettleamt");
            int localCasSettleAmtIndex = indexs.get("localcassettleamt");
            sumRow.set(localFinAmtIndex, sumRow.getBigDecimal(localFinAmtIndex).add(data.getBigDecimal(localFinAmtIndex)));
            sumRow.set(localPreCasIndex, sumRow.getBigDecimal(localPreCasIndex).add(data.getBigDecimal(localPreCasIndex)));
            sumRow.set(localSettleAmtIndex, sumRow.getBigDecimal(localSettleAmtIndex).add(data.getBigDecimal(localSettleAmtIndex)));
            sumRow.set(localCasSettleAmtIndex, sumRow.getBigDecimal(localCasSettleAmtIndex).add(data.getBigDecimal(localCasSettleAmtIndex)));
        }
    }
}
