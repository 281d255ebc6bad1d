/*
 * Computes, for payable business bills, the per-entry balance an aging report needs as of the
 * query date. getReserveDataSetX drives the flow: it fills busPks with bills still open at the
 * query date plus bills reached through later-dated adjustments, unions two adjustment-entry
 * queries limited to those bills, optionally adds last period-end exchange gains or losses, and
 * sums amounts per e_srcbillid. busPks is state shared with getSrcBlockFilter, so
 * getReserveDataSetX has to run first or the id condition has no keys. The entity key falls back
 * to ap_busbill only when the parent leaves it null.
 */
package kd.fi.arapcommon.report.acctagev2.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.report.acctage.AcctageHelper;
import kd.fi.arapcommon.report.acctagev2.AbstractAcctage;
import kd.fi.arapcommon.util.DateUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 应付类账龄通用数据处理
 */
public class BusApBillAcctageImpl extends AbstractAcctage {

    /**
     * Ids of the business bills in scope for the current run; assigned in getReserveDataSetX and
     * read by getSrcBlockFilter and by the before-date adjustment filters.
     */
    private Set<Long> busPks;

    public BusApBillAcctageImpl(ReportDataCtx ctx) {
        super(ctx);
        // Keeps an entity key the parent constructor already set; only a null key is replaced with
        // the payable business bill entity.
        if (entityKey == null) {
            entityKey = "ap_busbill";
        }
    }

    /**
     * Builds the filter for the source bills: the ids in busPks, narrowed by report orgs, audit
     * status, bill type and counterparty. An empty org list adds no org condition, so it does not
     * match nothing. The reversePks argument takes no part in the filter.
     */
    @Override
    protected QFilter getSrcBlockFilter(Set<Long> reversePks) {
        QFilter filter = new QFilter("id", "in", busPks);

        List<Object> orgIds = reportParam.getOrgIds();
        if(!orgIds.isEmpty()){
            filter.and(new QFilter("org", "in", orgIds));
        }
        // Including unaudited bills accepts status B alongside C; otherwise only C passes.
        if (reportParam.isContainsUnaudit()) {
            filter.and("billstatus", "in", new String[]{"B", "C"});
        } else {
            filter.and("billstatus", "=", "C");
        }
        // 单据类型
        List<DynamicObject> billTypes = reportParam.getBillTypes();
        if (!ObjectUtils.isEmpty(billTypes)) {
            filter.and("billtype", "in", DynamicObjectHelper.getIdList(billTypes));
        }
        // 往来类型
        String asstactType = reportParam.getAsstactType();
        if (!ObjectUtils.isEmpty(asstactType)) {
            filter.and("asstacttype", "=", asstactType);
            // 往来单位
            List<Object> asstactPks = reportParam.getAsstactPks();
            if (!ObjectUtils.isEmpty(asstactPks)) {
                filter.and("asstact", "in", asstactPks);
            }
        } else {
            // With no counterparty type chosen, rows are still limited to the three counterparty
            // entity types listed; a chosen type instead allows the optional counterparty id list.
            filter.and("asstacttype", "in", Arrays.asList("bd_supplier", "bd_customer", "bos_user"));
        }
        return filter;
    }

