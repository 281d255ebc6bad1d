/*
 * Supplies the base aging logic with the settlement and exchange-adjustment amounts to reverse for
 * payment documents, with the entity key defaulting to ap_paidbill. getReserveDataSetX must run
 * first: it fills paidPks, and getSrcBlockFilter later extends that set and filters on it.
 * Settlement rows come from two reads of ap_settlerecord, one where the document is the main bill
 * and one where it sits on an entry row. Those rows are unioned with prior-period adjustment rows
 * and summed per document entry.
 */
package kd.fi.arapcommon.report.acctagev2.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.fi.arapcommon.report.acctage.AcctageHelper;
import kd.fi.arapcommon.report.acctagev2.AbstractAcctage;
import kd.fi.arapcommon.util.DateUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 账龄快照查询（应收账龄快照\应付账龄快照）计算处理器-付款单/收款单
 */
public class PaidBillAcctageImpl extends AbstractAcctage {

    /**
     * Keys of documents that qualify at the query date. The field is null until getReserveDataSetX
     * assigns it, and getSrcBlockFilter adds to it in place.
     */
    private Set<Long> paidPks;

    /**
     * Any entity key already set by the base constructor is kept; ap_paidbill is used only when
     * none was set.
     */
    public PaidBillAcctageImpl(ReportDataCtx reportDataContext) {
        super(reportDataContext);
        if (entityKey == null) {
            entityKey = "ap_paidbill";
        }
    }

    /**
     * 获 取源单过滤条件
     */
    @Override
    protected QFilter getSrcBlockFilter(Set<Long> reversePks) {
        // The reversal keys are merged into the shared set, so the id condition covers both the
        // documents found at the query date and those passed in. Because it is a set, a key in
        // both collapses to one.
        paidPks.addAll(reversePks);
        QFilter filter = new QFilter("id", QCP.in, paidPks);
        // 组织为空则取所有组织
        List<Object> orgIds = reportParam.getOrgIds();
        if (!orgIds.isEmpty()) {
            filter.and(new QFilter("org", QCP.in, orgIds));
        }
        // 单据状态为已审核
        filter.and("billstatus", QCP.in, new String[]{"C"});
        // 款项类型
        List<Object> paymentTypePks = reportParam.getPaymentTypePks();
        // The payment-type condition is added only when the key list is neither null nor empty;
        // otherwise any payment type passes.
        if (!ObjectUtils.isEmpty(paymentTypePks)){
            filter.and("paymenttype",QCP.in,paymentTypePks);
        }
        // 往来类型为空则取所有往来类型
        String asstactType = reportParam.getAsstactType();
        // Payee keys are applied only when a counterparty type is chosen. Without a type, the
        // payee type is limited to bd_supplier, bd_customer and bos_user, and any payee keys are
        // ignored.
        if (!ObjectUtils.isEmpty(asstactType)) {
            filter.and(new QFilter("payeetype", QCP.equals, asstactType));

            // 往来户
            List<Object> asstactPks = reportParam.getAsstactPks();
            if (!ObjectUtils.isEmpty(asstactPks)) {
                filter.and(new QFilter("payee", QCP.in, asstactPks));
            }
        } else {
            filter.and(new QFilter("payeetype", QCP.in, Arrays.asList("bd_supplier", "bd_customer", "bos_user")));
        }
        return filter;
    }

    /**
     * 获取校验日期后发生的核销记录及上期末调整汇兑记录，按单据分录汇总金额
     */
    @Override
    protected DataSetX getReserveDataSetX() {
        //过滤出账龄快照关联的单据
        paidPks = getPaidPks();
        DataSetX settleDataSetX = getSettleDataSetX();
        DataSetX adjExchDataSetX = getAdjExchDataSetX();
        DataSetX groupByDataSetX = null;
        // With no adjustment rows, only settlements are grouped. Otherwise both sets are unioned
        // first, which lines up because the adjustment rows were reshaped to the same four
        // columns. Example: an entry settled for 30 and 20 after the query date, with a local
        // gain/loss of 5, sums to totalsettleamt 50 and a localtotalsettleamt of its local settle
        // amounts plus 5.
        if (adjExchDataSetX == null) {
            groupByDataSetX = settleDataSetX.groupBy(new String[]{"mainbillid", "mainbillentryid"})
                    .sum("totalsettleamt").sum("localtotalsettleamt");
        } else {
            DataSetX settleRecords = settleDataSetX.union(adjExchDataSetX);
            groupByDataSetX = settleRecords.groupBy(new String[]{"mainbillid", "mainbillentryid"})
                    .sum("totalsettleamt").sum("localtotalsettleamt");
        }
        return groupByDataSetX;
    }


