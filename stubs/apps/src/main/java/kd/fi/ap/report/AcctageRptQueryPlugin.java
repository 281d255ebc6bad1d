/*
 * Stand-in for the AP application (see README.md): the query of its ageing report (ap_acctagerpt), which
 * hands the report's filter to this project's ArapAcctageDataProvider.
 */
package kd.fi.ap.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.report.ReportHelper;
import kd.fi.arapcommon.report.SumParam;
import kd.fi.arapcommon.report.acctage.AcctageBusAmtReverser;
import kd.fi.arapcommon.report.acctage.AcctageCustomizer;
import kd.fi.arapcommon.report.acctage.AcctageFinAmtReverser;
import kd.fi.arapcommon.report.acctage.AcctageGroup;
import kd.fi.arapcommon.report.acctage.AcctageHelper;
import kd.fi.arapcommon.report.acctage.AcctageRptParam;
import kd.fi.arapcommon.report.acctage.ArapAcctageDataProvider;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The AP ageing report's rows: the audited AP finance bills of the orgs up to the query date, each bill's
 * settlements after that date added back to its open amount (数据范围 暂估应付单: the business bills, each one's
 * write-offs by adjusting bills after that date added back), the balance split into the ageing groups the
 * form put in the filter ("groups"), summed by the statistical dimensions (or by bill, with subtotals).
 */
public class AcctageRptQueryPlugin extends AbstractReportListDataPlugin {

    private static final String ENTITY = "ap_finapbill";

    @Override
    @SuppressWarnings("unchecked")
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        FilterInfo filter = queryParam.getFilter();
        AcctageCustomizer customizer = new AcctageCustomizer(queryParam);
        boolean showByBill = filter.getBoolean("showbybill");
        boolean showLocalAmt = filter.getBoolean("showlocalamt");
        String standard = filter.getString("standard");

        // 数据范围: the business bills' open (not written-off) amounts, else the finance bills' unsettled ones
        boolean bus = "ap_busbill".equals(filter.getString("sourceentity"));
        String entity = bus ? "ap_busbill" : ENTITY;
        AcctageRptParam param = new AcctageRptParam();
        param.setEntity(entity);
        param.setOrgIds(DynamicObjectHelper.getIdList(filter.getDynamicObjectCollection("orgs")));
        // The day as chosen, so the period that ends on it holds it (AcctageHelper compares it with the end date);
        // the bills and settlements are read to the day's end.
        param.setQueryDate(filter.getDate("date"));
        param.setCompareDateField(Pair.of(standard, standard));
        param.setGroups((List<AcctageGroup>) filter.getValue("groups"));
        param.setIsHyperLinkClick(filter.getBoolean("isHyperLinkClickByGroup"));
        param.setRecoverHistoryData(true);
        List<String> dimensions = customizer.getStatisticalDimensions();
        List<Pair<String, String>> selectors = new ArrayList<>();
        for (String dimension : dimensions) {
            selectors.add(Pair.of(dimension, dimension));
        }
        if (showByBill) {
            selectors.add(Pair.of("billno", "billno"));
            selectors.add(Pair.of("id", "id"));
        }
        String open = bus ? "unwoffamt" : "unsettleamount";
        String localOpen = bus ? "unwofflocamt" : "unsettleamountbase";
        selectors.add(Pair.of("pricetaxtotal", "recamt"));
        selectors.add(Pair.of(open, "balance"));
        param.setAnalysisAmtFields(new Pair[] {Pair.of(open, "balance")});
        if (showLocalAmt) {
            selectors.add(Pair.of(localOpen, "localbalance"));
            param.setAnalysisAmtFields(new Pair[] {Pair.of(open, "balance"), Pair.of(localOpen, "localbalance")});
        }
        param.setSelectors(selectors);

