/*
 * Builds the settlement data sets for an aging report on the ap_finapbill entity, or on whatever
 * entityKey the base class already set. getReserveDataSetX first loads the ids of matching bills
 * into finPks. It then gathers settlement amounts dated after the query date from the main side
 * and the assist side of settlement records. When the base class supplies an adjustment filter, it
 * also adds exchange gain/loss rows for each organisation group. Every part exposes mainbillid,
 * mainbillentryid, totalsettleamt and localtotalsettleamt, so the parts can be unioned.
 * getSrcBlockFilter reuses finPks, so it must run after getReserveDataSetX.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.report.acctage.AcctageHelper;
import kd.fi.arapcommon.report.acctagev2.AbstractAcctage;
import kd.fi.arapcommon.util.DateUtils;

import org.apache.commons.lang.StringUtils;

/**
 * @description 财务应付单账龄报告
 */
public class FinApBillAcctageImpl extends AbstractAcctage {

    private final static Log logger = LogFactory.getLog(FinApBillAcctageImpl.class);

    /**
     * Null until getReserveDataSetX fills it; getSrcBlockFilter then adds further ids to this same
     * set.
     */
    private Set<Long> finPks;

    public FinApBillAcctageImpl(ReportDataCtx ctx) {
        super(ctx);
        // Keeps an entity key the base constructor already set, and only falls back to
        // ap_finapbill when there is none.
        if (entityKey == null) {
            this.entityKey = "ap_finapbill";
        }
    }

    @Override
    protected QFilter getSrcBlockFilter(Set<Long> reversePks) {
        // Changes the shared set, so ids passed in stay in finPks afterwards. If
        // getReserveDataSetX has not run yet, finPks is null and this line throws
        // NullPointerException.
        finPks.addAll(reversePks);
        QFilter filter = new QFilter("id", QCP.in, finPks);
        List<Object> orgIds = reportParam.getOrgIds();
        // An empty org list adds no org condition, so every org passes.
        if (!orgIds.isEmpty()) {
            filter.and(new QFilter("org", QCP.in, orgIds));
        }
        // When unaudited bills are included, status B and status C both pass; otherwise only C
        // passes.
        if (reportParam.isContainsUnaudit()) {
            filter.and("billstatus", QCP.in, new String[]{"B", "C"});
        } else {
            filter.and("billstatus", QCP.equals, "C");
        }
        List<DynamicObject> billTypes = reportParam.getBillTypes();
        if (!ObjectUtils.isEmpty(billTypes)) {
            // Matches billtypeid against the ids of the chosen bill type objects. The
            // settle-record queries instead use the mapped codes from getBillTypes.
            filter.and("billtypeid", QCP.in, DynamicObjectHelper.getIdList(billTypes));
        }
        String asstactType = reportParam.getAsstactType();
        if (!ObjectUtils.isEmpty(asstactType)) {
            filter.and("asstacttype", QCP.equals, asstactType);
            List<Object> asstactPks = reportParam.getAsstactPks();
            if (!ObjectUtils.isEmpty(asstactPks)) {
                filter.and("asstact", QCP.in, asstactPks);
            }
        } else {
            // With no partner type chosen, rows are limited to the three listed types. Partner ids
            // are filtered only when a type is set.
            filter.and("asstacttype", QCP.in, Arrays.asList("bd_supplier", "bd_customer", "bos_user"));
        }
        return filter;
    }

    @Override
    protected DataSetX getReserveDataSetX() {
        //查询方案过滤得到的单据
        this.finPks = getFinPks();

        //结算流水
        DataSetX settleDataSetX = getSettleDataSetX();
        //是否执行了汇率调整的逻辑
        DataSetX adjExchDataSetX = getAdjExchDataSetX();
        // getAdjExchDataSetX returns null when no adjustment applies, so the settlement set is
        // returned without a union.
        if (adjExchDataSetX != null) {
            settleDataSetX = settleDataSetX.union(adjExchDataSetX);
        }
        return settleDataSetX;
    }

    /**
     * 获取财务应付单PK
     *
     * @return 单据PK
     */
    private Set<Long> getFinPks() {
        List<QFilter> filters = this.getFinFilters();
        // Reads only the id column. The rows go into a set, so duplicate ids collapse into one.
        DataSet finBillDataSet = ArApXDBHelper.queryDataSet(this.entityKey, "id", filters, null, "newacctage_ap_fin_idquery");
        Set<Long> pks = new HashSet<>(8);
        for (Row row : finBillDataSet) {
            pks.add(row.getLong("id"));
        }
        return pks;
    }

