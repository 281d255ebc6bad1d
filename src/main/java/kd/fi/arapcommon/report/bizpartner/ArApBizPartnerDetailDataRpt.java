/*
 * Builds an accounts receivable and payable detail report grouped by business partner and the
 * statistical dimensions. AP and AR journal rows in the date range are summed per bill and
 * converted to business partners. Opening balances at the start date are added for each dimension
 * combination, and each group then gets a subtotal row carrying its closing balance. Optional
 * filters remove zero-balance groups or groups with no activity, and a grand total is appended
 * before sorting. Every helper reads the fields that prepareQueryParam sets, so it must run first;
 * the sumlevel and rowtype columns tell opening, detail, subtotal and total rows apart.
 */
package kd.fi.arapcommon.report.bizpartner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.balance.BalJouMapper;
import kd.fi.arapcommon.balance.BalanceQuerier;
import kd.fi.arapcommon.balance.BalanceType;
import kd.fi.arapcommon.helper.BizPartnerHelper;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.report.DefaultCustomSettingParser;
import kd.fi.arapcommon.report.RptCustomSettingParser;
import kd.fi.arapcommon.report.SumParam;
import kd.fi.arapcommon.util.DataSetUtils;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.ARAPSumParam;

/**
 * 应收应付 - 业务伙伴 和 业务对象 明细表数据提供插件
 */
public class ArApBizPartnerDetailDataRpt extends AbstractReportListDataPlugin {

    /**
     * Built from the query's custom settings. It supplies the statistical dimensions and the extra
     * custom filters that both the journal query and the balance query apply.
     */
    private RptCustomSettingParser customSettingParser;

    /**
     * Report filter from the current query. It is read for billscope, containspre and bizpartners,
     * so it must be assigned before getSumParam runs.
     */
    private FilterInfo filterInfo;

    /**
     * Obtained with getMapper(true). It translates each balance dimension name into the matching
     * journal field name.
     */
    private BalJouMapper mapper;

    /**
     * Typed query options built by getSumParam: orgs, currencies, date range, switches and
     * customer/supplier keys.
     */
    private ARAPSumParam param;

    /**
     * Statistical dimensions in balance-table naming. Index i pairs with index i of
     * journalDimensions, and replenishBalance relies on that pairing.
     */
    private List<String> balanceDimensions;

    /**
     * Journal field names for balanceDimensions, in the same order.
     */
    private List<String> journalDimensions;


    /**
     * AR amount column names, added as null columns to the AP journal data so it also carries the
     * AR columns.
     */
    private String[] arOther =
            {"receivableamt", "localreceivableamt", "receivedamt", "localreceivedamt", "receivedoffset", "localreceivedoffset"};

    /**
     * AP amount column names, added as null columns to the AR journal data in the same way.
     */
    private String[] apOther =
            {"payableamt", "localpayableamt", "prepaidamt", "localprepaidamt", "payoffset", "localpayoffset"};

