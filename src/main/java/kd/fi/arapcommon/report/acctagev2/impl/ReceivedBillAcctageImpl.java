/*
 * Builds the settlement and exchange-adjustment data used to age ar_receivedbill receipts, or
 * whatever entity key the superclass supplies. getReserveDataSetX first caches qualifying bill ids
 * in receivedPks. It then combines main-side and assistant-side settlement records with any
 * exchange-adjustment rows and sums them per bill entry. getSrcBlockFilter later extends
 * receivedPks with reverse ids and builds the bill filter from them. Both steps read the same
 * report parameters for payer and receiving-type conditions.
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
 * <p>收款单（ar_receivedbill）账龄取数实现</p>
 */
public class ReceivedBillAcctageImpl extends AbstractAcctage{

    /**
     * Null until getReserveDataSetX assigns it; getSrcBlockFilter adds reverse ids to it.
     */
    private Set<Long> receivedPks;

    /**
     * entityKey falls back to ar_receivedbill only if the superclass constructor left it null.
     */
    public ReceivedBillAcctageImpl(ReportDataCtx ctx) {
        super(ctx);
        if (entityKey == null) {
            entityKey = "ar_receivedbill";
        }
    }

    /**
     * Must run after getReserveDataSetX, because addAll needs receivedPks to be assigned. Filters
     * on header fields org, rectype, asstacttype and asstact, and accepts status C only.
     */
    @Override
    protected QFilter getSrcBlockFilter(Set<Long> reversePks){
        receivedPks.addAll(reversePks);
        QFilter filter = new QFilter("id", "in", receivedPks);
        List<Object> orgIds = reportParam.getOrgIds();
        if (!orgIds.isEmpty()) {
            filter.and(new QFilter("org", "in", orgIds));
        }
        filter.and(new QFilter("billstatus","in",new String[]{"C"}));

        // 收款类型
        List<Object> paymentTypePks = reportParam.getPaymentTypePks();
        if (!ObjectUtils.isEmpty(paymentTypePks)){
            filter.and(new QFilter("rectype","in",paymentTypePks));
        }
        // 主表字段：往来类型、往来对象
        String asstactType = reportParam.getAsstactType();
        if (!ObjectUtils.isEmpty(asstactType)){
            filter.and(new QFilter("asstacttype","=",asstactType));
            List<Object> asstact = reportParam.getAsstactPks();
            if (!ObjectUtils.isEmpty(asstact)){
                filter.and(new QFilter("asstact", "in",asstact));
            }
        }else {
            // Without a chosen payer type, only the three default payer types pass, as in
            // getReceivedFilters.
            filter.and(new QFilter("asstacttype","in",
                    Arrays.asList(new String[]{"bd_supplier", "bd_customer", "bos_user"})));
        }
        return filter;
    }
    @Override
    protected DataSetX getReserveDataSetX() {
        // Assigned first so that getSrcBlockFilter, called afterwards, has the cached ids.
        receivedPks = getReceivedPks();
        DataSetX settleDataSetX = getSettleDataSetX();
        DataSetX adjExchDataSetX = getAdjExchDataSetX();
        DataSetX groupByDataSetX = null;
        // A null adjustment data set means there is no adjustment filter or no period end date, so
        // grouping uses settlement rows alone.
        if (adjExchDataSetX == null) {
            groupByDataSetX = settleDataSetX.groupBy(new String[]{"mainbillid", "mainbillentryid"}).sum("totalsettleamt").sum("localtotalsettleamt");
        } else {
            // Example: settlements of 80/80 and 20/20 plus an adjustment of 0/-3 on one entry give
            // totalsettleamt 100 and localtotalsettleamt 97.
            DataSetX settleRecords = settleDataSetX.union(adjExchDataSetX);
            groupByDataSetX = settleRecords.groupBy(new String[]{"mainbillid", "mainbillentryid"}).sum("totalsettleamt").sum("localtotalsettleamt");
        }
        return groupByDataSetX;
    }