        List<QFilter> filters = param.getFilters();
        filters.add(new QFilter("org", "in", param.getOrgIds()));
        filters.add(new QFilter("billstatus", "=", "C"));
        filters.add(new QFilter(standard, "<=", dayEnd(param)));
        if (bus) {
            filters.add(new QFilter("isadjust", "=", Boolean.FALSE));
        }
        String asstactType = filter.getString("q_asstacttype");
        if (EmptyUtils.isNotEmpty(asstactType)) {
            filters.add(new QFilter("asstacttype", "=", asstactType));
            List<Object> asstacts = ReportHelper.getBasedataIds(filter.getDynamicObjectCollection(asstactType));
            if (!asstacts.isEmpty()) {
                filters.add(new QFilter("asstact", "in", asstacts));
            }
        }
        DynamicObjectCollection currencies = filter.getDynamicObjectCollection("q_currency");
        if (!currencies.isEmpty()) {
            filters.add(new QFilter("currency", "in", ReportHelper.getBasedataIds(currencies)));
        }

        List<String> amounts = new ArrayList<>();
        for (Pair<String, String> field : param.getAnalysisAmtFields()) {
            amounts.add(field.getValue());
            for (AcctageGroup group : param.getGroups()) {
                amounts.add(AcctageHelper.getAmountFieldName(group, field.getValue()));
            }
        }
        amounts.add("recamt");
        if (showByBill) {
            if (customizer.showSumRow()) {
                param.setAutoSum(true);
                SumParam sum = new SumParam(SumParam.SumType.SUM);
                sum.setGroupByFields(customizer.getSumDimensions());
                sum.addSummaryField(amounts.toArray(new String[0]));
                param.setSumParam(sum);
                SumParam total = new SumParam(SumParam.SumType.TOTAL);
                total.addSummaryField(amounts.toArray(new String[0]));
                param.setTotalSumParam(total);
            }
        } else {
            SumParam statistical = new SumParam(null);
            statistical.setGroupByFields(dimensions);
            statistical.addSummaryField(amounts.toArray(new String[0]));
            param.setStatisticalSumParam(statistical);
        }
        DataSet rows = new ArapAcctageDataProvider(param, bus ? new AcctageBusAmtReverser(param, writtenOffAfter(param))
                : new AcctageFinAmtReverser(settledAfter(param), param)).query();
        // The rows for the chart plug-in's afterQuery, on this thread.
        AcctageHelper.putIntoThreadLocal(rows.copy());
        return rows;
    }

    /** The audited adjusting (write-off) business bills after the query date, summed by the bill they write off. */
    private static DataSet writtenOffAfter(AcctageRptParam param) {
        QFilter[] filters = {new QFilter("org", "in", param.getOrgIds()), new QFilter("isadjust", "=", Boolean.TRUE),
                new QFilter("billstatus", "=", "C"), new QFilter("bizdate", ">", dayEnd(param))};
        return QueryServiceHelper.queryDataSet("acctage.writtenoff", "ap_busbill",
                "entry.e_srcbillid e_srcbillid, entry.e_pricetaxtotal e_recamount, entry.e_pricetaxtotalbase e_reclocalamt",
                filters, null).groupBy(new String[] {"e_srcbillid"}).sum("e_recamount").sum("e_reclocalamt").finish();
    }

    /** Each bill's settlements after the query date (by the main bill). */
    private static DataSet settledAfter(AcctageRptParam param) {
        QFilter[] filters = {new QFilter("billentity", "=", ENTITY), new QFilter("org", "in", param.getOrgIds()),
                new QFilter("settledate", ">", dayEnd(param))};
        return QueryServiceHelper.queryDataSet("acctage.settled", "ap_settlerecord",
                "mainbillid, totalsettleamt, localtotalsettleamt", filters, null)
                .groupBy(new String[] {"mainbillid"}).sum("totalsettleamt").sum("localtotalsettleamt").finish();
    }

    private static Date dayEnd(AcctageRptParam param) {
        return DateUtils.getDataFormat(param.getQueryDate(), false);
    }
}
