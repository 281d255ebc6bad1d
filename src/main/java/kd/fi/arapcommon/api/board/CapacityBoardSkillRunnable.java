/*
 * Builds capability-board figures for one of four skill numbers. pullData picks a query method by
 * skill number. Each method runs count queries on the fi database route twice: once for the run
 * window and once for a wider window that ends at the same time. Each method appends name/value
 * maps to a shared list and sets the instance fields totalCount and failCount. pullData then
 * copies the list, both counters, the start time and the skill number into the context's
 * SkillRunResult. The counters are instance state, so the chosen method must run before they are
 * read, and an unmatched skill number leaves them at whatever they held.
 */
package kd.fi.arapcommon.api.board;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 能力看板技能数据
 *
 */
public class CapacityBoardSkillRunnable implements ISkillRunnable {

    /**
     * Used only to log the skill number and the two counters for each run.
     */
    private static final Log logger = LogFactory.getLog(CapacityBoardSkillRunnable.class);

    /**
     * 总笔数
     */
    private Integer totalCount = 0;

    /**
     * 失败笔数
     */
    private Integer failCount = 0;

    /**
     * Fills in and returns the context's own SkillRunResult rather than a new object; the result's
     * date is the window start, not its end.
     */
    @Override
    public SkillRunResult pullData(SkillRunContext runContext) {

        // 查询数据参数
        List<Object> queryArgs = new ArrayList<>(2);
        // Start goes first and end second, matching the two placeholders (>= then <=) in every SQL
        // statement and the get(0)/get(1) reads in getInvoiceAutoRepairFailCount.
        queryArgs.add(runContext.getStartTime());
        queryArgs.add(runContext.getEndTime());

        // 查询数据参数近一个月
        List<Object> nearlyMonthQueryArgs = new ArrayList<>(2);
        // The wider window keeps the run's end time and starts at whatever DateUtils.getNextDay
        // returns for the run's start with an offset of -30. The board values come from this
        // window, while the counters come from the run window.
        nearlyMonthQueryArgs.add(DateUtils.getNextDay(runContext.getStartTime(), -30));
        nearlyMonthQueryArgs.add(runContext.getEndTime());

        // Receives one, two or three metric maps depending on the branch taken; an unmatched skill
        // number leaves it empty.
        List<Map<String, String>> list = new ArrayList<>(3);
        String skillNum = runContext.getSkillNum();
        logger.info("skillNum:" + skillNum);
        // A switch on a String throws NullPointerException if the context carries no skill number.
        switch (skillNum) {
            case "ysyfjs":// 应付结算方案执行
                getSttleSchemeData(list, queryArgs, nearlyMonthQueryArgs, false);
                break;
            case "ysznjs": // 应收结算方案执行
                getSttleSchemeData(list, queryArgs, nearlyMonthQueryArgs, true);
                break;
            case "zdfpwctz": // 自动发票调差挂起
                getInvoiceAutoRepairData(list, queryArgs, nearlyMonthQueryArgs);
                break;
            case "fpcj": // 发票采集成功
                getInvoiceCollectData(list, queryArgs, nearlyMonthQueryArgs);
                break;
            // Any other skill number adds no metrics and does not touch totalCount or failCount.
            default:
                break;
        }
        // 总笔数
        logger.info("totalCount:" + totalCount);
        // 失败笔数
        logger.info("failCount:" + failCount);
        // 执行完成，需要设置执行结果
        SkillRunResult skillResult = runContext.getSkillResult();
        // The list is handed over as built, so its order is the order in which the skill method
        // added the maps.
        skillResult.setData(list);
        skillResult.setDate(runContext.getStartTime());
        skillResult.setSkillNum(skillNum);
        skillResult.setFailCount(failCount);
        skillResult.setTotalCount(totalCount);
        return skillResult;
    }