    /**
     * 以校验日为条件，获取满足付款单/收款单账龄快照条件,金额为0的单据将不再显示
     *
     * @return 付款单/收款单主键
     */
    private Set<Long> getPaidPks() {
        List<QFilter> filters = getPaidFilters();
        // Only ids are fetched. Collecting into a set means an id returned more than once, for
        // example because several of its entries match the entry-level condition, yields one key.
        DynamicObjectCollection paidBills = QueryServiceHelper.query(entityKey, "id", filters.toArray(new QFilter[0]));
        return paidBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 构建付款单/收款单账龄快照过滤条件
     *
     * @return 过滤条件
     */
    private List<QFilter> getPaidFilters() {
        List<QFilter> filters = new ArrayList<>(10);
        // Documents dated on or before the compare date are in scope.
        Date compareDate = DateUtils.getDataFormat(reportParam.getQueryDate(), false);
        QFilter bizDateFilter = new QFilter("bizdate", QCP.less_equals, compareDate);
        filters.add(bizDateFilter);
        // Only payment types with biztype 202 that also allow part payment qualify;
        // getSrcBlockFilter does not repeat this test.
        QFilter bizTypeFilter = new QFilter("paymenttype.biztype", QCP.equals, "202");
        filters.add(bizTypeFilter);
        QFilter isPartPaymentFilter = new QFilter("paymenttype.ispartpayment", QCP.equals, Boolean.TRUE);
        filters.add(isPartPaymentFilter);
        // A document stays in scope while at least one entry has a non-zero unsettled amount, so
        // fully settled documents drop out.
        QFilter settleAmtFilter = new QFilter("entry.e_unsettledamt", "<>", 0);
        filters.add(settleAmtFilter);
        // Payee keys are added only inside the typed branch. The type condition itself is appended
        // last in both branches.
        String asstactType = reportParam.getAsstactType();
        QFilter asstactTypeFilter;
        if (!ObjectUtils.isEmpty(asstactType)) {
            asstactTypeFilter = new QFilter("payeetype", QCP.equals, asstactType);
            List<Object> asstactPks = reportParam.getAsstactPks();
            if (!ObjectUtils.isEmpty(asstactPks)) {
                QFilter asstactFilter = new QFilter("payee", QCP.in, asstactPks);
                filters.add(asstactFilter);
            }
        } else {
            asstactTypeFilter = new QFilter("payeetype", QCP.in, Arrays.asList("bd_supplier", "bd_customer", "bos_user"));
        }
        filters.add(asstactTypeFilter);
        return filters;
    }

    /**
     * 获取满足日期条件对方单据的核销记录
     *
     * @return 核销记录
     */
    private DataSetX getSettleDataSetX() {
        Date compareDate = DateUtils.getDataFormat(reportParam.getQueryDate(), false);
        List<QFilter> filters = getFilters(compareDate);
        // The shared conditions are copied into separate lists for the main and entry sides, so
        // conditions added for one side never reach the other.
        List<QFilter> mainFilters = new ArrayList<>(filters);
        String asstactType = reportParam.getAsstactType();
        //单据主体往来
        if (!ObjectUtils.isEmpty(asstactType)) {
            // On the main side the counterparty is matched on the record's main fields.
            mainFilters.add(new QFilter("mainasstacttype", QCP.equals, asstactType));
        }
        List<Object> asstacts = reportParam.getAsstactPks();
        if (!ObjectUtils.isEmpty(asstacts)) {
            mainFilters.add(new QFilter("mainasstactid", QCP.in, asstacts));
        }
        // The document must be dated no later than the compare date, while getFilters requires the
        // settlement to fall after it. Together they select later settlements of documents that
        // already existed at that date.
        mainFilters.add(new QFilter("mainbizdate", QCP.less_equals, compareDate));
        mainFilters.add(new QFilter("billentity", QCP.equals, "ap_paidbill"));
        List<Object> paymentTypePks = reportParam.getPaymentTypePks();
        // A payment-type selection adds two conditions: the property type taken from the report
        // parameters, and the chosen keys as property values.
        if (!paymentTypePks.isEmpty()) {
            mainFilters.add(new QFilter("paypropertytype", QCP.equals, reportParam.getPaymentType()));
            mainFilters.add(new QFilter("paypropertyfield", QCP.in, paymentTypePks));
        }
        JobSession session = ctx.getCurrentJob();
        OrmInput mainInput = new OrmInput("mainSettle", "ap_settlerecord", "mainbillid,mainbillentryid," +
                "totalsettleamt,localtotalsettleamt", mainFilters.toArray(new QFilter[0]));
        DataSetX mainSettle = session.fromInput(mainInput);
        //单据单据体往来
        List<QFilter> asstFilters = new ArrayList<>(filters);
        if (!ObjectUtils.isEmpty(asstactType)) {
            // On the entry side the same counterparty, date and payment-type tests use the
            // entry-level fields.
            asstFilters.add(new QFilter("entry.asstacttype", QCP.equals, asstactType));
        }
        if (!ObjectUtils.isEmpty(asstacts)) {
            asstFilters.add(new QFilter("entry.asstactid", QCP.in, asstacts));
        }
        asstFilters.add(new QFilter("entry.billdate", QCP.less_equals, compareDate));
        asstFilters.add(new QFilter("entry.e_billentity", QCP.equals, "ap_paidbill"));
        if (!paymentTypePks.isEmpty()) {
            asstFilters.add(new QFilter("entry.e_paypropertytype", QCP.equals, reportParam.getPaymentType()));
            asstFilters.add(new QFilter("entry.e_paypropertyfield", QCP.in, paymentTypePks));
        }
        // The same document appears on the entry side of the payable records; aliases rename the
        // entry fields to the main-side column names so the union lines up.
        OrmInput asstInput = new OrmInput("asstSettle", "ap_settlerecord", "entry.billid as mainbillid," +
                "entry.billentryid as mainbillentryid,entry.settleamt as totalsettleamt,entry.localsettleamt as " +
                "localtotalsettleamt", asstFilters.toArray(new QFilter[0]));
        DataSetX asstSettle = session.fromInput(asstInput);
        // The main side already uses the target column names, and the entry side is aliased to
        // them, so both reads yield the same four columns for grouping.
        return mainSettle.union(asstSettle);
    }

    /**
     * Builds the conditions shared by both settlement reads. The settlement date must be strictly
     * later than the compare date, so settlements on that day are not reversed. Org and
     * main-currency restrictions are added only when their lists are non-empty.
     */
    private List<QFilter> getFilters(Date compareDate) {
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("settledate", QCP.large_than, compareDate));
        //组织为空则取所有组织
        List<Object> orgIds = reportParam.getOrgIds();
        if (!orgIds.isEmpty()) {
            filters.add(new QFilter("org", QCP.in, orgIds));
        }
        List<Object> currencyIds = reportParam.getCurrencyIds();
        if (!ObjectUtils.isEmpty(currencyIds)) {
            filters.add(new QFilter("maincurrency", QCP.in, currencyIds));
        }
        return filters;
    }