    /**
     * The selected object is ignored; the whole result depends only on the query parameters.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        return query(queryParam);
    }

    private DataSet query(ReportQueryParam queryParam) {
        // Must run first, because every later step reads the fields it sets.
        prepareQueryParam(queryParam);
        DataSet detailData = queryDetailData();// 明细数据
        // A copy is passed, so detailData is still available for the union below. Opening balances
        // come back as one row per dimension combination, with sumlevel -2 and rowtype -1.
        DataSet balanceData = queryPeriodBalance(detailData.copy());// 期初余额（含期初反算的汇总）

        DataSet journalBalanceRawData = detailData.union(balanceData); // 业务对象 期初 明细 组合数据
        // Subtotals are computed over both the detail rows and the opening rows, so each subtotal
        // includes its group's opening balance.
        DataSet sumData = sum(journalBalanceRawData);// 小计
        journalBalanceRawData = journalBalanceRawData.union(sumData);

        if (param.isNotShowZero()) {// 是否不显示期初金额和期末金额为0的记录
            // Uses the subtotal rows to decide which whole groups to keep, so this filter must run
            // after the subtotals exist.
            journalBalanceRawData = filterZeroBalanceData(journalBalanceRawData, sumData);
        }
        if (param.isNotShowNull()) {// 是否不显示没有发生业务的记录
            // Counts every row per group, including the opening and subtotal rows unioned above.
            journalBalanceRawData = filterNoBizData(journalBalanceRawData);
        }

        // Computed after the optional filters, so the grand total only covers the groups that were
        // kept.
        DataSet totalSumData = totalSum(journalBalanceRawData);// 总计

        // Sorting on each dimension descending keeps each group's rows together. Within a group,
        // sumlevel puts the opening row (-2) first, then details (0) by bizdate ascending, then
        // the subtotal (1).
        List<String> orderByFields = new LinkedList<>();// 排序字段
        for (String journalDimension : journalDimensions) {
            orderByFields.add(journalDimension + " desc");
        }
        orderByFields.add("sumlevel");
        orderByFields.add("bizdate asc");
        return journalBalanceRawData.union(totalSumData).orderBy(orderByFields.toArray(new String[0]));
    }

    private void prepareQueryParam(ReportQueryParam queryParam) {
        // Assigned before getSumParam, which reads this.filterInfo to resolve business partners.
        this.filterInfo = queryParam.getFilter();
        customSettingParser = new DefaultCustomSettingParser(queryParam);
        param = getSumParam(queryParam);
        // The mapper has to exist before the dimension mapping that follows.
        mapper = BalJouMapper.getMapper(true);
        balanceDimensions = customSettingParser.getStatisticalDimensions();
        // 获取日记账维度对应字段
        journalDimensions = balanceDimensions.stream().map(bd -> mapper.getJournalField(bd))
                .collect(Collectors.toList());
    }

    /**
     * 查询日记账数据
     * 
     * @return 日记账数据
     */
    private DataSet queryDetailData() {
        // Both journal queries share one filter list built for organization, date, partner,
        // currency, source bill type and custom settings.
        List<QFilter> journalFilters = getJournalFilters();

        // Each amount column comes from a CASE expression in getJournalSelectors, so AP and AR
        // columns are already split by source bill type here.
        DataSet journalsAP = QueryServiceHelper.queryDataSet("commonquery",
                "ap_journal", String.join(",", getJournalSelectors(true)),
                journalFilters.toArray(new QFilter[0]), null);

        DataSet journalsAR = QueryServiceHelper.queryDataSet("commonquery",
                "ar_journal", String.join(",", getJournalSelectors(false)),
                journalFilters.toArray(new QFilter[0]), null);
        // After this, each side holds both the AP and the AR amount column names.
        journalsAP = journalsAP.addNullField(arOther);
        journalsAR = journalsAR.addNullField(apOther);
        // 过滤金额全为零的日记账
        if (this.param.isShowMainCurrency()) {
            // In main-currency mode, a row is kept when any original or local amount is nonzero.
            // Without prepaid, rows of biztype recpaysettle and payrecsettle are dropped, and
            // offset is not tested because it is selected as constant 0 in that case.
            if (isContainsPrepaid()) {
                journalsAP = journalsAP.filter("payableamt<>0 or payoffset<>0 or offset <> 0 or prepaidamt<>0 or localpayableamt <> 0 or localpayoffset <> 0 or localoffset <> 0 or localprepaidamt <> 0");
            } else {
                journalsAP = journalsAP.filter("(biztype <> 'recpaysettle' and biztype <> 'payrecsettle') and (payableamt<>0 or payoffset<>0 or prepaidamt<>0 or localpayableamt <> 0 or localpayoffset <> 0 or localprepaidamt <> 0)");
            }

            if (isContainsPrepaid()) {
                journalsAR = journalsAR.filter("receivableamt<>0 or receivedoffset<>0 or recoffset <> 0 or receivedamt<>0 or localreceivableamt <> 0 or localreceivedoffset <> 0 or localrecoffset <> 0 or localreceivedamt <> 0");
            } else {
                journalsAR = journalsAR.filter("(biztype <> 'recpaysettle' and biztype <> 'payrecsettle') and (receivableamt<>0 or receivedoffset<>0 or receivedamt<>0 or localreceivableamt <> 0 or localreceivedoffset <> 0 or localreceivedamt <> 0)");
            }

        } else {
            // Without main currency, only original-currency amounts decide whether a row is kept.
            if (isContainsPrepaid()) {
                journalsAP = journalsAP.filter("payableamt<>0 or payoffset<>0 or offset <> 0 or prepaidamt<>0");
            } else {
                journalsAP = journalsAP.filter(
                        "(biztype <> 'recpaysettle' and biztype <> 'payrecsettle') and (payableamt<>0 or payoffset<>0 or prepaidamt<>0)");
            }

            if (isContainsPrepaid()) {
                journalsAR = journalsAR
                        .filter("receivableamt<>0 or receivedoffset<>0 or recoffset <> 0 or receivedamt<>0");
            } else {
                journalsAR = journalsAR.filter(
                        "(biztype <> 'recpaysettle' and biztype <> 'payrecsettle') and (receivableamt<>0 or receivedoffset<>0 or receivedamt<>0)");
            }

        }
        // Grouping on the dimensions plus the bill identity fields merges several journal lines of
        // one bill and date into a single row with summed amounts.
        List<String> groupbyField = new LinkedList<>();
        groupbyField.addAll(journalDimensions);
        groupbyField.add("billno");
        groupbyField.add("billstatus");
        groupbyField.add("biztype");
        groupbyField.add("bizdate");
        groupbyField.add("sourcebilltype");
        groupbyField.add("sourcebillid");

        // Only AP amount columns are summed here. The null AR columns are not grouping or sum
        // fields, so they do not survive finish and are re-added as constants by getSelectors.
        journalsAP = journalsAP.groupBy(groupbyField.toArray(new String[0])).sum("payoffset").sum("localpayoffset")
                .sum("offset")
                .sum("localoffset").sum("payableamt").sum("localpayableamt").sum("prepaidamt")
                .sum("localprepaidamt").finish();
        // Reshapes the rows to the shared column layout, filling AR amounts with 0, so the AP and
        // AR sets can be unioned.
        journalsAP = journalsAP.select(String.join(",", getSelectors(true)));
        journalsAR = journalsAR.groupBy(groupbyField.toArray(new String[0])).sum("receivableamt")
                .sum("localreceivableamt").sum("receivedoffset").sum("localreceivedoffset").sum("recoffset")
                .sum("localrecoffset").sum("receivedamt").sum("localreceivedamt").finish();
        journalsAR = journalsAR.select(String.join(",", getSelectors(false)));

        // Converts the counterparty into its business partner within the selected organizations,
        // keeping the selector column layout.
        journalsAP = BizPartnerHelper.convertAsstactToBizPartner(journalsAP, getSelectors(true).toArray(new String[0]),
                DynamicObjectHelper.getLongIds(this.param.getOrgs()));
        journalsAR = BizPartnerHelper.convertAsstactToBizPartner(journalsAR, getSelectors(false).toArray(new String[0]),
                DynamicObjectHelper.getLongIds(this.param.getOrgs()));
        // The AR and AP rows are merged into one set ordered by bill number; the final sort is
        // applied later in query.
        return journalsAR.union(journalsAP).orderBy(new String[] {"billno"});
    }