    @Override
    protected DataSetX getReserveDataSetX() {
        // busPks must be complete before the two adjustment queries below, since their filters
        // read it.
        busPks = getBusBillPks();
        Set<Long> adjustBusBillPks = getAdjustBusBillPks();
        busPks.addAll(adjustBusBillPks);

        // The true query takes entries with no most-source bill that point at an in-scope bill
        // through e_srcbillid; the false query takes entries whose most-source bill is in scope.
        // The union holds both.
        DataSetX woffDataSetX = getWoffDataSetX(true);
        woffDataSetX = woffDataSetX.union(getWoffDataSetX(false));

        DataSetX adjExchDataSetX = null;
        // Exchange gains and losses join only when full price-tax totals are reported; in
        // amount-only mode the grouped rows are adjustments alone.
        if(!reportParam.isOnlyContainsAmount()) {
            adjExchDataSetX = getAdjExchDataSetX();
        }
        DataSetX groupByDataSetX;
        if(adjExchDataSetX == null){
            groupByDataSetX = woffDataSetX.groupBy(new String[]{"e_srcbillid"})
                    .sum("e_pricetaxtotal")
                    .sum("e_pricetaxtotalbase");
        }else{
            DataSetX settleRecords = woffDataSetX.union(adjExchDataSetX);
            groupByDataSetX = settleRecords.groupBy(new String[]{"e_srcbillid"})
                    .sum("e_pricetaxtotal")
                    .sum("e_pricetaxtotalbase");
        }
        // Keeps only keys whose local-currency sum is non-zero. Example: adjustment rows 100 and
        // -30 plus an exchange row of 5 sum to 75 and stay; rows 50 and -50 sum to 0 and are
        // dropped.
        return groupByDataSetX.filter("e_pricetaxtotalbase <> 0");
    }

    /** 截止查询日期期初余额不为0的单据 */
    private Set<Long> getBusBillPks() {
        // The filter list carries none of reportParam's general filters; bills are chosen by date,
        // non-adjustment flag, unsettled amount and counterparty only.
        List<QFilter> busFilters = getBusBillwithBalanceFilter();
        DataSet busBillDataSet = ArApXDBHelper.queryDataSet(entityKey,
                "id",
                busFilters,
                null,
                "newacctage_ap_bus_idquery");
        Set<Long> pks = new HashSet<>(8);
        for (Row row : busBillDataSet) {
            pks.add(row.getLong("id"));
        }
        return pks;
    }

    //截止查询日期期初余额不为0的单据过滤条件
    private List<QFilter> getBusBillwithBalanceFilter() {
        // Selects non-adjustment bills dated on or before the query date whose unsettled amount is
        // non-zero.
        List<QFilter> filters = new ArrayList<>(4);
        Date compareDate = DateUtils.getDataFormat(reportParam.getQueryDate(), false);
        QFilter bizdateFilter = new QFilter("bizdate", "<=", compareDate);
        filters.add(bizdateFilter);
        QFilter isadjustFilter = new QFilter("isadjust", "=", Boolean.FALSE);
        filters.add(isadjustFilter);
        QFilter unwoffAmtFilter = new QFilter("unwoffamt", "<>", 0);
        filters.add(unwoffAmtFilter);
        // 往来类型
        QFilter asstactTypeFilter;
        String asstactType = reportParam.getAsstactType();
        if (!ObjectUtils.isEmpty(asstactType)) {
            asstactTypeFilter = new QFilter("asstacttype", "=", asstactType);
            // 往来单位
            List<Object> asstactPks = reportParam.getAsstactPks();
            if (!ObjectUtils.isEmpty(asstactPks)) {
                QFilter asstactFilter = new QFilter("asstact", "in", asstactPks);
                filters.add(asstactFilter);
            }
        } else {
            asstactTypeFilter = new QFilter("asstacttype", "in", Arrays.asList("bd_supplier", "bd_customer", "bos_user"));
        }
        filters.add(asstactTypeFilter);
        return filters;
    }

    /******************************** 截止查询日期后调整单 相关 ********************************/
    /** 截止查询日期后调整的单据 */
    private Set<Long> getAdjustBusBillPks() {
        // Adjustments dated after the query date can settle a bill that was still open at that
        // date, so their source bills are added even though the current unsettled amount may
        // already be zero.
        List<QFilter> busFilters = this.getAdjustafterQueryDateFilters();
        DataSet billDataSet = ArApXDBHelper.queryDataSet(entityKey,
                "entry.e_mostsrcbusbillid,entry.e_srcbillid",
                busFilters,
                null,
                "newacctage_ap_bus_woffidquery");
        Set<Long> pks = new HashSet<>(8);
        for(Row row : billDataSet){
            Long mostSrcBusBillId = row.getLong("entry.e_mostsrcbusbillid");
            // A positive most-source business bill id wins; otherwise the direct source bill id is
            // used. Example: e_mostsrcbusbillid 0 and e_srcbillid 42 adds 42.
            if(mostSrcBusBillId > 0){
                pks.add(mostSrcBusBillId);
            }else{
                pks.add(row.getLong("entry.e_srcbillid"));
            }
        }
        return pks;
    }