    /**
     * 发票采集
     */
    private void getInvoiceCollectData(List<Map<String, String>> list, List<Object> queryArgs, List<Object> nearlyMonthQueryArgs) {
        // 总笔数
        String sql =
                "select count(1) as count from t_ap_invoice a left join t_ap_invoice_e b on a.fid=b.fid where a.fisreffin='1' and b.freceivedate >= ? and b.freceivedate <= ?";
        // Counts invoices with fisreffin '1' whose joined extension row has a receive date inside
        // the run window. Because the filter is on the joined row, an invoice counts once per
        // matching extension row.
        totalCount = DB.query(DBRoute.of("fi"), sql, queryArgs.toArray(), e -> {
            // count(1) always returns one row, so the fallback 0 applies only if the result set
            // comes back empty.
            if (e.next()) {
                return e.getInt("count");
            }
            return 0;
        });

        // 近一个月采集成功笔数
        Integer count = DB.query(DBRoute.of("fi"), sql, nearlyMonthQueryArgs.toArray(), e -> {
            if (e.next()) {
                return e.getInt("count");
            }
            return 0;
        });

        // 成功的笔数
        Map<String, String> param1Map = new HashMap<>(2);
        param1Map.put("number", "fpcjcgbs");
        param1Map.put("name",
                ResManager.loadKDString("发票采集成功笔数", "CapacityBoardSkillRunnable_1", "fi-arapcommon", new Object[0]));
        param1Map.put("value", count.toString());
        // Every metric built in this class uses valueType "0" with the count as a decimal string.
        param1Map.put("valueType", "0");
        list.add(param1Map);

    }

    /**
     * 自动发票调差挂起
     * 
     * @param queryArgs {开始时间，结束时间}
     * @param nearlyMonthQueryArgs {开始时间，结束时间}
     */
    private void getInvoiceAutoRepairData(List<Map<String, String>> list, List<Object> queryArgs, List<Object> nearlyMonthQueryArgs) {
        // 执行成功笔数
        String sql =
                "select count(1) as count from t_ap_oplog where fopname='afterRepairTailData' and foptime >= ? and foptime <= ?";
        // Success is the number of operation-log rows named afterRepairTailData inside the window.
        // The run-window success count plus the failure count from getInvoiceAutoRepairFailCount
        // becomes totalCount; for example, 8 log rows and 2 flagged bills give totalCount 10 and
        // failCount 2.
        Integer successCount = DB.query(DBRoute.of("fi"), sql, queryArgs.toArray(), e -> {
            if (e.next()) {
                return e.getInt("count");
            }
            return 0;
        });

        // 失败笔数
        failCount = getInvoiceAutoRepairFailCount(queryArgs);

        // 总笔数=成功笔数+失败笔数
        totalCount = successCount + failCount;

        // 近一个月成功笔数
        Integer nearlyMonthSuccessCount =
                DB.query(DBRoute.of("fi"), sql, nearlyMonthQueryArgs.toArray(), e -> {
                    // The wider-window success and failure figures are computed the same way but
                    // feed only the two board metrics.
                    if (e.next()) {
                        return e.getInt("count");
                    }
                    return 0;
                });

        // 近一个月失败笔数
        Integer nearlyMonthFailCount = getInvoiceAutoRepairFailCount(nearlyMonthQueryArgs);

        // 自动调差成功的笔数
        Map<String, String> param1Map = new HashMap<>(2);
        // The board shows the wider-window success count here.
        param1Map.put("number", "zdtcbs");
        param1Map.put("name",
                ResManager.loadKDString("自动调差笔数", "CapacityBoardSkillRunnable_2", "fi-arapcommon", new Object[0]));
        param1Map.put("value", nearlyMonthSuccessCount.toString());
        param1Map.put("valueType", "0");

        // 自动调差未成功的笔数
        Map<String, String> param2Map = new HashMap<>(2);
        // The board shows the number of flagged bills over the wider window here.
        param2Map.put("number", "wcgtcbs");
        param2Map.put("name",
                ResManager.loadKDString("未成功调差笔数", "CapacityBoardSkillRunnable_6", "fi-arapcommon", new Object[0]));
        param2Map.put("value", nearlyMonthFailCount.toString());
        param2Map.put("valueType", "0");

        // Success is added before failure, so the board lists them in that order.
        list.add(param1Map);
        list.add(param2Map);
    }

