/*
 * Supplies the field paths, status codes, select list, visible columns, summary settings and
 * filters for the receipt-bill source of the pre-aging report, with payer as the counterparty.
 * selectFields aliases source fields to the shared report names, such as payeedate as paydate, so
 * these rows line up with other sources. getHideFields rebuilds the column list from the raw
 * report filter instead of PreAcctageRptParam, so both methods must be kept in step when columns
 * are added.
 */
package kd.fi.arapcommon.report.acctage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.report.SumParam;

public class PreAcctageRptRecBill implements IPreAcctageRptProvider {

    @Override
    public String getOrgEntity() {
        return "entry.e_settleorg";
    }

    @Override
    public String getAsstactTypeEntity() {
        return "payertype";
    }

    @Override
    public String getAsstactEntity() {
        return "payer";
    }

    @Override
    public String getCurrencyEntity() {
        return "currency";
    }

    @Override
    public String getDateEntity(String standard) {
        // Only "paydate" maps to payeedate; any other standard, null included, falls back to
        // bizdate.
        if ("paydate".equals(standard)) {
            return "payeedate";
        }
        return "bizdate";
    }

    @Override
    public String[] getBillStatus(boolean containson) {
        // With containson true, five status codes are returned; otherwise, only "D" is returned.
        if (containson) {
            return new String[]{"A", "B", "C", "D", "E"};
        }
        return new String[]{"D"};
    }

    @Override
    public String getPaymentBillTypeEntity() {
        return "entry.e_receivingtype";
    }

    @Override
    public List<String> selectFields(PreAcctageRptParam param) {
        List<String> selectFields = new ArrayList<>(18);
        List<String> statisticalDimensions = param.getStatisticalSumParam().getGroupByFields();
        selectFields.add("entry.id as id");
        if (statisticalDimensions.contains("org")) {
            selectFields.add("entry.e_settleorg as org");
        }
        if (statisticalDimensions.contains("payorg")) {
            selectFields.add("org as payorg");
        }
        selectFields.add("'cas_recbill' as entitykey");
        selectFields.add("payertype as asstacttype");
        // For the "other" counterparty type, both asstact and asstact_name hold the payer name
        // text, so these rows are keyed by name rather than by a payer id.
        if ("other".equals(param.getAsstactType())) {
            selectFields.add("payername as asstact_name");
            selectFields.add("payername as asstact");
        } else {
            selectFields.add("payer as asstact");
            selectFields.add("payername as asstact_name");
        }
        selectFields.add("basecurrency");
        selectFields.add("currency");
        if (param.isShowbybill()) {
            selectFields.add("entry.e_receivingtype as paymentbilltype");
            selectFields.add("billno");
        }

        selectFields.add("bizdate");
        // Aliased to paydate so the column matches the name used by the report's date standard.
        selectFields.add("payeedate as paydate");

        selectFields.add("entry.e_receivableamt as recamt");
        selectFields.add("entry.e_unsettledamt as balance");
        if (param.isShowlocalamt()) {
            selectFields.add("ROUND(entry.e_receivablelocamt,2) as localrecamt");
            selectFields.add("ROUND(entry.e_unsettledlocalamt,2) as localbalance");
        }

        return selectFields;
    }

    /**
     * Returns the report column names to show, derived from the filter's showbybill, showlocalamt,
     * statisticaldimension and standard values. The names must match the aliases produced by
     * selectFields.
     */
    @Override
    public List<String> getHideFields(ReportQueryParam queryParam) {

        List<String> selectFields = new ArrayList<>(18);

        FilterInfo filterInfo = queryParam.getFilter();
        boolean isShowbybill = filterInfo.getBoolean("showbybill");
        boolean isShowlocalamt = filterInfo.getBoolean("showlocalamt");
        String statisticaldimension = filterInfo.getString("statisticaldimension");
        // For example, "org,payorg" becomes ["org", "payorg"], which adds both org columns.
        String[] statisticaldimensions = statisticaldimension.split("[,]");
        List<String> statisticaldimensionsList = Arrays.asList(statisticaldimensions);
        selectFields.add("id");
        if (statisticaldimensionsList.contains("org")) {
            selectFields.add("org");
        }
        if (statisticaldimensionsList.contains("payorg")) {
            selectFields.add("payorg");
        }
        selectFields.add("asstacttype");
        selectFields.add("asstact_name");
        selectFields.add("asstact");
        selectFields.add("currency");
        if (isShowbybill) {
            selectFields.add("paymentbilltype");
            selectFields.add("billno");
            selectFields.add("bizdate");
            // paydate is listed only when the standard text does not contain "bizdate", and only
            // in bill-level view.
            if (!filterInfo.getString("standard").contains("bizdate")) {
                selectFields.add("paydate");
            }
        }
        selectFields.add("entitykey");
        selectFields.add("recamt");
        selectFields.add("balance");
        if (isShowlocalamt) {
            // basecurrency is shown only with local amounts, since it is the currency for those
            // columns.
            selectFields.add("basecurrency");
            selectFields.add("localrecamt");
            selectFields.add("localbalance");
        }

        return selectFields;
    }

    @Override
    public SumParam afterLoadBillSumField(PreAcctageRptParam param) {

        // Groups by entry id and sums balance and recamt, adding the local amounts only when
        // showlocalamt is set, which matches the columns selectFields returns.
        SumParam sumParam = new SumParam(SumParam.SumType.SUM);
        sumParam.addGroupByField("id");
        if(param.isShowlocalamt()){
            sumParam.addSummaryField("balance", "recamt","localbalance","localrecamt");
            return sumParam;
        }
        sumParam.addSummaryField("balance", "recamt");

        return sumParam;
    }

    @Override
    public List<QFilter> queryBillFilter() {
        // Both conditions apply to the entry's receiving type; 101 and the ispartreceivable flag
        // are matched as literal strings.
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter(getPaymentBillTypeEntity() + ".biztype", "=", "101"));
        qFilters.add(new QFilter(getPaymentBillTypeEntity() + ".ispartreceivable", "=", "1"));
        return qFilters;
    }
}
