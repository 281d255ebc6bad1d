/*
 * Computes, for receivable business bills, the per-entry balance an aging report needs as of the
 * query date. getReserveDataSetX first collects bill ids into busPks, then queries adjustment
 * entries dated up to the query date for those bills, optionally adds last period-end exchange
 * gains or losses, and sums per e_srcbillid, keeping non-zero local sums. getSrcBlockFilter and
 * the before-date adjustment filters read busPks, so getReserveDataSetX must run before either.
 * Amounts come from receivable columns unless amount-only mode is on, and ar_busbill is the entity
 * key when the parent sets none.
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
 * 应收类账龄通用数据处理
 */
public class BusArBillAcctageImpl extends AbstractAcctage {

    /**
     * Bill ids in scope for the current run; null until getReserveDataSetX assigns it, then shared
     * with getSrcBlockFilter and the adjustment filters.
     */
    private Set<Long> busPks;

    public BusArBillAcctageImpl(ReportDataCtx ctx) {
        super(ctx);
        // A key set by the parent constructor is kept; only null falls back to the receivable
        // business bill entity.
        if (entityKey == null) {
            entityKey = "ar_busbill";
        }
    }

    /**
     * Restricts source bills to the ids in busPks and to the report's orgs, audit status, bill
     * types and counterparty. An empty org list skips the org condition. reversePks is not used in
     * the filter.
     */
    @Override
    protected QFilter getSrcBlockFilter(Set<Long> reversePks) {
        QFilter filter = new QFilter("id", "in", busPks);

        List<Object> orgIds = reportParam.getOrgIds();
        if(!orgIds.isEmpty()){
            filter.and(new QFilter("org", "in", orgIds));
        }
        // With unaudited bills included, status B is allowed alongside C; otherwise only C.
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
            // No chosen counterparty type still limits rows to the three counterparty entity types
            // listed; a chosen type instead enables the optional counterparty id list.
            filter.and("asstacttype", "in", Arrays.asList("bd_supplier", "bd_customer", "bos_user"));
        }
        return filter;
    }

    @Override
    protected DataSetX getReserveDataSetX() {
        /**
         * step1：获取业务单据
         * a、截止查询日期期初余额不为0的单据
         * b、截止查询日期后 调整的 调整单 倒查其源业务单据
         */
        busPks = getBusBillPks();
        // The adjustment-traced ids are merged into the same set, so a bill found both ways counts
        // once.
        Set<Long> adjustBusBillPks = getAdjustBusBillPks();
        busPks.addAll(adjustBusBillPks);

        /**
         * step2：获取截止查询日期前的调整单
         */
        DataSetX woffDataSetX = getWoffDataSetX(true);
        // The two queries differ in how an entry points at its bill: direct source entry when no
        // most-source bill exists, or most-source business entry otherwise.
        woffDataSetX = woffDataSetX.union(getWoffDataSetX(false));

        /**
         * step3：获取上期末汇兑损益
         * 上个汇率期间的期间结束日期汇兑损益
         */
        DataSetX adjExchDataSetX = null;
        // Amount-only mode skips exchange gains and losses altogether, leaving adjExchDataSetX
        // null.
        if(!reportParam.isOnlyContainsAmount()) {
            adjExchDataSetX = getAdjExchDataSetX();
        }
        /**
         * step4：分组求和
         * 分组字段：e_srcbillid
         * 汇总字段：e_pricetaxtotal、e_pricetaxtotalbase
         */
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
        // Drops keys whose local-currency sum is zero. Example: rows 200 and -200 cancel and
        // vanish; rows 200 and -80 plus an exchange row of -3 give 117 and stay.
        return groupByDataSetX.filter("e_pricetaxtotalbase <> 0");
    }

    /**
     * 截止查询日期期初余额不为0的单据
     */
    private Set<Long> getBusBillPks() {
        // Uses its own filter list, not reportParam's general filters: date, non-adjustment flag,
        // unsettled amount and counterparty decide the bills.
        List<QFilter> busFilters = getBusBillwithBalanceFilter();
        DataSet busBillDataSet = ArApXDBHelper.queryDataSet(entityKey,
                "id",
                busFilters,
                null,
                "newacctage_ar_bus_idquery");
        Set<Long> pks = new HashSet<>(8);
        for (Row row : busBillDataSet) {
            pks.add(row.getLong("id"));
        }
        return pks;
    }

    //截止查询日期期初余额不为0的单据过滤条件
    private List<QFilter> getBusBillwithBalanceFilter() {
        // Non-adjustment bills dated on or before the query date with a non-zero unsettled amount
        // qualify.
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
        // Bills settled by adjustments dated after the query date may show zero unsettled amount
        // now, so they are found again through those adjustments.
        List<QFilter> busFilters = this.getAdjustafterQueryDateFilters();
        DataSet billDataSet = ArApXDBHelper.queryDataSet(entityKey,
                "entry.e_mostsrcbusbillid,entry.e_srcbillid",
                busFilters,
                null,
                "newacctage_ar_bus_woffidquery");
        Set<Long> pks = new HashSet<>(8);
        for(Row row : billDataSet){
            Long mostSrcBusBillId = row.getLong("entry.e_mostsrcbusbillid");
            // Prefers the most-source business bill when its id is positive, else the direct
            // source bill. Example: e_mostsrcbusbillid 0 and e_srcbillid 77 adds 77; 15 and 77
            // adds 15.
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
        // A new list is built from reportParam's filters, so the conditions added here do not leak
        // into the report's own list.
        List<QFilter> adjustFilters = new LinkedList<>(reportParam.getFilters());
        adjustFilters.add(new QFilter("bizdate", ">", queryDate));
        // The adjustment's source bill must be dated on or before the query date, which keeps
        // bills created later out of scope.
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
        // Aliasing both ids as e_srcbillid lets the two results and the exchange rows share one
        // grouping column.
        if(isWoff) {
            selectors.add("entry.e_srcentryid e_srcbillid");
        }else{
            selectors.add("entry.e_mostsrcbusentryid e_srcbillid");
        }
        // Amount-only mode reads entry amount and local amount; otherwise the receivable amount
        // and its local value, under the same aliases the grouping sums.
        if(reportParam.isOnlyContainsAmount()) {
            selectors.add("entry.e_amount e_pricetaxtotal");
            selectors.add("entry.e_localamt e_pricetaxtotalbase");
        }else{
            selectors.add("entry.e_recamount e_pricetaxtotal");
            selectors.add("entry.e_reclocalamt e_pricetaxtotalbase");
        }
        // The flag suffix keeps the two input names distinct within one job.
        OrmInput woffInput = new OrmInput("queryArWoffBill" + isWoff,
                entityKey, String.join(",", selectors), woffFilters.toArray(new QFilter[0]));
        return session.fromInput(woffInput);
    }

    //截止查询日期前调整的单据过滤条件
    private List<QFilter> getAdjustbeforeQueryDateFilters(boolean isQueryWoff) {
        Date queryDate = DateUtils.getDataFormat(reportParam.getQueryDate(), false);

        List<QFilter> adjustFilters = new LinkedList<>(reportParam.getFilters());
        adjustFilters.add(new QFilter("bizdate", "<=", queryDate));
        adjustFilters.add(new QFilter("isadjust", "=", Boolean.TRUE));

        // The true branch takes entries with e_mostsrcbusbillid equal to 0 that name an in-scope
        // bill as direct source; the false branch takes entries whose most-source bill is in
        // scope.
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
        // A null filter from the parent gives a null result, and the caller then groups
        // adjustments alone; an empty date map has the same effect.
        if(qFilter != null) {
            Map<Long, List<Long>> orgIdsByEndDate = AcctageHelper.getPreviousPeriodEndDate(entityKey,
                    reportParam.getOrgIds(), reportParam.getQueryDate());
            for (Map.Entry<Long, List<Long>> entry : orgIdsByEndDate.entrySet()) {
                // Each key is a period-end date in epoch milliseconds, paired with the orgs whose
                // period ends then.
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
                // The exchange rows have no receivable amount, so e_pricetaxtotal is filled with
                // zero and select orders the columns as in the adjustment datasets, matching them
                // for the union.
                Field[] fields = new Field[]{
                        new Field("e_pricetaxtotal", DataType.BigDecimalType)
                };
                Object[] vals = new Object[]{BigDecimal.ZERO};
                eachAdjExchDataSetX = eachAdjExchDataSetX.addFields(fields, vals);
                eachAdjExchDataSetX = eachAdjExchDataSetX.select(new String[]{
                        "e_srcbillid", "e_pricetaxtotal", "e_pricetaxtotalbase"});
                // The first group's rows start the result; each later group is unioned onto it.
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