    /**
     * Column layout of the detail rows. AP and AR produce the same columns in the same order; the
     * side's own amounts are passed through and the other side's are constant 0. Balance is 0 on
     * detail rows, so a group's summed balance equals its opening balance only. Sumlevel and
     * rowtype are both 0.
     */
    private List<String> getSelectors(boolean isAP) {

        List<String> selectors = new ArrayList<>(32);
        selectors.addAll(journalDimensions);
        if (isAP) {
            selectors.add("0 receivableamt");
            selectors.add("0 localreceivableamt");
            selectors.add("payoffset");
            selectors.add("localpayoffset");
            selectors.add("offset");
            selectors.add("localoffset");
            selectors.add("0 receivedoffset");
            selectors.add("0 localreceivedoffset");
            selectors.add("0 recoffset");
            selectors.add("0 localrecoffset");
            selectors.add("0 receivedamt");
            selectors.add("0 localreceivedamt");
            selectors.add("payableamt");
            selectors.add("localpayableamt");
            selectors.add("prepaidamt");
            selectors.add("localprepaidamt");
        } else {
            selectors.add("receivableamt");
            selectors.add("localreceivableamt");
            selectors.add("0 payoffset");
            selectors.add("0 localpayoffset");
            selectors.add("0 offset");
            selectors.add("0 localoffset");
            selectors.add("receivedoffset");
            selectors.add("localreceivedoffset");
            selectors.add("recoffset");
            selectors.add("localrecoffset");
            selectors.add("receivedamt");
            selectors.add("localreceivedamt");
            selectors.add("0 payableamt");
            selectors.add("0 localpayableamt");
            selectors.add("0 prepaidamt");
            selectors.add("0 localprepaidamt");
        }
        selectors.add("0 balance");
        selectors.add("0 localbalance");
        selectors.add("billno");
        selectors.add("billstatus");
        selectors.add("biztype");
        selectors.add("bizdate");
        selectors.add("0 sumlevel");
        selectors.add("0 rowtype");
        selectors.add("sourcebilltype");
        selectors.add("sourcebillid");
        return selectors;
    }

    /**
     * Column layout of the opening-balance rows. All movement columns are 0, and balance comes
     * from periodamt.
     */
    private List<String> getSelectorsBalance(boolean isAp) {
        List<String> selectors = new ArrayList<>(30);
        selectors.addAll(journalDimensions);
        selectors.add("0 receivableamt");
        selectors.add("0 localreceivableamt");
        selectors.add("0 payoffset");
        selectors.add("0 localpayoffset");
        selectors.add("0 offset");
        selectors.add("0 localoffset");
        selectors.add("0 receivedoffset");
        selectors.add("0 localreceivedoffset");
        selectors.add("0 recoffset");
        selectors.add("0 localrecoffset");
        selectors.add("0 receivedamt");
        selectors.add("0 localreceivedamt");
        selectors.add("0 payableamt");
        selectors.add("0 localpayableamt");
        selectors.add("0 prepaidamt");
        selectors.add("0 localprepaidamt");
        // AP opening amounts stay positive and AR ones are negated, so balance means payable minus
        // receivable, which matches the subtotal formula. Example: AP periodamt 100 and AR
        // periodamt 30 give rows of 100 and -30, which sum to an opening of 70.
        if (isAp) {
            selectors.add("periodamt balance");
            selectors.add("localperiodamt localbalance");
        } else {
            selectors.add("-periodamt balance");
            selectors.add("-localperiodamt localbalance");
        }
        selectors.add("'' billno");
        selectors.add("'' billstatus");
        selectors.add("'' biztype");
        selectors.add("null bizdate");
        // Sumlevel -2 sorts the opening row ahead of details (0) and subtotals (1). Rowtype -1
        // keeps it out of totalSum, which only reads rowtype 1.
        selectors.add("-2 sumlevel");
        selectors.add("-1 rowtype");
        selectors.add("'periodbalance' sourcebilltype");
        selectors.add("0 billid");
        return selectors;
    }