    /**
     * 应收/应付结算方案执行
     *
     * @param queryArgs {开始时间，结束时间}
     * @param isAr true 应收，false 应付
     */
    private void getSttleSchemeData(List<Map<String, String>> list, List<Object> queryArgs, List<Object> nearlyMonthQueryArgs,
            boolean isAr) {
        // The receivable and payable statements differ only in table prefix. Each counts joined
        // log/entry rows ending in the window and sums the entries' settled-record and main-entry
        // counts.
        String apSql =
                "select count(1) as executecount,sum(b.fsettlerecordcount) as settlerecordcount,sum(b.fmainentrycount) as mainentrycount from t_ap_settlelog a left join t_ap_settlelogentry b on a.fid=b.fid where a.fendtime >= ? and a.fendtime <= ?";
        String arSql =
                "select count(1) as executecount,sum(b.fsettlerecordcount) as settlerecordcount,sum(b.fmainentrycount) as mainentrycount from t_ar_settlelog a left join t_ar_settlelogentry b on a.fid=b.fid where a.fendtime >= ? and a.fendtime <= ?";
        String sql = isAr ? arSql : apSql;
        Map<String, Integer> settleSchemeInfoMap = getSettleSchemeInfoMap(queryArgs, sql);

        // The RPA logs keep the counts on the header table itself, so the sums need no join.
        String apRpaSql =
                "select count(1) as executecount,sum(fsettlerecordcount) as settlerecordcount,sum(fmainentrycount) as mainentrycount from t_ap_rpasettlelog where fendtime >= ? and fendtime <= ?";
        String arRpaSql =
                "select count(1) as executecount,sum(fsettlerecordcount) as settlerecordcount,sum(fmainentrycount) as mainentrycount from t_ar_rpasettlelog where fendtime >= ? and fendtime <= ?";
        String rpaSql = isAr ? arRpaSql : apRpaSql;
        Map<String, Integer> rpaSettleSchemeInfoMap = getRpaSettleSchemeInfoMap(queryArgs, rpaSql);

        // 总笔数
        Integer mainEntryCount =
                settleSchemeInfoMap.get("mainentrycount") + rpaSettleSchemeInfoMap.get("mainentrycount");
        // Totals add the ordinary and RPA figures, and failCount is entries minus settled records.
        // For example, main entries 50+10=60 and settled records 40+5=45 give totalCount 60 and
        // failCount 15.
        Integer settleRecordCount =
                settleSchemeInfoMap.get("settlerecordcount") + rpaSettleSchemeInfoMap.get("settlerecordcount");
        totalCount = mainEntryCount;
        failCount = mainEntryCount - settleRecordCount;

        // 近一月
        Map<String, Integer> nearlyMonthSettleInfoMap = getNearlyMonthSettleSchemeInfoMap(nearlyMonthQueryArgs, sql);
        Map<String, Integer> nearlyMonthRpaSettleInfoMap = getNearlyMonthRpaSettleSchemeInfoMap(nearlyMonthQueryArgs, rpaSql);
        // The execute count adds the row counts of both statements; for the ordinary logs these
        // are joined rows, so a log with three entry rows adds three.
        int nearlyMonthExecuteCount =
                nearlyMonthSettleInfoMap.get("executecount") + nearlyMonthRpaSettleInfoMap.get("executecount");
        Integer nearlyMonthMainEntryCount = nearlyMonthSettleInfoMap.get("mainentrycount")
                + nearlyMonthRpaSettleInfoMap.get("mainentrycount");
        Integer nearlyMonthSettleRecordCount =
                nearlyMonthSettleInfoMap.get("settlerecordcount") + nearlyMonthRpaSettleInfoMap.get("settlerecordcount");
        // Unsettled lines use the same entries-minus-settled subtraction as failCount, but over
        // the wider window.
        int nearlyUnSettleCount = nearlyMonthMainEntryCount - nearlyMonthSettleRecordCount;

        // 执行次数
        Map<String, String> param1Map = new HashMap<>(2);
        param1Map.put("number", "zxcs");
        param1Map.put("name", ResManager.loadKDString("执行次数", "CapacityBoardSkillRunnable_3", "fi-arapcommon", new Object[0]));
        param1Map.put("value", Integer.toString(nearlyMonthExecuteCount));
        param1Map.put("valueType", "0");

        // 结算成功笔数
        Map<String, String> param2Map = new HashMap<>(2);
        param2Map.put("number", "jscgbs");
        param2Map.put("name",
                ResManager.loadKDString("结算成功笔数", "CapacityBoardSkillRunnable_4", "fi-arapcommon", new Object[0]));
        param2Map.put("value", nearlyMonthSettleRecordCount.toString());
        param2Map.put("valueType", "0");

        // 未结算笔数
        Map<String, String> param3Map = new HashMap<>(2);
        param3Map.put("number", "wjsbs");
        param3Map.put("name",
                ResManager.loadKDString("未结算笔数", "CapacityBoardSkillRunnable_5", "fi-arapcommon", new Object[0]));
        param3Map.put("value", Integer.toString(nearlyUnSettleCount));
        param3Map.put("valueType", "0");

        // The board lists execute count, settled lines and unsettled lines in this order.
        list.add(param1Map);
        list.add(param2Map);
        list.add(param3Map);
    }

