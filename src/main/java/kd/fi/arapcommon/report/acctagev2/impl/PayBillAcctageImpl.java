/*
 * Supplies the base aging logic with the settlement and exchange-adjustment amounts to reverse for
 * payment bills whose entity key defaults to cas_paybill. Payment type and settle org are checked
 * on entry rows. getReserveDataSetX has to run before getSrcBlockFilter because it fills payPks,
 * which the filter extends and matches ids against. Settlement amounts come from ap_settlerecord,
 * read once with the bill as main document and once with the bill on an entry row. The two reads
 * are unioned with previous-period adjustment rows and summed per bill entry.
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
public class PayBillAcctageImpl extends AbstractAcctage {

    /**
     * Ids of bills qualifying at the query date. The field stays null until getReserveDataSetX
     * assigns it, and getSrcBlockFilter then extends it in place.
     */
    private Set<Long> payPks;

    /**
     * An entity key set by the base constructor wins; cas_paybill is only a fallback for null.
     */
    public PayBillAcctageImpl(ReportDataCtx reportDataContext) {
        super(reportDataContext);
        if (entityKey == null) {
            entityKey = "cas_paybill";
        }
    }

    /**
     * 获 取源单过滤条件
     */
    @Override
    protected QFilter getSrcBlockFilter(Set<Long> reversePks) {
        // The reversal keys are added into the same set, so the id condition includes bills found
        // at the query date and the passed-in keys, each counted once.
        payPks.addAll(reversePks);
        QFilter filter = new QFilter("id", QCP.in, payPks);
        // 组织为空则取所有组织
        List<Object> orgIds = reportParam.getOrgIds();
        // Orgs are matched on the entry settle org, not on a header field.
        if (!orgIds.isEmpty()) {
            filter.and(new QFilter("entry.settleorg", QCP.in, orgIds));
        }
        // These repeat the entry payment-type tests of getPayFilters: biztype 202 with part
        // payment allowed.
        filter.and("entry.e_paymenttype.biztype", QCP.equals, "202");
        filter.and("entry.e_paymenttype.ispartpayment", QCP.equals, Boolean.TRUE);
        // 单据状态
        if (reportParam.isContainsUnaudit()) {
            filter.and("billstatus", QCP.in, new String[]{"A", "B", "C", "D", "E", "I", "F"});
        } else {
            filter.and("billstatus", QCP.in, new String[]{"D", "I", "F"});
        }
        // 款项类型
        List<Object> paymentTypePks = reportParam.getPaymentTypePks();
        // Payment-type keys restrict the entry payment type only when the list is non-null and
        // non-empty.
        if (!ObjectUtils.isEmpty(paymentTypePks)) {
            filter.and("entry.e_paymenttype", QCP.in, paymentTypePks);
        }
        // 往来类型为空则取所有往来类型
        String asstactType = reportParam.getAsstactType();
        // Payee keys apply only with a chosen counterparty type. Otherwise the payee type must be
        // bd_supplier, bd_customer or bos_user, and payee keys are not used.
        if (!ObjectUtils.isEmpty(asstactType)) {
            filter.and(new QFilter("itempayeetype", QCP.equals, asstactType));

            // 往来户
            List<Object> asstactPks = reportParam.getAsstactPks();
            if (!ObjectUtils.isEmpty(asstactPks)) {
                filter.and(new QFilter("itempayee", QCP.in, asstactPks));
            }
        } else {
            filter.and(new QFilter("itempayeetype", QCP.in, Arrays.asList("bd_supplier", "bd_customer", "bos_user")));
        }
        return filter;
    }

    /**
     * 获取校验日期后发生的核销记录及上期末调整汇兑记录，按单据分录汇总金额
     */
    @Override
    protected DataSetX getReserveDataSetX() {
        //过滤出账龄快照关联的单据
        payPks = getPayPks();
        DataSetX settleDataSetX = getSettleDataSetX();
        DataSetX adjExchDataSetX = getAdjExchDataSetX();
        DataSetX groupByDataSetX = null;
        // If no adjustment data exists, only settlement rows are grouped. Otherwise the two
        // column-aligned sets are unioned and then summed per bill and entry. Example: settlements
        // of 40 and 10 after the query date plus a local gain/loss of 3 give totalsettleamt 50,
        // and local settle amounts plus 3 for localtotalsettleamt.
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
    private Set<Long> getPayPks() {
        List<QFilter> filters = getPayFilters();
        // Only the id column is queried. The set removes repeats when several entries of one bill
        // match.
        DynamicObjectCollection payBills = QueryServiceHelper.query(entityKey, "id", filters.toArray(new QFilter[0]));
        return payBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 构建付款单/收款单账龄快照过滤条件
     *
     * @return 过滤条件
     */
    private List<QFilter> getPayFilters() {
        List<QFilter> filters = new ArrayList<>(10);
        // Bills dated after the compare date are excluded.
        Date compareDate = DateUtils.getDataFormat(reportParam.getQueryDate(), false);
        QFilter bizDateFilter = new QFilter("bizdate", QCP.less_equals, compareDate);
        filters.add(bizDateFilter);
        // Both payment-type tests are on entry rows, so a bill passes when its entries meet them.
        QFilter bizTypeFilter = new QFilter("entry.e_paymenttype.biztype", QCP.equals, "202");
        filters.add(bizTypeFilter);
        QFilter isPartPaymentFilter = new QFilter("entry.e_paymenttype.ispartpayment", QCP.equals, Boolean.TRUE);
        filters.add(isPartPaymentFilter);
        // A bill drops out once every entry has a zero unsettled amount.
        QFilter settleAmtFilter = new QFilter("entry.e_unsettledamt", "<>", 0);
        filters.add(settleAmtFilter);
        //组织为空则取所有组织
        List<Object> orgIds = reportParam.getOrgIds();
        // Unlike getPaidFilters in the sibling handler, this list also restricts the entry settle
        // org when orgs are given.
        if (!orgIds.isEmpty()) {
            QFilter orgFilter = new QFilter("entry.settleorg", QCP.in, orgIds);
            filters.add(orgFilter);
        }
        // The type condition is added after any payee-key condition, in both branches.
        String asstactType = reportParam.getAsstactType();
        QFilter asstactTypeFilter;
        if (!ObjectUtils.isEmpty(asstactType)) {
            asstactTypeFilter = new QFilter("itempayeetype", QCP.equals, asstactType);
            List<Object> asstactPks = reportParam.getAsstactPks();
            if (!ObjectUtils.isEmpty(asstactPks)) {
                QFilter asstactFilter = new QFilter("itempayee", QCP.in, asstactPks);
                filters.add(asstactFilter);
            }
        } else {
            asstactTypeFilter = new QFilter("itempayeetype", QCP.in, Arrays.asList("bd_supplier", "bd_customer", "bos_user"));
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
        // Independent copies of the shared list keep main-side and entry-side additions apart.
        List<QFilter> mainFilters = new ArrayList<>(filters);
        String asstactType = reportParam.getAsstactType();
        //单据主体往来
        if (!ObjectUtils.isEmpty(asstactType)) {
            mainFilters.add(new QFilter("mainasstacttype", QCP.equals, asstactType));
        }
        List<Object> asstacts = reportParam.getAsstactPks();
        if (!ObjectUtils.isEmpty(asstacts)) {
            mainFilters.add(new QFilter("mainasstactid", QCP.in, asstacts));
        }
        // The bill's own date must be on or before the compare date, while the settlement date
        // must be after it, so only settlements made later against bills already open are read.
        mainFilters.add(new QFilter("mainbizdate", QCP.less_equals, compareDate));
        mainFilters.add(new QFilter("billentity", QCP.equals, "cas_paybill"));
        List<Object> paymentTypePks = reportParam.getPaymentTypePks();
        // When payment-type keys are given, the property type from the report parameters is
        // matched along with the keys as property values.
        if (!paymentTypePks.isEmpty()) {
            mainFilters.add(new QFilter("paypropertytype", QCP.equals, reportParam.getPaymentType()));
            mainFilters.add(new QFilter("paypropertyfield", QCP.in, paymentTypePks));
        }
        JobSession session = ctx.getCurrentJob();
        // Both sides read "cas_paybill" documents from the payable settle records;
        // the entry-side fields are renamed to the main-side names.
        OrmInput mainInput = new OrmInput("mainSettle", "ap_settlerecord", "mainbillid,mainbillentryid," +
                "totalsettleamt,localtotalsettleamt", mainFilters.toArray(new QFilter[0]));
        DataSetX mainSettle = session.fromInput(mainInput);
        //单据单据体往来
        List<QFilter> asstFilters = new ArrayList<>(filters);
        if (!ObjectUtils.isEmpty(asstactType)) {
            asstFilters.add(new QFilter("entry.asstacttype", QCP.equals, asstactType));
        }
        if (!ObjectUtils.isEmpty(asstacts)) {
            asstFilters.add(new QFilter("entry.asstactid", QCP.in, asstacts));
        }
        // The entry-side read applies the same date test through the entry bill date.
        asstFilters.add(new QFilter("entry.billdate", QCP.less_equals, compareDate));
        asstFilters.add(new QFilter("entry.e_billentity", QCP.equals, "cas_paybill"));
        if (!paymentTypePks.isEmpty()) {
            asstFilters.add(new QFilter("entry.e_paypropertytype", QCP.equals, reportParam.getPaymentType()));
            asstFilters.add(new QFilter("entry.e_paypropertyfield", QCP.in, paymentTypePks));
        }
        OrmInput asstInput = new OrmInput("asstSettle", "ap_settlerecord", "entry.billid as mainbillid," +
                "entry.billentryid as mainbillentryid,entry.settleamt as totalsettleamt,entry.localsettleamt as " +
                "localtotalsettleamt", asstFilters.toArray(new QFilter[0]));
        DataSetX asstSettle = session.fromInput(asstInput);
        // Both reads produce identically named columns, so their rows union into one stream for
        // grouping.
        return mainSettle.union(asstSettle);
    }

    /**
     * These conditions are shared by both reads. The settle date must be strictly after the
     * compare date, so same-day settlements stay applied. Empty org or currency lists leave those
     * dimensions open.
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
        // Null here means no adjustment rows: either getAdjExchFilter returned null or no end
        // dates were found. getReserveDataSetX then uses settlements alone.
        DataSetX adjExchDataSetX = null;
        QFilter qFilter = getAdjExchFilter();
        if (qFilter != null) {
            // The map groups org ids under the epoch-millisecond end date of their previous
            // period. Each entry becomes one read, so orgs whose books close on different dates
            // are read separately.
            Map<Long, List<Long>> orgIdsByEndDate = AcctageHelper.getPreviousPeriodEndDate(entityKey, reportParam.getOrgIds(),
                    reportParam.getQueryDate());
            for (Map.Entry<Long, List<Long>> entry : orgIdsByEndDate.entrySet()) {
                Date bizDate = new Date(entry.getKey());
                List<Long> orgIds = entry.getValue();
                // 每个期间结束日期单独构建条件，避免条件在循环中叠加
                QFilter eachFilter = qFilter.copy();
                eachFilter.and("org", QCP.in, orgIds);
                eachFilter.and("bizdate", QCP.equals, bizDate);
                // cas_paybill contains no ar_, so the default key reads ap_adjexchbill; only a key
                // containing ar_ switches to ar_adjustexchbill.
                boolean isAr = StringUtils.contains(entityKey, "ar_");
                String adjEntityKey = isAr ? "ar_adjustexchbill" : "ap_adjexchbill";
                OrmInput adjInput = new OrmInput("adjExchBill", adjEntityKey, "entry.e_srcbillid as mainbillid," +
                        "entry.e_srcentryid as mainbillentryid, entry.e_curgainloss as localtotalsettleamt",
                        new QFilter[]{eachFilter});
                DataSetX eachAdjExchDataSetX = ctx.getCurrentJob().fromInput(adjInput);
                // A zero totalsettleamt is added because adjustment rows hold only a local gain or
                // loss. The select then puts the columns in the settlement rows' order, so the
                // union aligns and only the local sum moves.
                Field[] fields = {new Field("totalsettleamt", DataType.BigDecimalType)};
                Object[] vals = {BigDecimal.ZERO};
                eachAdjExchDataSetX = eachAdjExchDataSetX.addFields(fields, vals);
                eachAdjExchDataSetX = eachAdjExchDataSetX.select(new String[]{"mainbillid", "mainbillentryid",
                        "totalsettleamt", "localtotalsettleamt"});
                // The first date's rows start the result, and each further date is unioned onto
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