    /**
     * 获取公共过滤条件
     *
     * @param entityKey
     *            实体标识
     * @return 日记账数据过滤条件
     */
    private List<QFilter> getCommonFilters(String entityKey) {
        // Filters on organization, on bizdate between start and stop inclusive, and, only when
        // present, on counterparty and currency. The entityKey argument is not read.
        String dateProKey = "bizdate";
        List<QFilter> filters = new ArrayList<>(5);
        QFilter orgFilter = new QFilter("org", "in", DynamicObjectHelper.getLongIds(this.param.getOrgs()));
        QFilter dateFilter = new QFilter(dateProKey, ">=", param.getStartDate())
                .and(new QFilter(dateProKey, "<=", param.getStopDate()));
        filters.add(orgFilter);
        filters.add(dateFilter);
        // 客户 / 供应商
        if (!EmptyUtils.isEmpty(param.getCusAndPusPks())) {
            QFilter cusAndSupFilter = new QFilter("asstact", "in", this.param.getCusAndPusPks());
            filters.add(cusAndSupFilter);
        }
        if (!EmptyUtils.isEmpty(this.param.getCurrencys())) {
            String currencyKey = "currency";
            QFilter asstactTypeFilter = new QFilter(currencyKey, "in",
                    DynamicObjectHelper.getLongIds(this.param.getCurrencys()));
            filters.add(asstactTypeFilter);
        }
        return filters;
    }

    /**
     * Builds the journal select list, where CASE expressions split the single journal amounts into
     * report columns by source bill type and biztype. Dimensions are mapped again here from the
     * parser instead of using the fields.
     */
    private List<String> getJournalSelectors(boolean isAP) {
        List<String> balanceDimensions = customSettingParser.getStatisticalDimensions();
        List<String> journalDimensions = balanceDimensions.stream().map(bd -> mapper.getJournalField(bd))
                .collect(Collectors.toList());
        List<String> journalSelectors = new ArrayList<>(10);
        journalSelectors.addAll(journalDimensions);
        if (isAP) {
            // Finance payables supply payableamt and business payables supply estimatedamt; every
            // other source, such as settlement records, yields 0 in this column.
            String payableAmtExpression = "case when SOURCEBILLTYPE ='ap_finapbill' then payableamt  when SOURCEBILLTYPE='ap_busbill' then estimatedamt else 0 end as payableamt";
            journalSelectors.add(payableAmtExpression);
            String localPayableAmtExpression = "case when SOURCEBILLTYPE ='ap_finapbill' then localpayableamt when SOURCEBILLTYPE='ap_busbill' then localestimatedamt else 0 end as localpayableamt";
            journalSelectors.add(localPayableAmtExpression);

            if (isContainsPrepaid()) {
                // 非预收抵应收应付单
                String notCasSettleRealtionExp =
                        "BIZTYPE<>'recpaysettle' and BIZTYPE<> 'payrecsettle' and BIZTYPE<>'payself'";

                // For settlement records whose biztype is outside the listed ones, payoffset is
                // the negated payableamt. Example: payableamt -50 becomes payoffset 50.
                String notCasSettleAmtExpression = "case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') and "
                        + notCasSettleRealtionExp + " then 0-payableamt else 0 end as payoffset";
                journalSelectors.add(notCasSettleAmtExpression);

                String localNotCasSettleAmtExpression = "case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') and "
                        + notCasSettleRealtionExp + " then 0-localpayableamt else 0 end as localpayoffset";
                journalSelectors.add(localNotCasSettleAmtExpression);

                // Prepaid amounts are taken only from payment bill sources; all other sources give
                // 0.
                String prepaidAmtExpression = "case when SOURCEBILLTYPE in ('cas_paybill','ap_paidbill') then prepaidamt else 0 end as prepaidamt";
                journalSelectors.add(prepaidAmtExpression);

                String localprepaidAmtExpression = "case when SOURCEBILLTYPE in ('cas_paybill','ap_paidbill') then localprepaidamt else 0 end as localprepaidamt";
                journalSelectors.add(localprepaidAmtExpression);

                // Settlement records with these biztypes turn their negated prepaidamt into
                // offset, the amount written off against prepayments.
                String casSettleRealtionExp = "BIZTYPE in('payrecsettle','payself','recpaysettle','arpaysettle','appaysettle','payclearing')";// 应付类
                                                                                                                              // 代收代付
                                                                                                                              // 正负
                String casSettleAmtExpression = "case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') and "
                        + casSettleRealtionExp + " then 0-prepaidamt else 0 end as offset";
                journalSelectors.add(casSettleAmtExpression);

                String localCasSettleAmtExpression = "case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') and "
                        + casSettleRealtionExp + " then 0-localprepaidamt else 0 end as localoffset";
                journalSelectors.add(localCasSettleAmtExpression);
            } else {
                // Without prepaid, the same payoffset rule applies, and the prepaid and offset
                // columns are fixed at 0 so the layout matches the prepaid branch.
                String notCasSettleRealtionExp =
                        "BIZTYPE<>'recpaysettle' and BIZTYPE<> 'payrecsettle' and BIZTYPE<>'payself'";
                String notCasSettleAmtExpression = "case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') and ("
                        + notCasSettleRealtionExp + ") then 0-payableamt else 0 end as payoffset";
                journalSelectors.add(notCasSettleAmtExpression);

                String localNotCasSettleAmtExpression = "case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') and ("
                        + notCasSettleRealtionExp + ") then 0-localpayableamt else 0 end as localpayoffset";
                journalSelectors.add(localNotCasSettleAmtExpression);

                journalSelectors.add("0 prepaidamt");
                journalSelectors.add("0 localprepaidamt");

                journalSelectors.add("0 offset");
                journalSelectors.add("0 localoffset");

            }

        } else {
            // Finance receivables supply receivableamt and business receivables supply
            // estimatedamt; other sources yield 0.
            String receivableAmtExpression = "case when SOURCEBILLTYPE='ar_finarbill' then receivableamt when SOURCEBILLTYPE='ar_busbill' then estimatedamt else 0 end as receivableamt";
            journalSelectors.add(receivableAmtExpression);

            String localReceivableAmtExpression = "case when SOURCEBILLTYPE='ar_finarbill' then localreceivableamt when SOURCEBILLTYPE='ar_busbill' then localestimatedamt else 0 end as localreceivableamt";
            journalSelectors.add(localReceivableAmtExpression);

            if (isContainsPrepaid()) {
                // 非预收抵应收应付单
                String notCasSettleRealtionExp =
                        "BIZTYPE<>'recpaysettle' and BIZTYPE<> 'payrecsettle' and BIZTYPE<>'payself' and BIZTYPE<>'recself'";

                String notCasSettleAmtExpression = "case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') and "
                        + notCasSettleRealtionExp + " then 0-receivableamt else 0 end as receivedoffset";
                journalSelectors.add(notCasSettleAmtExpression);

                String localNotCasSettleAmtExpression = "case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') and "
                        + notCasSettleRealtionExp + " then 0-localreceivableamt else 0 end as localreceivedoffset";
                journalSelectors.add(localNotCasSettleAmtExpression);

                // Settlement records with these biztypes produce recoffset as the negated
                // receivedamt.
                String casSettleRealtionExp =
                        "BIZTYPE IN ('recsettle','recpaysettle','payrecsettle','recself','baddebtrecovery','aprecsettle','recclearing')";
                String casSettleAmtExpression = "case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') and "
                        + casSettleRealtionExp + " then 0-receivedamt else 0 end as recoffset";
                journalSelectors.add(casSettleAmtExpression);

                String localCasSettleAmtExpression = "case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') and "
                        + casSettleRealtionExp + " then 0-localreceivedamt else 0 end as localrecoffset";
                journalSelectors.add(localCasSettleAmtExpression);

                // 实收金额
                String receivedAmtExpression = "case when SOURCEBILLTYPE in ('cas_recbill','ar_receivedbill') then receivedamt else 0 end as receivedamt";
                journalSelectors.add(receivedAmtExpression);

                String localReceivedAmtExpression = "case when SOURCEBILLTYPE in ('cas_recbill','ar_receivedbill') then localreceivedamt else 0 end as localreceivedamt";
                journalSelectors.add(localReceivedAmtExpression);

            } else {

                // Without prepaid, received and recoffset are fixed at 0, so only receivable and
                // receivedoffset can be nonzero on the AR side.
                String notCasSettleRealtionExp =
                        "BIZTYPE<>'recpaysettle' and BIZTYPE<> 'payrecsettle' and BIZTYPE<>'recself'";
                String notCasSettleAmtExpression = "case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') and ("
                        + notCasSettleRealtionExp + ") then 0-receivableamt else 0 end as receivedoffset";
                journalSelectors.add(notCasSettleAmtExpression);

                String localNotCasSettleAmtExpression = "case when SOURCEBILLTYPE in ('ap_settlerecord','ar_settlerecord') and ("
                        + notCasSettleRealtionExp + ") then 0-localreceivableamt else 0 end as localreceivedoffset";
                journalSelectors.add(localNotCasSettleAmtExpression);

                // 实收金额
                journalSelectors.add("0 receivedamt");
                journalSelectors.add("0 localreceivedamt");

                journalSelectors.add("0 recoffset");
                journalSelectors.add("0 localrecoffset");

            }
        }
        // Only cas_paybill rows are marked D; every other source is marked C.
        journalSelectors.add(
                "case when SOURCEBILLTYPE='cas_paybill' then 'D' else 'C' end as billstatus");// cas_paybill
        // D 借 C 贷
        // 源头单据类型、单据Id
        journalSelectors.add("sourcebilltype");
        journalSelectors.add("sourcebillid");
        journalSelectors.add("biztype");
        journalSelectors.add("billno");
        journalSelectors.add("bizdate");

        return journalSelectors;
    }

