/*
 * Supplies the field paths, status codes, select list, summary settings and filters for the
 * payment-bill source of the pre-aging report, with payee as the counterparty. Amounts and
 * settlement org come from the entry level, while the counterparty, currency and dates come from
 * the bill header.
 */
package kd.fi.arapcommon.report.acctage;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.report.SumParam;

public class PreAcctageRptCasPay implements IPreAcctageRptProvider {

    @Override
    public String getOrgEntity() {
        return "entry.settleorg";
    }

    @Override
    public String getAsstactTypeEntity() {
        return "payeetype";
    }

    @Override
    public String getAsstactEntity() {
        return "payee";
    }

    @Override
    public String getCurrencyEntity() {
        return "currency";
    }

    @Override
    public String getDateEntity(String standard) {
        // The bill's date fields are named the same as the standards, so bizdate and paydate pass
        // through unchanged.
        return standard;
    }

    @Override
    public String[] getBillStatus(boolean containson) {
        // With containson true, seven status codes are returned; otherwise, only the three-code
        // subset is returned.
        if (containson) {
            return new String[]{"A", "B", "C", "D", "E", "I", "F"};
        }
        return new String[]{"D", "I", "F"};
    }

    @Override
    public String getPaymentBillTypeEntity() {
        return "entry.e_paymenttype";
    }

    @Override
    public List<String> selectFields(PreAcctageRptParam param) {
        // Each row is one entry, since entry.id is aliased id, and afterLoadBillSumField groups on
        // that id.
        List<String> selectFields = new ArrayList<>(16);
        List<String> statisticalDimensions = param.getStatisticalSumParam().getGroupByFields();
        selectFields.add("entry.id as id");
        // The org and payorg columns are selected only when the statistical grouping uses them.
        if (statisticalDimensions.contains("org")) {
            selectFields.add("entry.settleorg as org");
        }
        if (statisticalDimensions.contains("payorg")) {
            selectFields.add("org as payorg");
        }
        selectFields.add("'cas_paybill' as entitykey");
        selectFields.add("payeetype as asstacttype");
        selectFields.add("payee as asstact");
        selectFields.add("basecurrency");
        selectFields.add("currency");
        if (param.isShowbybill()) {
            selectFields.add("entry.e_paymenttype as paymentbilltype");
            selectFields.add("billno");
        }

        selectFields.add("bizdate");
        selectFields.add("paydate");

        selectFields.add("entry.e_payableamt as recamt");
        selectFields.add("entry.e_unsettledamt as balance");
        if (param.isShowlocalamt()) {
            // Local amounts are rounded to two decimals in the query before any summing.
            selectFields.add("ROUND(entry.e_payablelocamt,2) as localrecamt");
            selectFields.add("ROUND(entry.e_unsettledlocalamt,2) as localbalance");
        }

        return selectFields;
    }
    @Override
    public List<String> getHideFields(ReportQueryParam queryParam) {
        return null;
    }


    @Override
    public SumParam afterLoadBillSumField(PreAcctageRptParam param) {

        // Groups by entry id and sums the amount aliases from selectFields; local amounts are
        // included only when they were selected.
        SumParam sumParam = new SumParam(SumParam.SumType.SUM);
        sumParam.addGroupByField("id");
        if (param.isShowlocalamt()) {
            sumParam.addSummaryField("balance", "recamt", "localbalance", "localrecamt");
            return sumParam;
        }
        sumParam.addSummaryField("balance", "recamt");

        return sumParam;
    }

    @Override
    public List<QFilter> queryBillFilter() {
        // Both conditions apply to the entry's payment type; 202 and the ispartpayment flag are
        // matched as literal strings.
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter(getPaymentBillTypeEntity() + ".biztype", "=", "202"));
        qFilters.add(new QFilter(getPaymentBillTypeEntity() + ".ispartpayment", "=", "1"));
        return qFilters;
    }
}
