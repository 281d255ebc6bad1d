/*
 * Stand-in for the AP application (see README.md): the query of its account check report (ap_accountcheck),
 * which sets the audited bills of the report's source against the GL vouchers made from them.
 */
package kd.fi.ap.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.report.ReportHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * One row per audited bill of the source entity (finance or business payables, or settle records) in the
 * orgs, business and book date ranges, currencies and counterparties of the filter (only the bill "billid"
 * when the report drills down): the bill, its counterparty, its amount as credit (a payable) or debit (a
 * settlement), and the voucher the DAP tracker (ai_daptracker) names for it; then the total row (sumlevel
 * 2). By voucher entry ("isentryshow") amounts are numbers in the voucher currency, else six-decimal texts.
 */
public class AccountCheckRptQueryPlugin extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        FilterInfo filter = queryParam.getFilter();
        String entity = filter.getString("sourceentity");
        boolean settle = entity.endsWith("_settlerecord");
        boolean entryShow = filter.getBoolean("isentryshow");
        boolean localAmt = filter.getBoolean("islocalamt");

        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", ReportHelper.getBasedataIds(filter.getDynamicObjectCollection("orgs"))));
        filters.add(new QFilter("billstatus", "=", "C"));
        String bizDate = settle ? "settledate" : "bizdate";
        filters.add(new QFilter(bizDate, ">=", DateUtils.getDataFormat(filter.getDate("beginbizdate"), true)));
        filters.add(new QFilter(bizDate, "<=", DateUtils.getDataFormat(filter.getDate("endbizdate"), false)));
        if (!settle) {
            filters.add(new QFilter("bookdate", ">=", DateUtils.getDataFormat(filter.getDate("beginbookdate"), true)));
            filters.add(new QFilter("bookdate", "<=", DateUtils.getDataFormat(filter.getDate("endbookdate"), false)));
        }
        String prefix = settle ? "main" : "";
        DynamicObjectCollection currencies = filter.getDynamicObjectCollection("q_currency");
        if (!currencies.isEmpty()) {
            filters.add(new QFilter(prefix + "currency", "in", ReportHelper.getBasedataIds(currencies)));
        }
        String asstactType = filter.getString("q_asstacttype");
        if (EmptyUtils.isNotEmpty(asstactType)) {
            filters.add(new QFilter(prefix + "asstacttype", "=", asstactType));
            List<Object> asstacts = ReportHelper.getBasedataIds(filter.getDynamicObjectCollection(asstactType));
            if (!asstacts.isEmpty()) {
                filters.add(new QFilter(settle ? "mainasstactid" : "asstact", "in", asstacts));
            }
        }
        Object billId = queryParam.getCustomParam().get("billid");
        if (billId != null) {
            filters.add(new QFilter("id", "=", billId));
        }
        String select = settle
                ? "id, billno, org, mainasstacttype asstacttype, mainasstactid asstact, maincurrency currency, "
                        + "settledate bizdate, settledate bookdate, totalsettleamt amount, localtotalsettleamt localamount, "
                        + "basecurrency, settlerelation"
                : "id, billno, " + ("ap_busbill".equals(entity) ? "billtype" : "billtypeid") + " billtypeid, org, "
                        + "asstacttype, asstact, currency, bizdate, bookdate, pricetaxtotal amount, "
                        + "pricetaxtotalbase localamount, basecurrency";
        DynamicObjectCollection bills = QueryServiceHelper.query(entity, select, filters.toArray(new QFilter[0]), "billno");

        // the voucher of each bill, as the DAP tracker records it
        List<Object> ids = new ArrayList<>();
        bills.forEach(b -> ids.add(b.getLong("id")));
        Map<Long, DynamicObject> vouchers = new HashMap<>();
        QFilter tracked = new QFilter("billtype", "=", entity).and(new QFilter("sourcebillid", "in", ids));
        for (DynamicObject t : QueryServiceHelper.query("ai_daptracker", "sourcebillid, voucherid", new QFilter[] {tracked})) {
            vouchers.putIfAbsent(t.getLong("sourcebillid"),
                    QueryServiceHelper.queryOne("gl_voucher", "id, billno", new QFilter[] {new QFilter("id", "=", t.getLong("voucherid"))}));
        }

        List<Field> fields = new ArrayList<>();
        for (String f : new String[] {"billid", "billno", "billformid", "billtypeid", "org", "asstacttype", "asstact",
                "currency", "billdate", "bookdate", "debitori", "creditori", "voucherid", "voucherbillno", "settlerelation",
                "sumlevel"}) {
            fields.add(new Field(f, type(f, entryShow)));
        }
        if (entryShow) {
            fields.add(new Field("vouchercurrency", DataType.LongType));
        }
        if (localAmt) {
            fields.add(new Field("localcur", DataType.LongType));
            fields.add(new Field("debitlocamount", DataType.BigDecimalType));
            fields.add(new Field("creditlocamount", DataType.BigDecimalType));
        }
        DataSetBuilder builder = Algo.create("accountcheck").createDataSetBuilder(new RowMeta(fields.toArray(new Field[0])));
        BigDecimal[] total = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        for (DynamicObject bill : bills) {
            // a payable is credited, a settlement of it debited
            boolean debit = settle;
            BigDecimal amount = bill.getBigDecimal("amount");
            BigDecimal localAmount = bill.getBigDecimal("localamount");
            DynamicObject voucher = vouchers.get(bill.getLong("id"));
            List<Object> row = new ArrayList<>(Arrays.asList(bill.getLong("id"), bill.getString("billno"), entity,
                    settle ? 0L : bill.getLong("billtypeid"), bill.getLong("org"), bill.getString("asstacttype"),
                    bill.getLong("asstact"), bill.getLong("currency"), bill.getDate("bizdate"), bill.getDate("bookdate"),
                    amount(debit ? amount : BigDecimal.ZERO, entryShow), amount(debit ? BigDecimal.ZERO : amount, entryShow),
                    voucher == null ? 0L : voucher.getLong("id"), voucher == null ? "" : voucher.getString("billno"),
                    settle ? bill.getString("settlerelation") : "", 0));
            if (entryShow) {
                row.add(bill.getLong("currency"));
            }
            if (localAmt) {
                row.addAll(Arrays.asList(bill.getLong("basecurrency"), debit ? localAmount : BigDecimal.ZERO,
                        debit ? BigDecimal.ZERO : localAmount));
            }
            builder.append(row.toArray());
            total[debit ? 0 : 1] = total[debit ? 0 : 1].add(amount);
            total[debit ? 2 : 3] = total[debit ? 2 : 3].add(localAmount);
        }
        Object[] totalRow = new Object[fields.size()];
        totalRow[5] = "";
        totalRow[10] = amount(total[0], entryShow);
        totalRow[11] = amount(total[1], entryShow);
        totalRow[15] = 2;
        if (localAmt) {
            totalRow[fields.size() - 2] = total[2];
            totalRow[fields.size() - 1] = total[3];
        }
        builder.append(totalRow);
        return builder.build();
    }

    private static DataType type(String field, boolean entryShow) {
        switch (field) {
            case "billno": case "billformid": case "asstacttype": case "voucherbillno": case "settlerelation":
                return DataType.StringType;
            case "billdate": case "bookdate":
                return DataType.DateType;
            case "debitori": case "creditori":
                return entryShow ? DataType.BigDecimalType : DataType.StringType;
            case "sumlevel":
                return DataType.IntegerType;
            default:
                return DataType.LongType;
        }
    }

    /** By voucher entry a number; else the text of six decimals the summary's text columns show. */
    private static Object amount(BigDecimal amount, boolean entryShow) {
        return entryShow ? amount : amount.setScale(6, RoundingMode.HALF_UP).toPlainString();
    }

    /** The report's own columns before those the form plug-in added: the bill, its counterparty, the voucher. */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        List<AbstractReportColumn> own = new ArrayList<>();
        own.add(column("单据编号", "billno", "text", null, true));
        own.add(column("单据", "billformid", "basedata", "bos_entityobject", false));
        own.add(column("结算组织", "org", "basedata", "bos_org", false));
        own.add(column("往来类型", "asstacttype", "text", null, false));
        own.add(column("往来户", "asstact", "text", null, false));
        own.add(column("币别", "currency", "basedata", "bd_currency", false));
        own.add(column("业务日期", "billdate", "date", null, false));
        own.add(column("记账日期", "bookdate", "date", null, false));
        own.add(column("凭证号", "voucherbillno", "text", null, true));
        columns.addAll(0, own);
        return columns;
    }

    private static ReportColumn column(String caption, String key, String type, String entityId, boolean hyperlink) {
        ReportColumn column = new ReportColumn();
        column.setCaption(new LocaleString(caption));
        column.setFieldKey(key);
        column.setFieldType(type);
        column.setEntityId(entityId);
        column.setHyperlink(hyperlink);
        return column;
    }
}