    /**
     * 构建单据过滤条件
     *
     * @return 过滤条件
     */
    private List<QFilter> getFinFilters() {
        List<QFilter> filters = new ArrayList<>(10);
        //是否冲销核销
        QFilter isWrittenOffFilter = new QFilter("iswrittenoff", QCP.equals, Boolean.FALSE);
        // The conditions combine: not written off, bizdate on or before the query date, and settle
        // status unsettle or partsettle.
        filters.add(isWrittenOffFilter);
        //业务日期
        Date compareDate = DateUtils.getDataFormat(reportParam.getQueryDate(), false);
        QFilter bizDateFilter = new QFilter("bizdate", QCP.less_equals, compareDate);
        filters.add(bizDateFilter);
        //核销状态
        QFilter settleStatusFilter = new QFilter("settlestatus", QCP.in, new String[]{"unsettle", "partsettle"});
        filters.add(settleStatusFilter);
        //往来户过滤
        QFilter asstactTypeFilter;
        String asstactType = reportParam.getAsstactType();
        if (!ObjectUtils.isEmpty(asstactType)) {
            asstactTypeFilter = new QFilter("asstacttype", QCP.equals, asstactType);
            //往来户
            List<Object> asstactPks = reportParam.getAsstactPks();
            // The partner id condition is added only when a partner type is also chosen.
            if (!ObjectUtils.isEmpty(asstactPks)) {
                QFilter asstactFilter = new QFilter("asstact", QCP.in, asstactPks);
                filters.add(asstactFilter);
            }
        } else {
            asstactTypeFilter = new QFilter("asstacttype", QCP.in, Arrays.asList("bd_supplier", "bd_customer", "bos_user"));
        }
        filters.add(asstactTypeFilter);
        return filters;
    }

    /**
     * 汇率调整表是否需要参与
     *
     * @return 需要返回数据集信息，否则返回null
     */
    private DataSetX getAdjExchDataSetX() {
        DataSetX adjExchDataSetX = null;
        QFilter qFilter = getAdjExchFilter();
        // A null filter from getAdjExchFilter means no adjustment rows are read.
        if (qFilter != null) {
            // The helper groups org ids under a previous-period end date, keyed in epoch
            // milliseconds. Each key is turned back into a Date below.
            Map<Long, List<Long>> orgIdsByEndDate = AcctageHelper.getPreviousPeriodEndDate(this.entityKey, reportParam.getOrgIds(), reportParam.getQueryDate());
            for (Map.Entry<Long, List<Long>> entry : orgIdsByEndDate.entrySet()) {
                //封账日期
                Date bizDate = new Date(entry.getKey());
                //所属组织
                List<Long> orgIds = entry.getValue();
                //过滤条件，每组组织单独构建
                QFilter eachFilter = qFilter.copy();
                // Because the filter is a copy, each group's org and date conditions stay out of
                // the base filter and out of the other groups.
                eachFilter.and("org", QCP.in, orgIds);
                eachFilter.and("bizdate", QCP.equals, bizDate);
                //调整表
                boolean isAr = StringUtils.contains(this.entityKey, "ar_");
                // The entity key decides the adjustment entity: a key containing ar_ reads
                // ar_adjustexchbill, any other key reads ap_adjexchbill. For ap_finapbill the
                // result is ap_adjexchbill.
                String adjEntityKey = isAr ? "ar_adjustexchbill" : "ap_adjexchbill";
                OrmInput adjInput = new OrmInput("adjExchBill", adjEntityKey, "entry.e_srcbillid as mainbillid, entry.e_srcentryid as mainbillentryid, entry.e_curgainloss as localtotalsettleamt", new QFilter[]{eachFilter});
                DataSetX eachAdjExchDataSetX = ctx.getCurrentJob().fromInput(adjInput);
                //折算结算金额和折算币币折算信息不在此计算
                Field[] fields = {new Field("totalsettleamt", DataType.BigDecimalType)};
                // Adjustment rows carry only a local gain/loss, so totalsettleamt is filled with
                // zero. The select then puts the columns in the same order as the settlement sets
                // so the union lines up.
                Object[] vals = {BigDecimal.ZERO};
                eachAdjExchDataSetX = eachAdjExchDataSetX.addFields(fields, vals);
                eachAdjExchDataSetX = eachAdjExchDataSetX.select(new String[]{"mainbillid", "mainbillentryid", "totalsettleamt", "localtotalsettleamt"});
                // For two end-date groups, the first pass stores its set and the second pass
                // unions onto it, giving one combined set.
                if (adjExchDataSetX == null) {
                    adjExchDataSetX = eachAdjExchDataSetX;
                } else {
                    adjExchDataSetX = adjExchDataSetX.union(eachAdjExchDataSetX);
                }
            }
        }
        return adjExchDataSetX;
    }

