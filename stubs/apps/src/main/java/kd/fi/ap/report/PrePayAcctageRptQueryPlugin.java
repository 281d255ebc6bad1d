/*
 * Stand-in for the AP application (see README.md): the query of its prepay ageing report
 * (ap_prepayacctagerpt), which reads the payment and paid bills through this project's providers
 * (PreAcctageRptFactory).
 */
package kd.fi.ap.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.report.ReportHelper;
import kd.fi.arapcommon.report.SumParam;
import kd.fi.arapcommon.report.acctage.AcctageCustomizer;
import kd.fi.arapcommon.report.acctage.AcctageGroup;
import kd.fi.arapcommon.report.acctage.AcctageHelper;
import kd.fi.arapcommon.report.acctage.IPreAcctageRptProvider;
import kd.fi.arapcommon.report.acctage.PreAcctageRptFactory;
import kd.fi.arapcommon.report.acctage.PreAcctageRptParam;
import kd.fi.arapcommon.util.DataSetUtils;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * The prepay ageing report's rows: the open prepayment rows of the payment bills (cas_paybill) and paid
 * bills (ap_paidbill) of the orgs up to the query date, each bill row's open amount in the ageing group of
 * its date (the form's "groups"), summed by the statistical dimensions unless shown by bill.
 */
public class PrePayAcctageRptQueryPlugin extends AbstractReportListDataPlugin {

    private static final String[] ENTITIES = {"cas_paybill", "ap_paidbill"};

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        FilterInfo filter = queryParam.getFilter();
        AcctageCustomizer customizer = new AcctageCustomizer(queryParam);
        List<AcctageGroup> groups = SerializationUtils.fromJsonStringToList(filter.getString("groups"),
                AcctageGroup.class);
        Date queryDate = DateUtils.getDataFormat(filter.getDate("date"), false);
        String standard = filter.getString("standard");
        PreAcctageRptParam param = new PreAcctageRptParam();
        param.setAsstactType(filter.getString("q_asstacttype"));
        param.setShowbybill(filter.getBoolean("showbybill"));
        param.setShowlocalamt(filter.getBoolean("showlocalamt"));
        SumParam statistical = new SumParam(null);
        statistical.setGroupByFields(customizer.getStatisticalDimensions());
        param.setStatisticalSumParam(statistical);

        DataSet bills = null;
        for (String entity : ENTITIES) {
            IPreAcctageRptProvider provider = PreAcctageRptFactory.getPerAcctageRptProvider(entity);
            List<QFilter> filters = new ArrayList<>(provider.queryBillFilter());
            filters.add(new QFilter(provider.getOrgEntity(), "in",
                    DynamicObjectHelper.getIdList(filter.getDynamicObjectCollection("orgs"))));
            filters.add(new QFilter("billstatus", "in", provider.getBillStatus(filter.getBoolean("containson"))));
            filters.add(new QFilter(provider.getDateEntity(standard), "<=", queryDate));
            if (EmptyUtils.isNotEmpty(param.getAsstactType())) {
                filters.add(new QFilter(provider.getAsstactTypeEntity(), "=", param.getAsstactType()));
                List<Object> asstacts = ReportHelper.getBasedataIds(filter.getDynamicObjectCollection(param.getAsstactType()));
                if (!asstacts.isEmpty()) {
                    filters.add(new QFilter(provider.getAsstactEntity(), "in", asstacts));
                }
            }
            DataSet ds = QueryServiceHelper.queryDataSet("prepayacctage." + entity, entity,
                    String.join(",", provider.selectFields(param)), filters.toArray(new QFilter[0]), null);
            ds = DataSetUtils.sum(ds, provider.afterLoadBillSumField(param)).filter("balance <> 0");
            bills = bills == null ? ds : bills.union(ds);
        }
        DataSet rows = divideIntoGroups(bills, groups, queryDate, "paydate".equals(standard) ? "paydate" : "bizdate");
        if (!param.isShowbybill()) {
            SumParam sum = new SumParam(null);
            sum.setGroupByFields(statistical.getGroupByFields());
            sum.addSummaryField("recamt", "balance");
            for (AcctageGroup group : groups) {
                sum.addSummaryField(AcctageHelper.getAmountFieldName(group, "balance"));
            }
            rows = DataSetUtils.sum(rows, sum);
        }
        return rows;
    }

    /** One column per group: the row's balance in the group its date falls in, else 0. */
    private static DataSet divideIntoGroups(DataSet bills, List<AcctageGroup> groups, Date queryDate, String dateField) {
        RowMeta meta = bills.getRowMeta();
        int n = meta.getFieldCount();
        Field[] fields = new Field[n + groups.size()];
        for (int i = 0; i < n; i++) {
            fields[i] = meta.getField(i);
        }
        for (int j = 0; j < groups.size(); j++) {
            fields[n + j] = new Field(AcctageHelper.getAmountFieldName(groups.get(j), "balance"), DataType.BigDecimalType);
        }
        DataSetBuilder builder = Algo.create("prepayacctage.group").createDataSetBuilder(new RowMeta(fields));
        for (Row row : bills) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < n; i++) {
                values[i] = row.get(i);
            }
            boolean matched = false;
            for (int j = 0; j < groups.size(); j++) {
                boolean match = !matched && AcctageHelper.match(groups.get(j), queryDate, row.getDate(dateField));
                values[n + j] = match ? row.getBigDecimal("balance") : BigDecimal.ZERO;
                matched |= match;
            }
            builder.append(values);
        }
        return builder.build();
    }
}
