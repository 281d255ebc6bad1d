/*
 * Stand-in for the AP application (see README.md): the prepay ageing report's settings for its paid bill
 * (ap_paidbill), beside this project's cas_paybill and cas_recbill ones.
 */
package kd.fi.ap.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.report.SumParam;
import kd.fi.arapcommon.report.acctage.IPreAcctageRptProvider;
import kd.fi.arapcommon.report.acctage.PreAcctageRptParam;

/**
 * The paid bill's fields for the prepay ageing report, in the columns and order of the payment bill's
 * (PreAcctageRptCasPay), so the rows of both can be put together.
 */
public class PreAcctageRptPaidBill implements IPreAcctageRptProvider {

    @Override
    public String getOrgEntity() {
        return "org";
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
        return "paydate".equals(standard) ? "paydate" : "bizdate";
    }

    @Override
    public String[] getBillStatus(boolean containson) {
        return containson ? new String[] {"A", "B", "C"} : new String[] {"C"};
    }

    @Override
    public String getPaymentBillTypeEntity() {
        return "entry.e_paymenttype";
    }

    @Override
    public List<String> selectFields(PreAcctageRptParam param) {
        List<String> statisticalDimensions = param.getStatisticalSumParam().getGroupByFields();
        List<String> selectFields = new ArrayList<>(16);
        selectFields.add("entry.id as id");
        if (statisticalDimensions.contains("org")) {
            selectFields.add("org as org");
        }
        if (statisticalDimensions.contains("payorg")) {
            selectFields.add("org as payorg");
        }
        selectFields.add("'ap_paidbill' as entitykey");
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
            selectFields.add("ROUND(entry.e_payablelocamt,2) as localrecamt");
            selectFields.add("ROUND(entry.e_unsettledlocalamt,2) as localbalance");
        }
        return selectFields;
    }

    @Override
    public List<String> getHideFields(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        List<String> dimensions = Arrays.asList(filterInfo.getString("statisticaldimension").split(","));
        List<String> fields = new ArrayList<>(16);
        fields.add("id");
        for (String dimension : new String[] {"org", "payorg"}) {
            if (dimensions.contains(dimension)) {
                fields.add(dimension);
            }
        }
        fields.addAll(Arrays.asList("asstacttype", "asstact", "currency", "entitykey", "recamt", "balance"));
        if (filterInfo.getBoolean("showbybill")) {
            fields.addAll(Arrays.asList("paymentbilltype", "billno", "bizdate", "paydate"));
        }
        if (filterInfo.getBoolean("showlocalamt")) {
            fields.addAll(Arrays.asList("basecurrency", "localrecamt", "localbalance"));
        }
        return fields;
    }

    @Override
    public SumParam afterLoadBillSumField(PreAcctageRptParam param) {
        SumParam sumParam = new SumParam(SumParam.SumType.SUM);
        sumParam.addGroupByField("id");
        sumParam.addSummaryField("balance", "recamt");
        if (param.isShowlocalamt()) {
            sumParam.addSummaryField("localbalance", "localrecamt");
        }
        return sumParam;
    }

    @Override
    public List<QFilter> queryBillFilter() {
        return new ArrayList<>(0);
    }
}