    /**
     * 日记账过滤条件
     *
     * @return 日记账过滤条件
     */
    private List<QFilter> getJournalFilters() {
        // The common filters are built once and applied to both the ap_journal and the ar_journal
        // query.
        List<QFilter> filters = getCommonFilters("ap_journal");
        String billScope = this.filterInfo.getString("billscope");
        List<String> sourceEntityKeys = new ArrayList<>(5);
        // Repeated keys in the list do not change what an "in" filter matches.
        if ("finbill".equals(billScope)) { // 财务单据
            sourceEntityKeys.add("ap_finapbill");
            sourceEntityKeys.add("ap_settlerecord");
            sourceEntityKeys.add("ar_settlerecord");
            sourceEntityKeys.add("ar_finarbill");
            sourceEntityKeys.add("ap_settlerecord");
            sourceEntityKeys.add("ap_settlerecord");
        } else if ("busbill".equals(billScope)) { // 业务单据
            sourceEntityKeys.add("ap_busbill");
            sourceEntityKeys.add("ar_busbill");
        } else if ("ALL".equals(billScope)) { // 全部单据
            sourceEntityKeys.add("ap_finapbill");
            sourceEntityKeys.add("ap_settlerecord");
            sourceEntityKeys.add("ar_settlerecord");

            sourceEntityKeys.add("ap_busbill");
            sourceEntityKeys.add("ar_finarbill");
            sourceEntityKeys.add("ap_settlerecord");
            sourceEntityKeys.add("ap_settlerecord");
            sourceEntityKeys.add("ar_busbill");
        } else {
            // Any billscope other than finbill, busbill or ALL (case-sensitive) aborts the report.
            throw new KDBizException("Unsupported Report Data Source : " + billScope);
        }
        // Payment and receipt bills join the source list only when prepaid amounts are included.
        if (isContainsPrepaid()) {// 包含预收预付
            sourceEntityKeys.add("cas_paybill");
            sourceEntityKeys.add("ap_paidbill");
            sourceEntityKeys.add("cas_recbill");
            sourceEntityKeys.add("ar_receivedbill");
        }
        filters.add(new QFilter("sourcebilltype", "in", sourceEntityKeys));
        // Custom setting filters are added last, after the source-type filter.
        filters.addAll(customSettingParser.getCustomFilters());
        return filters;
    }