    private List<QFilter> getAdjustafterQueryDateFilters() {
        Date queryDate = DateUtils.getDataFormat(reportParam.getQueryDate(), false);
        // Copying reportParam's filters into a new list keeps the added conditions out of the
        // report's own list.
        List<QFilter> adjustFilters = new LinkedList<>(reportParam.getFilters());
        adjustFilters.add(new QFilter("bizdate", ">", queryDate));
        // Only adjustments whose source bill date is on or before the query date count, so bills
        // created after that date stay out.
        adjustFilters.add(new QFilter("srcbizdate", "<=", queryDate));
        adjustFilters.add(new QFilter("isadjust", "=", Boolean.TRUE));

        // 往来类型
        QFilter asstactTypeFilter;
        String asstactType = reportParam.getAsstactType();
        if (!ObjectUtils.isEmpty(asstactType)) {
            asstactTypeFilter = new QFilter("asstacttype", "=", asstactType);
            // 往来单位
            List<Object> asstactPks = reportParam.getAsstactPks();
            if (!ObjectUtils.isEmpty(asstactPks)) {
                QFilter asstactFilter = new QFilter("asstact", "in", asstactPks);
                adjustFilters.add(asstactFilter);
            }
        } else {
            asstactTypeFilter = new QFilter("asstacttype", "in", Arrays.asList("bd_supplier", "bd_customer", "bos_user"));
        }
        adjustFilters.add(asstactTypeFilter);
        return adjustFilters;
    }

    /******************************** 截止查询日期前调整单 相关 ********************************/

    private DataSetX getWoffDataSetX(boolean isWoff){
        List<QFilter> woffFilters = getAdjustbeforeQueryDateFilters(isWoff);
        JobSession session = ctx.getCurrentJob();
        // 选择字段
        List<String> selectors = new ArrayList<>(4);
        // Both branches alias their id as e_srcbillid so the two results and the exchange rows can
        // be unioned and grouped on one column: source entry id for the true branch, most-source
        // business entry id for the false one.
        if(isWoff) {
            selectors.add("entry.e_srcentryid e_srcbillid");
        }else{
            selectors.add("entry.e_mostsrcbusentryid e_srcbillid");
        }
        // Amount-only mode reads the entry amount and local amount; otherwise the price-tax total
        // and its local value, under the same two aliases.
        if(reportParam.isOnlyContainsAmount()) {
            selectors.add("entry.e_amount e_pricetaxtotal");
            selectors.add("entry.e_localamt e_pricetaxtotalbase");
        }else{
            selectors.add("entry.e_pricetaxtotal e_pricetaxtotal");
            selectors.add("entry.e_pricetaxtotalbase e_pricetaxtotalbase");
        }
        // Appending the flag gives the two inputs distinct names in one job.
        OrmInput woffInput = new OrmInput("queryWoffBill" + isWoff,
                entityKey, String.join(",", selectors), woffFilters.toArray(new QFilter[0]));
        return session.fromInput(woffInput);
    }

