/*
 * Draws two pie charts after the aging report query, using the result data set held by
 * AcctageHelper's thread local and the aging groups from the query filter. afterQuery keeps only
 * sumlevel 0 rows when sum dimensions are configured, then hands one copy of the data to each
 * drawing method. drawAsstactChart ranks counterparties by overdue amount, keeping the top five
 * and merging the rest into one entry. drawGroupChart totals each aging group's balance over all
 * rows. Both label slices with a percentage of their own total and fall back to a single
 * placeholder slice when that total is zero.
 */
package kd.fi.arapcommon.report.acctage;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.tuple.MutableTriple;

/**
 * @description: 账龄分组数据汇总图形插件
 */
public class AcctageChartPlugin extends AbstractReportFormPlugin {
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        DataSet dataSet = AcctageHelper.getFromThreadLocal();
        List<AcctageGroup> groups = (List<AcctageGroup>) queryParam.getFilter().getFilterItem("groups").getValue();
        AcctageCustomizer acctageCustomizer = new AcctageCustomizer(queryParam);
        // Sum dimensions being set is taken as the sign that summary rows are present, and only
        // sumlevel 0 rows are kept for the charts in that case.
        boolean showSum = acctageCustomizer.getSumDimensions() != null;
        if (showSum && dataSet != null) {
            dataSet = dataSet.filter("sumlevel=0");
        }
        if (dataSet != null) {
            // Each chart method iterates its own data set, so the group chart gets a separate copy
            // instead of reusing the one consumed by the counterparty chart.
            DataSet groupChartDataSet = dataSet.copy();
            drawAsstactChart(dataSet, groups);
            drawGroupChart(groupChartDataSet, groups);

        }
    }

    /**
     * 账龄分组数据汇总图形
     */
    private void drawGroupChart(DataSet dataSet, List<AcctageGroup> groups) {
        // Adding the constant field a and grouping on it collapses all rows into a single row, so
        // each sum below is a grand total for one aging group.
        dataSet = dataSet.addField("1", "a");
        GroupbyDataSet groupby = dataSet.groupBy(new String[]{"a"});
        Map<AcctageGroup, BigDecimal> groupAmountSum = new HashMap<>();
        for (AcctageGroup group : groups) {
            // 账龄分组汇总数据
            groupby.sum(AcctageHelper.getAmountFieldName(group, "balance"));
        }
        DataSet finish = groupby.finish();
        BigDecimal totalAmount = BigDecimal.ZERO;
        // The grouped result has one row, so each group's amount is read once and also accumulated
        // into totalAmount.
        for (Row row : finish) {
            BigDecimal amount;
            for (AcctageGroup group : groups) {
                amount = row.getBigDecimal(AcctageHelper.getAmountFieldName(group, "balance"));
                totalAmount = totalAmount.add(amount);
                groupAmountSum.put(group, amount);
            }
        }
        List<ItemValue> itemValues = new ArrayList<>();
        // With a zero total, one placeholder item of value 1 is shown so the pie still renders.
        if (BigDecimal.ZERO.compareTo(totalAmount) == 0) {
            itemValues.add(new ItemValue(ResManager.loadKDString("无数据", "AcctageChartPlugin_0", "fi-arapcommon"), 1));
        } else {
            // 格式化百分比
            NumberFormat nt = NumberFormat.getPercentInstance();
            // 百分数至少保留两位小数
            nt.setMinimumFractionDigits(2);
            String pecentStr;
            AcctageGroup group;
            BigDecimal amt;
            // Slices follow the HashMap's iteration order, not the order of the groups list.
            for (Map.Entry<AcctageGroup, BigDecimal> entry : groupAmountSum.entrySet()) {
                group = entry.getKey();
                amt = entry.getValue();
                pecentStr = null;
                if (amt.compareTo(BigDecimal.ZERO) == 0) {
                    pecentStr = "0%";
                } else {
                    // The ratio is rounded to two decimals before percent formatting, so amt 1 of
                    // total 3 gives 0.33 and is shown as 33.00%.
                    BigDecimal pecent = amt.divide(totalAmount, 2, RoundingMode.HALF_UP);
                    pecentStr = nt.format(pecent);
                }
                itemValues.add(new ItemValue(group.displayName + "(" + pecentStr + ")", amt));
            }
        }
        PieChart pieChart = this.getControl("groupchart");
        pieChart.clearData();
        PieSeries series = pieChart
                .createPieSeries(ResManager.loadKDString("账龄分组数据汇总", "AcctageChartPlugin_2", "fi-arapcommon"));
        series.setData(itemValues.toArray(new ItemValue[]{}));
        // Inner and outer radius, which draw the pie as a ring.
        series.setRadius("40%", "80%");
        Map<String, Object> map = new HashMap<>();
        map.put("color", "#7F93BC");
        map.put("fontSize", 20);
        map.put("fontWeight", "lighter");
        pieChart.setTitlePropValue("textStyle", map);
        //不显示数据标签
        map = new HashMap<>();
        // The label and labelLine maps both use a normal entry with show set to false, which hides
        // the slice labels and their connector lines.
        Map<String, Object> normalMap = new HashMap<>();
        map.put("normal", normalMap);
        normalMap.put("show", false);
        series.setPropValue("label", map);

        map = new HashMap<>();
        normalMap = new HashMap<>();
        map.put("normal", normalMap);
        normalMap.put("show", false);
        series.setPropValue("labelLine", map);
        //整个图例的位置显示
        pieChart.setLegendPropValue("left", 10);
        pieChart.setLegendPropValue("top", "30");
        pieChart.setLegendPropValue("itemWidth", 10);
        pieChart.setLegendPropValue("itemHeight", 10);
        pieChart.refresh();
    }


    /**
     * 往来单位逾期金额占比图形（前5名，其余合并为其他）
     */
    private void drawAsstactChart(DataSet dataSet, List<AcctageGroup> groups) {
        // The overdue amount is the total balance minus the first aging group's balance, e.g.
        // balance 500 with 200 in the first group gives 300.
        String noneDueAmtName = AcctageHelper.getAmountFieldName(groups.get(0), "balance");
        dataSet = dataSet.addField("balance-" + noneDueAmtName, "overdueamt");
        GroupbyDataSet ds = dataSet.groupBy(new String[]{"asstact", "asstacttype"});
        dataSet = ds.sum("overdueamt").finish();
        // Sorting descending lets the loop take the five largest counterparties first.
        dataSet = dataSet.orderBy(new String[]{"overdueamt DESC"});
        int top = 5;
        int index = 0;
        BigDecimal totalAmt = BigDecimal.ZERO;
        List<MutableTriple<String, Long, BigDecimal>> list = new ArrayList<>();
        for (Row row : dataSet) {
            BigDecimal overdueAmt = row.getBigDecimal("overdueamt");
            overdueAmt = overdueAmt == null ? BigDecimal.ZERO : overdueAmt;
            // The total covers all rows, including those merged into OTHER, and a null sum counts
            // as zero.
            totalAmt = totalAmt.add(overdueAmt);
            // Rows one to five each get their own entry, the sixth row starts the OTHER entry at
            // list index 5, and every later row is added to it. With eight counterparties, the
            // list holds five entries plus OTHER carrying rows six to eight.
            if (index < top) {
                String asstactType = row.getString("asstacttype");
                Long asstact = row.getLong("asstact");
                list.add(new MutableTriple<String, Long, BigDecimal>(asstactType, asstact, overdueAmt));
                index++;
            } else if (index == top) {
                list.add(new MutableTriple<String, Long, BigDecimal>("OTHER", 0L, overdueAmt));
                index++;
            } else {
                MutableTriple<String, Long, BigDecimal> triple = list.get(top);
                BigDecimal amt = triple.getRight();
                triple.setRight(amt.add(overdueAmt));
            }
        }
        List<ItemValue> itemValues = new ArrayList<>();
        if (BigDecimal.ZERO.compareTo(totalAmt) == 0) {
            itemValues.add(new ItemValue(ResManager.loadKDString("无数据", "AcctageChartPlugin_0", "fi-arapcommon"), 1));
        } else {
            // 格式化百分比
            NumberFormat nt = NumberFormat.getPercentInstance();
            // 百分数至少保留两位小数
            nt.setMinimumFractionDigits(2);
            String pecent;
            for (MutableTriple<String, Long, BigDecimal> action : list) {
                // Same rounding as the group chart: amount divided by the total to two decimals,
                // then formatted with at least two fraction digits.
                pecent = nt.format(action.getRight().divide(totalAmt, 2, RoundingMode.HALF_UP));
                if ("OTHER".equals(action.getLeft())) {
                    itemValues.add(new ItemValue(String.format(ResManager.loadKDString("其他(%s)", "AcctageChartPlugin_1", "fi-arapcommon"), pecent), action.getRight()));
                } else {
                    // The counterparty type string is used as the entity to query and the id as
                    // the key, giving one name lookup for each of the up to five top entries.
                    DynamicObject asstact = QueryServiceHelper.queryOne(action.getLeft(), "name", new QFilter[]{new QFilter("id", "=", action.getMiddle())});
                    itemValues.add(new ItemValue(asstact.getString("name") + "(" + pecent + ")", action.getRight()));
                }
            }
        }
        PieChart pieChart = this.getControl("asstactchart");
        pieChart.clearData();
        PieSeries series = pieChart
                .createPieSeries(ResManager.loadKDString("账龄分组数据汇总", "AcctageChartPlugin_2", "fi-arapcommon"));
        series.setData(itemValues.toArray(new ItemValue[]{}));
        Map<String, Object> map = new HashMap<>();
        map.put("color", "#7F93BC");
        map.put("fontSize", 20);
        map.put("fontWeight", "lighter");
        pieChart.setTitlePropValue("textStyle", map);
        //不显示数据标签
        map = new HashMap<>();
        Map<String, Object> normalMap = new HashMap<>();
        map.put("normal", normalMap);
        normalMap.put("show", false);
        series.setPropValue("label", map);

        map = new HashMap<>();
        normalMap = new HashMap<>();
        map.put("normal", normalMap);
        normalMap.put("show", false);
        series.setPropValue("labelLine", map);
        //整个图例的位置显示
        pieChart.setLegendPropValue("right", 10);
        pieChart.setLegendPropValue("top", "30");
        pieChart.setLegendPropValue("itemWidth", 10);
        pieChart.setLegendPropValue("itemHeight", 10);
        pieChart.refresh();
    }
}