    private DataSet queryPeriodBalance(DataSet detailData) {
        // Organizations and the start date are passed to queryBalance separately, so these filters
        // only cover currency, partner and custom settings.
        List<QFilter> balanceCustomFilters = getBalanceCustomFilters();
        BalanceQuerier balanceQuerierAP = new BalanceQuerier(getBalanceType(true));
        BalanceQuerier balanceQuerierAR = new BalanceQuerier(getBalanceType(false));
        List<Long> orgIds = DynamicObjectHelper.getLongIds(this.param.getOrgs());
        // Both queries read balances as of the start date over the balance dimensions.
        DataSet balanceDataAP = balanceQuerierAP.queryBalance(orgIds, this.param.getStartDate(), balanceDimensions,
                balanceCustomFilters);
        DataSet balanceDataAR = balanceQuerierAR.queryBalance(orgIds, this.param.getStartDate(), balanceDimensions,
                balanceCustomFilters);
        // Adds zero-balance rows for dimension combinations that appear only in the details, so
        // every detail group gets an opening row.
        balanceDataAP = replenishBalance(balanceDataAP, detailData);
        balanceDataAR = replenishBalance(balanceDataAR, detailData);

        balanceDataAP = BizPartnerHelper.convertAsstactToBizPartner(balanceDataAP,
                getSelectorsBalance(true).toArray(new String[0]),
                DynamicObjectHelper.getLongIds(this.param.getOrgs()));
        balanceDataAR = BizPartnerHelper.convertAsstactToBizPartner(balanceDataAR,
                getSelectorsBalance(false).toArray(new String[0]),
                DynamicObjectHelper.getLongIds(this.param.getOrgs()));
        // AP and AR opening rows are merged and then summed per dimension combination.
        // sourcebilltype is always periodbalance here, so grouping on it does not split groups.
        DataSet unoin = balanceDataAP.union(balanceDataAR);
        SumParam sumParam = new SumParam(SumParam.SumType.INIT);
        sumParam.addGroupByField(this.balanceDimensions.toArray(new String[0]));
        sumParam.addGroupByField("sourcebilltype");
        sumParam.addSummaryField("balance", "localbalance","receivableamt",
                "localreceivableamt","receivedamt","localreceivedamt","receivedoffset", "localreceivedoffset",
                "recoffset","localrecoffset",
                "payableamt","localpayableamt","prepaidamt","localprepaidamt",
                "payoffset","localpayoffset",
                "offset","localoffset"
                );
        DataSet sum = DataSetUtils.sum(unoin, sumParam);

        return sum;
    }

    /**
     * Picks the balance source from billscope, side and the prepaid flag. Example: busbill on the
     * AR side with containspre true gives AR_BUS_RECEIVED.
     */
    private BalanceType getBalanceType(boolean isAp) {
        String billScope = this.filterInfo.getString("billscope");
        if (isAp) {
            if ("finbill".equals(billScope)) {
                return this.isContainsPrepaid() ? BalanceType.AP_FIN_PREPAID : BalanceType.AP_FIN;
            } else if ("busbill".equals(billScope)) {
                return this.isContainsPrepaid() ? BalanceType.AP_BUS_PREPAID : BalanceType.AP_BUS;
            } else if ("ALL".equals(billScope)) {
                return this.isContainsPrepaid() ? BalanceType.AP_FIN_BUS_PREPAID : BalanceType.AP_FIN_BUS;
            } else {
                // Unsupported scopes fail the same way getJournalFilters does.
                throw new KDBizException("Unsupported Report Data Source : " + billScope);
            }
        } else { // ar
            if ("finbill".equals(billScope)) {
                return this.isContainsPrepaid() ? BalanceType.AR_FIN_RECEIVED : BalanceType.AR_FIN;
            } else if ("busbill".equals(billScope)) {
                return this.isContainsPrepaid() ? BalanceType.AR_BUS_RECEIVED : BalanceType.AR_BUS;
            } else if ("ALL".equals(billScope)) {
                return this.isContainsPrepaid() ? BalanceType.AR_FIN_BUS_RECEIVED : BalanceType.AR_FIN_BUS;
            } else {
                throw new KDBizException("Unsupported Report Data Source : " + billScope);
            }
        }

    }

