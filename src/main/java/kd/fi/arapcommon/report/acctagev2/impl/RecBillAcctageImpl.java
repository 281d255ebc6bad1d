/*
 * Builds the settlement and exchange-adjustment data used to age receipt bills of entity
 * cas_recbill, unless the superclass supplies another entity key. getReserveDataSetX runs first:
 * it caches the ids of qualifying bills in recPks, then unions main-side and assistant-side
 * settlement records with any exchange-adjustment rows. The result is summed per bill entry.
 * getSrcBlockFilter later reuses recPks, adds the reverse ids it is given, and turns the set into
 * the bill filter. Both steps read the same report parameters, so organisation, payer and
 * receiving-type conditions stay consistent between them.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.fi.arapcommon.report.acctage.AcctageHelper;
import kd.fi.arapcommon.report.acctagev2.AbstractAcctage;
import kd.fi.arapcommon.util.DateUtils;

import org.apache.commons.lang.StringUtils;

/**
 * <p>收款单（cas_recbill）账龄取数实现</p>
 */
public class RecBillAcctageImpl extends AbstractAcctage {

    /**
     * Ids of bills matching getRecFilters. It is null until getReserveDataSetX assigns it, and
     * getSrcBlockFilter adds reverse ids to it.
     */
    private Set<Long> recPks;

    /**
     * The default entity key applies only when the superclass constructor left entityKey null.
     */
    public RecBillAcctageImpl(ReportDataCtx ctx) {
        super(ctx);
        if (entityKey == null) {
            entityKey = "cas_recbill";
        }
    }

    /**
     * Relies on recPks already being filled by getReserveDataSetX; called earlier, addAll would
     * hit a null set. The resulting filter keeps the cached bills plus the reverse ids, narrowed
     * by the same entry-level organisation, biz type and partial-receivable conditions as
     * getRecFilters.
     */
    @Override
    protected QFilter getSrcBlockFilter(Set<Long> reversePks) {
        recPks.addAll(reversePks);
        QFilter filter = new QFilter("id", "in", recPks);
        List<Object> orgIds = reportParam.getOrgIds();
        if (!orgIds.isEmpty()) {
            filter.and(new QFilter("entry.e_settleorg", "in", orgIds));
        }
        filter.and(new QFilter("entry.e_receivingtype.biztype", "=", "101"));
        filter.and(new QFilter("entry.e_receivingtype.ispartreceivable", "=", true));
        // Including unaudited bills widens the status set from D alone to A through E.
        if (reportParam.isContainsUnaudit()) {
            filter.and(new QFilter("billstatus", "in", new String[]{"A", "B", "C", "D", "E"}));
        } else {
            filter.and(new QFilter("billstatus", "=", "D"));
        }
        // 分录字段：收款类型
        List<Object> paymentTypePks = reportParam.getPaymentTypePks();
        if (!ObjectUtils.isEmpty(paymentTypePks)) {
            filter.and(new QFilter("entry.e_receivingtype", "in", paymentTypePks));
        }

        // 主表字段：往来类型、往来对象
        String asstactType = reportParam.getAsstactType();
        if (!ObjectUtils.isEmpty(asstactType)) {
            filter.and(new QFilter("itempayertype", "=", asstactType));
            List<Object> asstactPks = reportParam.getAsstactPks();
            if (!ObjectUtils.isEmpty(asstactPks)) {
                filter.and(new QFilter("itempayer", "in", asstactPks));
            }
        } else {
            // With no payer type chosen, only the three listed payer types are accepted, matching
            // getRecFilters.
            filter.and(new QFilter("itempayertype", "in",
                    Arrays.asList(new String[]{"bd_supplier", "bd_customer", "bos_user"})));
        }
        return filter;
    }

    // 结算及调汇金额，按单据分录汇总
    @Override
    protected DataSetX getReserveDataSetX() {
        // recPks must be set before getSrcBlockFilter can run, so this assignment comes first.
        recPks = getRecPks();
        DataSetX settleDataSetX = getSettleDataSetX();
        DataSetX adjExchDataSetX = getAdjExchDataSetX();
        DataSetX groupByDataSetX = null;
        // getAdjExchDataSetX returns null when there is no adjustment filter or no period end
        // date, so only settlement rows are grouped.
        if (adjExchDataSetX == null) {
            groupByDataSetX = settleDataSetX.groupBy(new String[]{"mainbillid", "mainbillentryid"}).sum("totalsettleamt").sum("localtotalsettleamt");
        } else {
            // Example: an entry with a main settlement of 100/100, an assistant settlement of
            // 30/30 and an adjustment of 0/5 sums to totalsettleamt 130 and localtotalsettleamt
            // 135.
            DataSetX settleRecords = settleDataSetX.union(adjExchDataSetX);
            groupByDataSetX = settleRecords.groupBy(new String[]{"mainbillid", "mainbillentryid"}).sum("totalsettleamt").sum("localtotalsettleamt");
        }
        return groupByDataSetX;
    }