    /**
     * Queries only the id column; the set keeps one id per bill even when several entries match.
     */
    private Set<Long> getReceivedPks(){
        List<QFilter> filters = getReceivedFilters();
        DynamicObjectCollection receivedBills = QueryServiceHelper.query(entityKey,
                "id", filters.toArray(new QFilter[0]));
        return receivedBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Receiving type is read from the header rectype, and the unsettled amount from entries. This
     * list has no organisation condition, unlike getSrcBlockFilter.
     */
    private List<QFilter> getReceivedFilters() {
        List<QFilter> filters = new ArrayList<>(10);
        Date compareDate = DateUtils.getDataFormat(reportParam.getQueryDate(), false);
        QFilter bizDateFilter = new QFilter("bizdate", "<=", compareDate);
        filters.add(bizDateFilter);
        QFilter bizTypeFilter = new QFilter("rectype.biztype", "=", "101");
        filters.add(bizTypeFilter);
        QFilter isPartPaymentFilter = new QFilter("rectype.ispartreceivable",
                "=", true);
        filters.add(isPartPaymentFilter);
        QFilter settleAmtFilter = new QFilter("entry.e_unsettledamt", "<>", 0);
        filters.add(settleAmtFilter);
        // 往来对象
        QFilter asstactTypeFilter;
        String asstactType = reportParam.getAsstactType();
        if (!ObjectUtils.isEmpty(asstactType)) {
            asstactTypeFilter = new QFilter("asstacttype", "=", asstactType);
            List<Object> asstactPks = reportParam.getAsstactPks();
            if (!ObjectUtils.isEmpty(asstactPks)) {
                QFilter asstactFilter = new QFilter("asstact", "in", asstactPks);
                filters.add(asstactFilter);
            }
        } else {
            asstactTypeFilter = new QFilter("asstacttype", "in",
                    Arrays.asList(new String[]{"bd_supplier", "bd_customer", "bos_user"}));
        }
        // Exactly one payer-type condition is always added.
        filters.add(asstactTypeFilter);
        return filters;

    }
    /**
     * The bill is read from both sides of settlement records: as main bill on the header and as
     * assistant bill on entries. Both sides share getFilters.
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
        // Main-side rows are kept only for bills dated on or before the query date.
        mainFilters.add(new QFilter("mainbizdate", "<=", compareDate));
        mainFilters.add(new QFilter("billentity", "=", "ar_receivedbill"));
        // 收款类型
        List<Object> paymentTypePks = reportParam.getPaymentTypePks();
        // The receiving-type pair is added only when ids were chosen, on both the main and the
        // assistant side.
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
        asstFilters.add(new QFilter("entry.e_billentity", "=", "ar_receivedbill"));
        if (!paymentTypePks.isEmpty()) {
            asstFilters.add(new QFilter("entry.e_paypropertytype", "=", reportParam.getPaymentType()));
            asstFilters.add(new QFilter("entry.e_paypropertyfield", "in", paymentTypePks));
        }
        // Aliases make assistant rows use main-side column names, so the union below lines up by
        // schema.
        OrmInput asstInput = new OrmInput("asstSettle", "ar_settlerecord",
                "entry.billid as mainbillid,entry.billentryid as mainbillentryid,"
                        + "entry.settleamt as totalsettleamt,entry.localsettleamt as localtotalsettleamt",
                asstFilters.toArray(new QFilter[0]));
        DataSetX asstSettle = session.fromInput(asstInput);
        return mainSettle.union(asstSettle);
    }

    /**
     * Keeps settlements dated strictly after the query date, plus organisation and currency limits
     * when those lists are not empty.
     */
    private List<QFilter> getFilters(Date compareDate){
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("settledate",">",compareDate));
        // 组织过滤
        List<Object> orgIds = reportParam.getOrgIds();
        if (!orgIds.isEmpty()) {
            filters.add(new QFilter("org", "in", orgIds));
        }
        List<Object> currencyIds = reportParam.getCurrencyIds();
        if (!ObjectUtils.isEmpty(currencyIds)){
            filters.add(new QFilter("maincurrency","in",currencyIds));
        }
        return filters;
    }

    /**
     * Unions one adjustment input per previous-period end date. It returns null when the filter is
     * null or the map is empty.
     */
    private DataSetX getAdjExchDataSetX() {
        DataSetX adjExchDataSetX = null;
        // 调汇单过滤条件
        QFilter qFilter = getAdjExchFilter();
        if (qFilter != null) {
            Map<Long, List<Long>> orgIdsByEndDate = AcctageHelper.getPreviousPeriodEndDate(entityKey,
                    reportParam.getOrgIds(), reportParam.getQueryDate()); // key:上期期末日期，value:组织IDs
            for (Map.Entry<Long, List<Long>> entry : orgIdsByEndDate.entrySet()) {
                // Each key is an end date in epoch milliseconds, mapped to the organisations
                // closing on it.
                Date bizDate = new Date(entry.getKey());
                List<Long> orgIds = entry.getValue();
                // 每个期末日期单独构造条件，避免跨循环累加
                QFilter periodFilter = new QFilter("org", "in", orgIds);
                periodFilter.and(new QFilter("bizdate", "=", bizDate));
                // ar_receivedbill contains "ar_", so the default entity reads ar_adjustexchbill.
                // An entity key without it reads ap_adjexchbill.
                boolean isAr = StringUtils.contains(entityKey, "ar_");
                String adjEntityKey = isAr ? "ar_adjustexchbill" : "ap_adjexchbill";
                OrmInput adjInput = new OrmInput("adjExchBill", adjEntityKey,
                        "entry.e_srcbillid as mainbillid,entry.e_srcentryid as mainbillentryid, "
                                + "entry.e_curgainloss as localtotalsettleamt",
                        new QFilter[]{qFilter, periodFilter});
                DataSetX eachAdjExchDataSetX = ctx.getCurrentJob().fromInput(adjInput);
                // Adjustments carry only a local-currency gain or loss, so totalsettleamt is set
                // to zero.
                Field[] fields = {new Field("totalsettleamt", DataType.BigDecimalType)};
                Object[] vals = {BigDecimal.ZERO};
                eachAdjExchDataSetX = eachAdjExchDataSetX.addFields(fields, vals);
                // Column order must match the settlement data set for the later union.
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