    //截止查询日期前调整的单据过滤条件
    private List<QFilter> getAdjustbeforeQueryDateFilters(boolean isQueryWoff) {
        Date queryDate = DateUtils.getDataFormat(reportParam.getQueryDate(), false);

        List<QFilter> adjustFilters = new LinkedList<>(reportParam.getFilters());
        adjustFilters.add(new QFilter("bizdate", "<=", queryDate));
        adjustFilters.add(new QFilter("isadjust", "=", Boolean.TRUE));

        // The branches split adjustment entries on whether e_mostsrcbusbillid is 0; both stay
        // within busPks.
        if(isQueryWoff) {
            adjustFilters.add(new QFilter("entry.e_mostsrcbusbillid", "=", 0));
            adjustFilters.add(new QFilter("entry.e_srcbillid", "in", busPks));
        }else{
            adjustFilters.add(new QFilter("entry.e_mostsrcbusbillid", "in", busPks));
        }
        // 往来类型
        QFilter asstactTypeFilter;
        String asstactType = reportParam.getAsstactType();
        if (!ObjectUtils.isEmpty(asstactType)) {
            asstactTypeFilter = new QFilter("asstacttype", "=", asstactType);
            // 往来单位
            List<Object> asstactPks = reportParam.getAsstactPks();
            if (!ObjectUtils.isEmpty(asstactPks)) {
                QFilter asstactFilter = new QFilter("asstact", "in", asstactPks);
                adjustFilters.add(asstactFilter);
            }
        } else {
            asstactTypeFilter = new QFilter("asstacttype", "in", Arrays.asList("bd_supplier", "bd_customer", "bos_user"));
        }
        adjustFilters.add(asstactTypeFilter);
        return adjustFilters;
    }

    /** 上个汇率期间的期间结束日期汇兑损益 */
    private DataSetX getAdjExchDataSetX(){
        DataSetX adjExchDataSetX = null;
        QFilter qFilter = getAdjExchFilter();
        // A null filter from the parent means no exchange rows: the method returns null and the
        // caller groups adjustments alone. An empty date map also yields null.
        if(qFilter != null) {
            Map<Long, List<Long>> orgIdsByEndDate = AcctageHelper.getPreviousPeriodEndDate(entityKey,
                    reportParam.getOrgIds(), reportParam.getQueryDate());
            for (Map.Entry<Long, List<Long>> entry : orgIdsByEndDate.entrySet()) {
                // Keys are period-end dates in epoch milliseconds; each maps to the orgs sharing
                // that end date.
                Date bizDate = new Date(entry.getKey());
                List<Long> orgIds = entry.getValue();
                // 每组组织与日期单独组合条件，避免条件在循环中累加
                QFilter eachFilter = qFilter.copy();
                eachFilter.and("org", "in", orgIds);
                eachFilter.and("bizdate", "=", bizDate);
                // 汇兑损益取自调汇单分录
                boolean isAr = StringUtils.contains(entityKey, "ar_");
                String adjEntityKey = isAr ? "ar_adjustexchbill" : "ap_adjexchbill";
                // ar_adjustexchbill 应收调汇单 ap_adjexchbill 应付调汇单
                OrmInput adjInput = new OrmInput("adjExchBill",
                        adjEntityKey,
                        "entry.e_srcentryid as e_srcbillid, entry.e_curgainloss as e_pricetaxtotalbase",
                        new QFilter[]{eachFilter});
                DataSetX eachAdjExchDataSetX = ctx.getCurrentJob().fromInput(adjInput);
                // Exchange rows carry no price-tax total, so a constant zero e_pricetaxtotal is
                // added and select puts the columns in the adjustment datasets' order, which the
                // later union relies on.
                Field[] fields = new Field[]{
                        new Field("e_pricetaxtotal", DataType.BigDecimalType)
                };
                Object[] vals = new Object[]{BigDecimal.ZERO};
                eachAdjExchDataSetX = eachAdjExchDataSetX.addFields(fields, vals);
                eachAdjExchDataSetX = eachAdjExchDataSetX.select(new String[]{
                        "e_srcbillid", "e_pricetaxtotal", "e_pricetaxtotalbase"});
                // The first org group seeds the result; later groups are unioned onto it.
                if(adjExchDataSetX == null){
                    adjExchDataSetX = eachAdjExchDataSetX;
                }else {
                    adjExchDataSetX = adjExchDataSetX.union(eachAdjExchDataSetX);
                }
            }
        }
        return adjExchDataSetX;
    }
}