    /**
     * Runs a direct query returning only ids. Each id appears once in the set even if several
     * entries match.
     */
    private Set<Long> getRecPks(){
        List<QFilter> filters = getRecFilters();
        DynamicObjectCollection recBills = QueryServiceHelper.query(entityKey,
                "id", filters.toArray(new QFilter[0]));
        return recBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * All filters are combined with AND by the query. Only bills dated on or before the query
     * date, with an entry of biz type 101 that is partially receivable and has a non-zero
     * unsettled amount, qualify.
     */
    private List<QFilter> getRecFilters() {
        List<QFilter> filters = new ArrayList<>(10);
        Date compareDate = DateUtils.getDataFormat(reportParam.getQueryDate(), false);
        QFilter bizDateFilter = new QFilter("bizdate", "<=", compareDate);
        filters.add(bizDateFilter);
        QFilter bizTypeFilter = new QFilter("entry.e_receivingtype.biztype", "=", "101");
        filters.add(bizTypeFilter);
        QFilter isPartPaymentFilter = new QFilter("entry.e_receivingtype.ispartreceivable",
                "=", true);
        filters.add(isPartPaymentFilter);
        QFilter settleAmtFilter = new QFilter("entry.e_unsettledamt", "<>", 0);
        filters.add(settleAmtFilter);
        // 组织过滤
        List<Object> orgIds = reportParam.getOrgIds();
        // An empty organisation list means no organisation restriction rather than no rows.
        if (!orgIds.isEmpty()) {
            QFilter orgFilter = new QFilter("entry.e_settleorg", "in", orgIds);
            filters.add(orgFilter);
        }
        // 往来对象
        QFilter asstactTypeFilter;
        String asstactType = reportParam.getAsstactType();
        if (!ObjectUtils.isEmpty(asstactType)) {
            asstactTypeFilter = new QFilter("itempayertype", "=", asstactType);
            List<Object> asstactPks = reportParam.getAsstactPks();
            if (!ObjectUtils.isEmpty(asstactPks)) {
                QFilter asstactFilter = new QFilter("itempayer", "in", asstactPks);
                filters.add(asstactFilter);
            }
        } else {
            // The payer-type filter is always added: either the chosen type or the three default
            // types.
            asstactTypeFilter = new QFilter("itempayertype", "in",
                    Arrays.asList(new String[]{"bd_supplier", "bd_customer", "bos_user"}));
        }
        filters.add(asstactTypeFilter);
        return filters;

    }

    /**
     * Reads settlement records twice. The header side holds the bill as main bill, and the entry
     * side holds it as assistant bill. Both use the shared filters from getFilters.
     */
    private DataSetX getSettleDataSetX() {
        Date compareDate = DateUtils.getDataFormat(reportParam.getQueryDate(), false);
        // 公共过滤条件
        List<QFilter> filters = getFilters(compareDate);
        // 主方结算记录
        List<QFilter> mainFilters = new ArrayList<>(filters);
        String asstactType = reportParam.getAsstactType();
        if (!ObjectUtils.isEmpty(asstactType)) {
            mainFilters.add(new QFilter("mainasstacttype", "=", asstactType));
        }
        List<Object> asstacts = reportParam.getAsstactPks();
        if (!ObjectUtils.isEmpty(asstacts)) {
            mainFilters.add(new QFilter("mainasstactid", "in", asstacts));
        }
        // Restricts main-side records to bills whose own date is on or before the query date,
        // while getFilters keeps settlements dated after it.
        mainFilters.add(new QFilter("mainbizdate", "<=", compareDate));
        mainFilters.add(new QFilter("billentity", "=", "cas_recbill"));
        // 收款类型
        List<Object> paymentTypePks = reportParam.getPaymentTypePks();
        // The receiving-type condition is applied as a pair: property type equals the chosen
        // payment type and the property value is one of the selected ids.
        if (!paymentTypePks.isEmpty()) {
            mainFilters.add(new QFilter("paypropertytype", "=", reportParam.getPaymentType()));
            mainFilters.add(new QFilter("paypropertyfield", "in", paymentTypePks));
        }
        JobSession session = ctx.getCurrentJob();
        OrmInput mainInput = new OrmInput("mainSettle", "ar_settlerecord",
                "mainbillid,mainbillentryid,totalsettleamt,localtotalsettleamt",
                mainFilters.toArray(new QFilter[0]));
        DataSetX mainSettle = session.fromInput(mainInput);

        // 辅方结算记录
        List<QFilter> asstFilters = new ArrayList<>(filters);

        if (!ObjectUtils.isEmpty(asstactType)) {
            asstFilters.add(new QFilter("entry.asstacttype", "=", asstactType));
        }
        if (!ObjectUtils.isEmpty(asstacts)) {
            asstFilters.add(new QFilter("entry.asstactid", "in", asstacts));
        }
        asstFilters.add(new QFilter("entry.billdate", "<=", compareDate));
        asstFilters.add(new QFilter("entry.e_billentity", "=", "cas_recbill"));
        if (!paymentTypePks.isEmpty()) {
            asstFilters.add(new QFilter("entry.e_paypropertytype", "=", reportParam.getPaymentType()));
            asstFilters.add(new QFilter("entry.e_paypropertyfield", "in", paymentTypePks));
        }
        // Entry columns are aliased to the main-side column names so the two inputs have the same
        // schema for the union below.
        OrmInput asstInput = new OrmInput("asstSettle", "ar_settlerecord",
                "entry.billid as mainbillid,entry.billentryid as mainbillentryid,"
                        + "entry.settleamt as totalsettleamt,entry.localsettleamt as localtotalsettleamt",
                asstFilters.toArray(new QFilter[0]));
        DataSetX asstSettle = session.fromInput(asstInput);
        // Duplicate rows are not collapsed here; amounts from both sides are summed later in
        // getReserveDataSetX.
        return mainSettle.union(asstSettle);
    }

    /**
     * Shared by both settlement inputs: only settlements dated strictly after the query date are
     * read. Organisation and currency are applied when given; an empty list adds no condition.
     */
    private List<QFilter> getFilters(Date compareDate) {
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("settledate", ">", compareDate));
        // 组织过滤
        List<Object> orgIds = reportParam.getOrgIds();
        if (!orgIds.isEmpty()) {
            filters.add(new QFilter("org", "in", orgIds));
        }
        List<Object> currencyIds = reportParam.getCurrencyIds();
        if (!ObjectUtils.isEmpty(currencyIds)) {
            filters.add(new QFilter("maincurrency", "in", currencyIds));
        }
        return filters;
    }