    /**
     * 获取自动发票调差挂起的单据数量，以单据头为单位
     */
    private Integer getInvoiceAutoRepairFailCount(List<Object> queryArgs) {
        // Selects receivable bill lines whose uninvoiced amount is zero, on bills with isvoucher
        // true, created inside the given window. The query returns one row per entry line,
        // carrying the header id and organisation.
        QFilter[] queryFilter = new QFilter[] {new QFilter("entry.e_uninvoicedamt", "=", 0),
                new QFilter("isvoucher", "=", Boolean.TRUE), new QFilter("createtime", ">=", queryArgs.get(0)),
                new QFilter("createtime", "<=", queryArgs.get(1))};
        // 需要预警的单据id
        Set<Long> needWarnFinArBill = new HashSet<>(64);
        // Each returned row pairs a bill header with one entry line, so the same id and org repeat
        // across lines of one bill.
        DynamicObjectCollection allFinArBill =
                QueryServiceHelper.query("ar_finarbill", "id,org,entry.id entryId,entry.e_amount e_amount,entry.e_localamt e_localamt",
                        queryFilter);
        // With no matching lines the method skips all lookups and returns 0.
        if (EmptyUtils.isNotEmpty(allFinArBill)) {
            // 明细行id列表
            Long[] arEntryIdArray =
                    allFinArBill.stream().map(finar -> finar.getLong("entryId")).toArray(Long[]::new);
            // 组织列表
            List<Long> finArOrgIds =
                    allFinArBill.stream().map(finar -> finar.getLong("org")).distinct().collect(Collectors.toList());
            // 各组织的ar_026参数值
            Map<Long, Object> ar026Map =
                    SystemParameterHelper.batchGetAppParameter(Boolean.TRUE, finArOrgIds, "ar_026");
            // 应收单明细行id=》销项发票明细行id
            Map<Long, Set<Long>> targetRowIdsMap = BOTPHelper.loadTargetRowIdsMap("ar_finarbill", "entry",
                    arEntryIdArray, "sim_original_bill");
            // 销项发票工作台
            Map<Long, DynamicObject> simEntryObjMap = prepareSimBills(targetRowIdsMap);
            // Lines are only checked when linked invoice lines were loaded; otherwise nothing is
            // flagged.
            if (EmptyUtils.isNotEmpty(simEntryObjMap)) {
                for (DynamicObject finAr : allFinArBill) {
                    // 汇总销项发票的开票金额、本位币开票金额
                    Set<Long> simEntryIds = targetRowIdsMap.get(finAr.getLong("entryId"));
                    // A line is checked only if it has linked invoice lines and its organisation's
                    // ar_026 value is present and true. Lines that fail either test are never
                    // flagged.
                    Object ar026 = ar026Map.get(finAr.getLong("org"));
                    if (!EmptyUtils.isEmpty(simEntryIds) && ar026 != null && (Boolean)ar026) {
                        // 开票金额
                        BigDecimal hasOpenInvAmt = BigDecimal.ZERO;
                        // 开票的本位币金额
                        BigDecimal hasOpenInvLocAmt = BigDecimal.ZERO;
                        // Linked invoice lines absent from simEntryObjMap add nothing to the two
                        // sums.
                        for (Long simEntryId : simEntryIds) {
                            DynamicObject simEntry = simEntryObjMap.get(simEntryId);
                            if (simEntry != null) {
                                hasOpenInvAmt = hasOpenInvAmt.add(simEntry.getBigDecimal("issuedamount"));
                                hasOpenInvLocAmt =
                                        hasOpenInvLocAmt.add(simEntry.getBigDecimal("fromissuedamount"));
                            }
                        }
                        // compareTo ignores scale, so 100.0 matches 100.00. A line is skipped only
                        // when both the issued amount equals e_amount and the issued local amount
                        // equals e_localamt; any difference flags its bill.
                        if (hasOpenInvAmt.compareTo(finAr.getBigDecimal("e_amount")) == 0
                                && hasOpenInvLocAmt.compareTo(finAr.getBigDecimal("e_localamt")) == 0) {
                            continue;
                        }
                        // Flags are kept by header id in a set, so a bill with two mismatching
                        // lines still counts once.
                        needWarnFinArBill.add(finAr.getLong("id"));
                    }
                }
            }
        }
        // The result is the number of distinct flagged bills, not lines.
        return needWarnFinArBill.size();
    }