    /**
     * Mirrors the partner and currency parts of getCommonFilters, so balances and journal rows are
     * narrowed the same way.
     */
    private List<QFilter> getBalanceCustomFilters() {
        String currencyKey = "currency";
        List<QFilter> filters = new ArrayList<>(10);
        if (!EmptyUtils.isEmpty(this.param.getCurrencys())) {
            filters.add(new QFilter(currencyKey, "in", DynamicObjectHelper.getLongIds(this.param.getCurrencys())));
        }
        if (!EmptyUtils.isEmpty(this.param.getCusAndPusPks())) {
            filters.add(new QFilter("asstact", "in", this.param.getCusAndPusPks()));
        }
        filters.addAll(customSettingParser.getCustomFilters());
        return filters;
    }

    /**
     * Full-joins the balance rows with the distinct dimension combinations found in the details,
     * so both balance-only and detail-only combinations survive.
     */
    private DataSet replenishBalance(DataSet balanceData, DataSet detailData) {
        // 期初找出明细全部维度对应关系
        DataSet finish = detailData.groupBy(this.journalDimensions.toArray(new String[0])).count().finish();
        // Every balance column is renamed with an _alias suffix so it cannot clash with the
        // journal dimension names in the join.
        List<String> selectedFields = DataSetUtils.getSelectedFields(balanceData);
        Map<String, String> balanceFieldAliasMap = new HashMap<>(selectedFields.size());
        List<String> aliasExchangeExp = new ArrayList<>(selectedFields.size());
        for (String f : selectedFields) {
            String alias = f + "_alias";
            balanceFieldAliasMap.put(f, alias);
            aliasExchangeExp.add(f + " " + alias);
        }
        balanceData = balanceData.select(String.join(",", aliasExchangeExp)); // field_alias

        // Join keys pair balance dimension i with journal dimension i, so both lists must stay the
        // same length and order.
        JoinDataSet join = balanceData.join(finish, JoinType.FULL);
        for (int i = 0; i < balanceDimensions.size(); i++) {
            join.on(balanceFieldAliasMap.get(balanceDimensions.get(i)), journalDimensions.get(i));
        }
        balanceData = join.select(balanceFieldAliasMap.values().toArray(new String[0]),
                this.journalDimensions.toArray(new String[0])).finish();

        // For a detail-only combination, the balance side is null, so each dimension is taken from
        // the journal column. Example: a partner with details but no balance row yields that
        // partner with balance 0.
        List<String> noNullExp = new ArrayList<>(this.balanceDimensions.size());
        for (int i = 0; i < balanceDimensions.size(); i++) {
            String balanceField = balanceDimensions.get(i);
            // Removing the dimensions from the map leaves only the non-dimension columns for the
            // zero fill below.
            String balanceAlias = balanceFieldAliasMap.remove(balanceField);

            String journalField = journalDimensions.get(i);
            noNullExp.add(String.format("case when %s=null then %s else %s end as %s", balanceAlias, journalField,
                    balanceAlias, balanceField));
        }
        // 剩余非维度字段
        balanceFieldAliasMap.forEach(
                (balanceField, balanceAlias) -> noNullExp.add(String.format("case when %s=null then 0 else %s end as %s",
                        balanceAlias, balanceAlias, balanceField)));
        // Restores the original balance column names, with no nulls left in any column.
        return balanceData.select(String.join(",", noNullExp));
    }

    /**
     * 过滤没有发生业务的记录
     *
     * @param journalBalanceRawData
     *            明细、期初、小计数据
     * @return 过滤后的数据
     */
    private DataSet filterNoBizData(DataSet journalBalanceRawData) {
        // Counts rows per dimension combination across opening, detail and subtotal rows. A group
        // has one opening row and one subtotal, so a count of 2 means no details; a group with one
        // detail row has count 3 and is kept.
        List<String> selectedFields = DataSetUtils.getSelectedFields(journalBalanceRawData);
        // 找出业务对象和期初对应的所有记录(期初和全部维度一致、明细和维度一致 情况下 肯定是1:1的关系)
        DataSet finish = journalBalanceRawData.groupBy(this.journalDimensions.toArray(new String[0])).count().finish();
        // The default join type is used, and each row gets the count for its own group.
        JoinDataSet join = journalBalanceRawData.join(finish);
        for (String jd : this.journalDimensions) {
            join = join.on(jd, jd);
        }
        journalBalanceRawData = join.select(selectedFields.toArray(new String[0]), new String[] {"count"}).finish();
        return journalBalanceRawData.filter("count > 2 ");
    }

    /**
     * 过滤期初和期末金额都是0的记录
     *
     * @param journalBalanceRawData
     *            明细，期初和其对应的汇总
     * @param sumData
     *            汇总数据
     * @return 过滤后的数据
     */
    private DataSet filterZeroBalanceData(DataSet journalBalanceRawData, DataSet sumData) {
        // Each row is paired with its group's subtotal, whose balance is the closing balance.
        List<String> selectedFields = DataSetUtils.getSelectedFields(journalBalanceRawData);
        JoinDataSet join = journalBalanceRawData.join(sumData, JoinType.LEFT);
        for (String jd : this.journalDimensions) {
            join = join.on(jd, jd);
        }
        // The subtotal balances are copied in as balance2 and localbalance2 so they do not collide
        // with the row's own balance columns.
        journalBalanceRawData = join
                .select(selectedFields.toArray(new String[0]), new String[] {"balance balance2", "localbalance localbalance2"})
                .finish();
        // Whole groups are dropped only when both the original and the local closing balance are
        // 0. Opening and detail rows follow their group's result.
        return journalBalanceRawData.filter("balance2 <> 0 or localbalance2 <> 0");
    }