    /**
     * 获取所有结算流水数据集信息
     *
     * @return 结算流水字段需要关联的字段{@link DataSetX}
     */
    private DataSetX getSettleDataSetX() {
        //单据类型
        List<String> settleRecordBillTypes = getBillTypes();
        // Uses the same compare date as getFinFilters. getFilters keeps settlements dated after
        // it, while the bizdate and billdate conditions keep bills dated on or before it.
        Date compareDate = DateUtils.getDataFormat(reportParam.getQueryDate(), false);

        List<QFilter> filters = getFilters(compareDate);

        // Copies the shared filters so the main list and the assist list can grow separately.
        List<QFilter> mainFilters = new ArrayList<>(filters);
        //往来户类型
        String asstactType = reportParam.getAsstactType();
        if (!ObjectUtils.isEmpty(asstactType)) {
            mainFilters.add(new QFilter("mainasstacttype", QCP.equals, asstactType));
        }
        //往来户
        List<Object> asstacts = reportParam.getAsstactPks();
        if (!ObjectUtils.isEmpty(asstacts)) {
            mainFilters.add(new QFilter("mainasstactid", QCP.in, asstacts));
        }
        mainFilters.add(new QFilter("mainbizdate", QCP.less_equals, compareDate));
        // Main side: rows of ap_settlerecord in which a finance payable bill is the main bill.
        mainFilters.add(new QFilter("billentity", QCP.equals, "ap_finapbill"));
        // An empty type list adds no bill type condition.
        if (!settleRecordBillTypes.isEmpty()) {
            mainFilters.add(new QFilter("mainbilltype", QCP.in, settleRecordBillTypes));
        }
        logger.info("查询主方结算记录的条件mainFilters：" + mainFilters);
        JobSession session = ctx.getCurrentJob();


        OrmInput mainInput = new OrmInput("mainSettle", "ap_settlerecord", "mainbillid,mainbillentryid,totalsettleamt,localtotalsettleamt",
                mainFilters.toArray(new QFilter[0]));
        DataSetX mainSettle = session.fromInput(mainInput);

        // The assist side starts from its own copy, so it also carries the org, currency and
        // settledate conditions.
        List<QFilter> asstFilters = new ArrayList<>(filters);
        if (!ObjectUtils.isEmpty(asstactType)) {
            asstFilters.add(new QFilter("entry.asstacttype", QCP.equals, asstactType));
        }
        if (!ObjectUtils.isEmpty(asstacts)) {
            asstFilters.add(new QFilter("entry.asstactid", QCP.in, asstacts));
        }
        asstFilters.add(new QFilter("entry.billdate", QCP.less_equals, compareDate));
        asstFilters.add(new QFilter("entry.e_billentity", QCP.equals, "ap_finapbill"));
        // Only the ARAPSETTLE and APSELF relations count on the assist side.
        asstFilters.add(new QFilter("settlerelation", QCP.in, new String[]{
                SettleRelationEnum.ARAPSETTLE.getValue(),
                SettleRelationEnum.APSELF.getValue()
        }));
        if (!settleRecordBillTypes.isEmpty()) {
            asstFilters.add(new QFilter("entry.billtype", QCP.in, settleRecordBillTypes));
        }
        logger.info("查询辅方结算记录的条件asstFilters：" + asstFilters);

        // Assist side: entries of ar_settlerecord whose entry bill is ap_finapbill. Entry columns
        // are aliased to the main-side names so the two sets union column for column.
        OrmInput asstInput = new OrmInput("asstSettle", "ar_settlerecord", "entry.billid as mainbillid,entry.billentryid as mainbillentryid,entry.settleamt as totalsettleamt,entry.localsettleamt as localtotalsettleamt",
                asstFilters.toArray(new QFilter[0]));
        DataSetX asstSettle = session.fromInput(asstInput);

        // The union only stacks the rows; nothing is grouped or summed here.
        return mainSettle.union(asstSettle);
    }

    /**
     * 构建结算记录公共过滤条件
     *
     * @param compareDate 查询日期
     * @return 查询过滤条件
     */
    private List<QFilter> getFilters(Date compareDate) {
        List<QFilter> filters = new ArrayList<>(8);
        // The comparison is strictly later, so a settlement dated on the query day itself is
        // excluded.
        filters.add(new QFilter("settledate", QCP.large_than, compareDate));
        List<Object> orgIds = reportParam.getOrgIds();
        if (!orgIds.isEmpty()) {
            filters.add(new QFilter("org", QCP.in, orgIds));
        }
        // 币别过滤
        List<Object> currencyIds = reportParam.getCurrencyIds();
        if (!ObjectUtils.isEmpty(currencyIds)) {
            // The currency condition tests maincurrency on both record sides.
            filters.add(new QFilter("maincurrency", QCP.in, currencyIds));
        }
        return filters;

    }

    /**
     * 查询方案上的单据类型，结算记录的单据类型和单据类型表，单据类型编码几乎是一样的
     *
     * @return 结算记录 单据类型
     */
    private List<String> getBillTypes() {
        List<String> settleRecordBillTypes = new LinkedList<>();
        List<DynamicObject> billTypes = reportParam.getBillTypes();
        if (!ObjectUtils.isEmpty(billTypes)) {
            for (DynamicObject billType : billTypes) {
                long billTypeId = billType.getLong("id");
                // Looks up the settle-record code by bill type id. An id missing from the map
                // falls back to that bill type's own number.
                String settleRecordBillType = BillTypeConsts.getBillTypeMap().getOrDefault(billTypeId, billType.getString("number"));
                settleRecordBillTypes.add(settleRecordBillType);
            }
        }
        // Returns an empty list when no bill types were chosen, which callers treat as "no type
        // filter".
        return settleRecordBillTypes;
    }
}