    /**
     * 一次性查询出相应的销项发票工作台明细行
     */
    private Map<Long, DynamicObject> prepareSimBills(Map<Long, Set<Long>> targetRowIdsMap) {
        // Returns null, not an empty map, when no receivable line has linked invoice lines.
        if (EmptyUtils.isEmpty(targetRowIdsMap)) {
            return null;
        }
        // Collecting into a set means an invoice line linked from several receivable lines is
        // queried only once.
        Set<Long> simBillEntryId =
                targetRowIdsMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        DynamicObjectCollection simBillEntry =
                QueryServiceHelper.query("sim_original_bill",
                        "sim_original_bill_item.id entryId,sim_original_bill_item.issuedamount issuedamount,"
                                + "sim_original_bill_item.fromissuedamount fromissuedamount",
                        new QFilter[] {new QFilter("sim_original_bill_item.id", "in", simBillEntryId)});
        // Keys are invoice entry ids. Collectors.toMap throws IllegalStateException if two
        // returned rows share an entryId.
        return simBillEntry.stream().collect(Collectors.toMap(sim -> sim.getLong("entryId"), sim -> sim));
    }

    /**
     * 获取应付/应收结算方案数据
     * 
     * @param queryArgs {开始时间，结束时间}
     * @param sql sql语句
     */
    private Map<String, Integer> getSettleSchemeInfoMap(List<Object> queryArgs, String sql) {
        // The aggregate statement yields one row, so the loop sets each key once; if no rows come
        // back, the map stays empty.
        return DB.query(DBRoute.of("fi"), sql, queryArgs.toArray(), e -> {
            Map<String, Integer> settleInfo = new HashMap<>(2);
            while (e.next()) {
                // 执行次数
                settleInfo.put("executecount", e.getInt("executecount"));
                // 结算成功笔数
                settleInfo.put("settlerecordcount", e.getInt("settlerecordcount"));
                // 分录笔数
                settleInfo.put("mainentrycount", e.getInt("mainentrycount"));
            }
            return settleInfo;
        });
    }

    /**
     * 获取应付/应收Rpa结算方案数据
     * 
     * @param queryArgs {开始时间，结束时间}
     * @param sql sql语句
     */
    private Map<String, Integer> getRpaSettleSchemeInfoMap(List<Object> queryArgs, String sql) {
        // Same extraction as getSettleSchemeInfoMap; only the statement passed in selects the RPA
        // log table.
        return DB.query(DBRoute.of("fi"), sql, queryArgs.toArray(), e -> {
            Map<String, Integer> settleInfo = new HashMap<>(2);
            while (e.next()) {
                // 执行次数
                settleInfo.put("executecount", e.getInt("executecount"));
                // 结算成功笔数
                settleInfo.put("settlerecordcount", e.getInt("settlerecordcount"));
                // 分录笔数
                settleInfo.put("mainentrycount", e.getInt("mainentrycount"));
            }
            return settleInfo;
        });
    }

    /**
     * 获取应付/应收结算方案数据（近一个月）
     * 
     * @param nearlyMonthQueryArgs {开始时间，结束时间}
     * @param sql sql语句
     */
    private Map<String, Integer> getNearlyMonthSettleSchemeInfoMap(List<Object> nearlyMonthQueryArgs, String sql) {
        // Same extraction again, applied to the wider window's arguments for the ordinary settle
        // logs.
        return DB.query(DBRoute.of("fi"), sql, nearlyMonthQueryArgs.toArray(), e -> {
            Map<String, Integer> settleInfo = new HashMap<>(2);
            while (e.next()) {
                // 执行次数
                settleInfo.put("executecount", e.getInt("executecount"));
                // 结算成功笔数
                settleInfo.put("settlerecordcount", e.getInt("settlerecordcount"));
                // 分录笔数
                settleInfo.put("mainentrycount", e.getInt("mainentrycount"));
            }
            return settleInfo;
        });
    }

    /**
     * 获取应付/应收Rpa结算方案数据（近一个月）
     * 
     * @param nearlyMonthQueryArgs {开始时间，结束时间}
     * @param sql sql语句
     */
    private Map<String, Integer> getNearlyMonthRpaSettleSchemeInfoMap(List<Object> nearlyMonthQueryArgs,
            String sql) {
        // Same extraction for the RPA settle logs over the wider window; the caller adds its
        // values to the ordinary figures key by key.
        return DB.query(DBRoute.of("fi"), sql, nearlyMonthQueryArgs.toArray(), e -> {
            Map<String, Integer> settleInfo = new HashMap<>(2);
            while (e.next()) {
                // 执行次数
                settleInfo.put("executecount", e.getInt("executecount"));
                // 结算成功笔数
                settleInfo.put("settlerecordcount", e.getInt("settlerecordcount"));
                // 分录笔数
                settleInfo.put("mainentrycount", e.getInt("mainentrycount"));
            }
            return settleInfo;
        });
    }
}