    // 总计
    private DataSet totalSum(DataSet rawDataSet) {
        // Only subtotal rows are summed, so opening and detail rows are not counted twice. Their
        // balances are already closing balances; for example, groups closing at 70 and -20 give a
        // total balance of 50.
        rawDataSet = rawDataSet.filter("rowtype=1");
        SumParam totalSumParam = new SumParam(SumParam.SumType.TOTAL);
        totalSumParam.addSummaryField("payableamt", "localpayableamt", "prepaidamt",
                "localprepaidamt", "payoffset", "localpayoffset", "offset",
                "localoffset", "receivableamt", "receivedamt", "receivedoffset", "recoffset",
                "localreceivableamt", "localreceivedamt",
                "localreceivedoffset", "localrecoffset", "balance", "localbalance");
        DataSet totalSumData = DataSetUtils.sum(rawDataSet, totalSumParam);
        // 替换汇总数据层级 以及 单据类型为总计
        List<String> totalSumDataSetFields = DataSetUtils.getSelectedFields(rawDataSet).stream().map(f -> {
            if ("sourcebilltype".equalsIgnoreCase(f)) {
                return "'totalsum' sourcebilltype";
            } else if ("sumlevel".equalsIgnoreCase(f)) {
                return "2 sumlevel";
            }
            return f;
        }).collect(Collectors.toList());
        totalSumData = totalSumData.select(String.join(",", totalSumDataSetFields));
        return totalSumData;
    }

    // 小计
    private DataSet sum(DataSet journalBalanceRawData) {
        // Grouping only on the dimensions gives one subtotal per dimension combination, covering
        // its opening row and all of its detail rows.
        SumParam sumParam = new SumParam(SumParam.SumType.SUM);
        sumParam.setGroupByFields(this.journalDimensions);
        sumParam.addSummaryField("payableamt", "localpayableamt", "prepaidamt",
                "localprepaidamt", "payoffset", "localpayoffset", "offset",
                "localoffset", "receivableamt", "receivedamt", "receivedoffset",
                "recoffset", "localreceivableamt", "localreceivedamt",
                "localreceivedoffset", "localrecoffset", "balance", "localbalance");
        DataSet sumData = DataSetUtils.sum(journalBalanceRawData, sumParam);
        // 替换汇总数据单据类型为小计， 层级 以及 期末金额
        List<String> sumDataFields = DataSetUtils.getSelectedFields(sumData).stream().map(f -> {
            if ("sourcebilltype".equalsIgnoreCase(f)) {
                return "'sum' sourcebilltype";
            } else if ("sumlevel".equalsIgnoreCase(f)) {
                return "1 sumlevel";
            } else if ("balance".equalsIgnoreCase(f)) {
                // Turns the summed opening balance into a closing balance: payables and offsets
                // minus prepaid and payoffset, less the net receivable. Example: opening 70,
                // payable 100, prepaid 40 and the other AP columns 0, receivable 30, received 10
                // and the other AR columns 0 give 70+100-40-(30-10) = 110.
                return "balance + payableamt-prepaidamt-payoffset+offset-(receivableamt-receivedamt-receivedoffset+recoffset) balance";
            } else if ("localbalance".equalsIgnoreCase(f)) {
                return "localbalance+localpayableamt-localprepaidamt-localpayoffset+localoffset -(localreceivableamt - localreceivedamt - localreceivedoffset + localrecoffset) localbalance";
            } else if ("rowtype".equalsIgnoreCase(f)) {
                // Rowtype 1 marks subtotals, which is what totalSum selects.
                return "1 rowtype";
            }
            return f;
        }).collect(Collectors.toList());
        sumData = sumData.select(String.join(",", sumDataFields));
        return sumData;
    }

    /**
     * Reads containspre from the report filter on each call, so it depends on filterInfo being
     * set.
     */
    private boolean isContainsPrepaid() {
        return this.filterInfo.getBoolean("containspre");
    }

    private ARAPSumParam getSumParam(ReportQueryParam queryParam) {
        // 根据过滤条件获取客户供应商
        List<Long> cusAndSupPksByPartners =
                BizPartnerHelper.getCusAndSupPksByPartners(this.filterInfo.getDynamicObjectCollection("bizpartners"));

        FilterInfo filterInfo = queryParam.getFilter();
        ARAPSumParam param = new ARAPSumParam();
        param.setOrgs(filterInfo.getDynamicObjectCollection("orgs"));
        param.setCurrencys(filterInfo.getDynamicObjectCollection("currencys"));
        // The start and stop dates are passed through DateUtils.getDataFormat with true and false
        // respectively, and the results feed the bizdate range filter and the balance start date.
        param.setStartDate(DateUtils.getDataFormat(filterInfo.getDate("startdate"), true));
        param.setStopDate(DateUtils.getDataFormat(filterInfo.getDate("stopdate"), false));
        param.setBillScope(filterInfo.getString("billscope"));
        param.setIncludUnAudit(filterInfo.getBoolean("includunaudit"));
        param.setNotShowZero(filterInfo.getBoolean("notshowzero"));
        param.setNotShowNull(filterInfo.getBoolean("notshownull"));
        param.setShowMainCurrency(filterInfo.getBoolean("showmaincurrency"));
        param.setCusAndPusPks(cusAndSupPksByPartners);
        return param;
    }

}