    /**
     * 找源单上期末汇兑损益，不同的账簿，对应的期间结束日期可能不同，所以需要循环处理
     *
     * @return 调整汇兑结果
     */
    private DataSetX getAdjExchDataSetX() {
        // Stays null when getAdjExchFilter returns null or no end dates are found;
        // getReserveDataSetX then groups settlements alone.
        DataSetX adjExchDataSetX = null;
        QFilter qFilter = getAdjExchFilter();
        if (qFilter != null) {
            // Orgs are grouped by the end date of their previous period, keyed as epoch
            // milliseconds. One read is built per distinct date: two books closing on different
            // days give two reads, each limited to its own orgs.
            Map<Long, List<Long>> orgIdsByEndDate = AcctageHelper.getPreviousPeriodEndDate(entityKey, reportParam.getOrgIds(),
                    reportParam.getQueryDate());
            for (Map.Entry<Long, List<Long>> entry : orgIdsByEndDate.entrySet()) {
                Date bizDate = new Date(entry.getKey());
                List<Long> orgIds = entry.getValue();
                // 每个期间结束日期单独构建条件，避免条件在循环中叠加
                QFilter eachFilter = qFilter.copy();
                eachFilter.and("org", QCP.in, orgIds);
                eachFilter.and("bizdate", QCP.equals, bizDate);
                // An entity key containing ar_ selects ar_adjustexchbill. Otherwise ap_adjexchbill
                // is used, which is the case for the default ap_paidbill.
                boolean isAr = StringUtils.contains(entityKey, "ar_");
                String adjEntityKey = isAr ? "ar_adjustexchbill" : "ap_adjexchbill";
                OrmInput adjInput = new OrmInput("adjExchBill", adjEntityKey, "entry.e_srcbillid as mainbillid," +
                        "entry.e_srcentryid as mainbillentryid, entry.e_curgainloss as localtotalsettleamt",
                        new QFilter[]{eachFilter});
                DataSetX eachAdjExchDataSetX = ctx.getCurrentJob().fromInput(adjInput);
                // Adjustment rows carry only a local gain or loss, so totalsettleamt is added as
                // zero. The columns are then reordered to match the settlement rows, which means
                // the later sum changes only the local total.
                Field[] fields = {new Field("totalsettleamt", DataType.BigDecimalType)};
                Object[] vals = {BigDecimal.ZERO};
                eachAdjExchDataSetX = eachAdjExchDataSetX.addFields(fields, vals);
                eachAdjExchDataSetX = eachAdjExchDataSetX.select(new String[]{"mainbillid", "mainbillentryid",
                        "totalsettleamt", "localtotalsettleamt"});
                // The first date's dataset seeds the result, and each later one is unioned onto
                // it.
                if (adjExchDataSetX == null) {
                    adjExchDataSetX = eachAdjExchDataSetX;
                } else {
                    adjExchDataSetX = adjExchDataSetX.union(eachAdjExchDataSetX);
                }
            }
        }
        return adjExchDataSetX;
    }
}