    /**
     * Builds one input per previous-period end date and unions them. With two end dates, two
     * inputs are unioned; with none, the method returns null.
     */
    private DataSetX getAdjExchDataSetX() {
        DataSetX adjExchDataSetX = null;
        // 调汇单过滤条件
        QFilter qFilter = getAdjExchFilter();
        if (qFilter != null) {
            Map<Long, List<Long>> orgIdsByEndDate = AcctageHelper.getPreviousPeriodEndDate(entityKey,
                    reportParam.getOrgIds(), reportParam.getQueryDate()); // key:上期期末日期，value:组织IDs
            for (Map.Entry<Long, List<Long>> entry : orgIdsByEndDate.entrySet()) {
                // Map keys are epoch milliseconds of each period end date, and values are the
                // organisations closing on that date.
                Date bizDate = new Date(entry.getKey());
                List<Long> orgIds = entry.getValue();
                // 每个期末日期单独构造条件，避免跨循环累加
                QFilter periodFilter = new QFilter("org", "in", orgIds);
                periodFilter.and(new QFilter("bizdate", "=", bizDate));
                // The adjustment entity is the receivable one when the entity key contains "ar_"
                // or is the receipt bill entity "cas_recbill"; otherwise ap_adjexchbill is read.
                boolean isAr = StringUtils.contains(entityKey, "ar_") || "cas_recbill".equals(entityKey);
                String adjEntityKey = isAr ? "ar_adjustexchbill" : "ap_adjexchbill";
                OrmInput adjInput = new OrmInput("adjExchBill", adjEntityKey,
                        "entry.e_srcbillid as mainbillid,entry.e_srcentryid as mainbillentryid, "
                                + "entry.e_curgainloss as localtotalsettleamt",
                        new QFilter[]{qFilter, periodFilter});
                DataSetX eachAdjExchDataSetX = ctx.getCurrentJob().fromInput(adjInput);
                // Adjustment rows change only the local amount, so the original-currency total is
                // filled with zero before the union.
                Field[] fields = {new Field("totalsettleamt", DataType.BigDecimalType)};
                Object[] vals = {BigDecimal.ZERO};
                eachAdjExchDataSetX = eachAdjExchDataSetX.addFields(fields, vals);
                // The select fixes the column order to match the settlement data set, which the
                // union in getReserveDataSetX needs.
                eachAdjExchDataSetX = eachAdjExchDataSetX
                        .select(new String[]{"mainbillid", "mainbillentryid", "totalsettleamt", "localtotalsettleamt"});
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
