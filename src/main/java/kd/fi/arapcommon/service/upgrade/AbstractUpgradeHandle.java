/*
 * Runs a data upgrade for one business entity in date slices, with subclasses supplying the actual
 * per-bill work. batchExecute first completes the config in init, then checks the start date,
 * records the task, splits the date range into entry records and runs each slice in turn. For each
 * slice it queries bill ids, by SQL or by QFilter, and hands them in batches to upgrade, with each
 * batch in its own new transaction. Instance state shared across these steps is the entry sequence
 * counter and the batch sizes that init sets. A failure is written onto its slice record and the
 * loop continues.
 */
package kd.fi.arapcommon.service.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.enums.UpgradeDataIntervalEnum;
import kd.fi.arapcommon.enums.UpgradeExecuteStatusEnum;
import kd.fi.arapcommon.helper.UpgradeConfigHelper;
import kd.fi.arapcommon.service.concurrency.BillConcuControlParam;
import kd.fi.arapcommon.service.concurrency.IBillConcurrencyCtrlStrategy;
import kd.fi.arapcommon.service.concurrency.LightLockCtrlNoDBStrategy;
import kd.fi.arapcommon.service.helper.SettleLogHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.vo.UpgradeConfigEntryVO;
import kd.fi.arapcommon.vo.UpgradeConfigVO;

public abstract class AbstractUpgradeHandle implements IUpgradeHandle {

    private static final Log logger = LogFactory.getLog(AbstractUpgradeHandle.class);

    /**
     * Maximum number of bill ids per upgrade call and transaction. init replaces it with the
     * StdConfig value batchUpgradeCount when that value is set.
     */
    private int UPGRADE_BILL_NUMBER = 5000;

    /**
     * Only assigned in this class, from batchUpgradeEntryCount; it is left for subclasses to read.
     */
    protected int UPGRADE_ENTRY_NUMBER = 5000;

    @Override
    public final void batchExecute(UpgradeConfigVO configVO) {
        if (configVO == null) {
            return;
        }

        logger.info("AbstractUpgradeHandle : enter batchExecute method .");
        init(configVO);
        logger.info("AbstractUpgradeHandle configVO : " + configVO);

        // A stop date survives init only when it lies after a non-null data start date, so it acts
        // as a resume point; otherwise upgrading starts from the data start date.
        Date dateStartDate = configVO.getStopDate() == null ? configVO.getDataStartDate() : configVO.getStopDate();

        // 起始日期为空，或非首次升级时起始日期晚于截止日期，视为配置错误
        if (dateStartDate == null || (!configVO.isFirst() && (dateStartDate.compareTo(configVO.getDataEndTime()) > 0))) {
            logger.info("AbstractUpgradeHandle : configVO has error");
            throw new KDBizException(
                ResManager.loadKDString("数据升级的数据日期范围配置错误，请检查修复后再次调用。", "AbstractUpgradeHandle_0", "fi-arapcommon",
                    new Object[0]));
        }

        logger.info("AbstractUpgradeHandle : begin to upgrade");

        // The task head is written before any slice exists, and its final state is written after
        // the loop.
        UpgradeConfigHelper.updateUpgradeTask(configVO);

        List<UpgradeConfigEntryVO> entryVOList = splitUpgradeDataDate(configVO, dateStartDate);
        logger.info("AbstractUpgradeHandle entryVOList size : " + entryVOList.size());

        // With no first-run slice, a positive interval and zero days between start and end,
        // upgradeNormalBills yields no slices, and the method stops before writing entries or
        // calling the hook.
        if (ObjectUtils.isEmpty(entryVOList)) {
            return;
        }
        UpgradeConfigHelper.createUpgradeTaskEntry(entryVOList);

        // Subclass hook that runs once, after every slice is persisted and before the first slice
        // executes.
        initUpgradeArgs();

        // 逐个日期区间执行升级，单个区间失败不影响其他区间
        for (UpgradeConfigEntryVO entryVO : entryVOList) {
            try {
                entryVO.setExecuteStatus(UpgradeExecuteStatusEnum.DOING.getValue());

                // The DOING status is stored before the bill query, so a slice whose query or
                // upgrade throws is still recorded as started.
                UpgradeConfigHelper.updateUpgradeTaskEntry(entryVO);
                List<Long> advanceBillIds = getUpgradeBillIds(entryVO);
                executeUpgrade(entryVO, advanceBillIds);
            } catch (Throwable e) {

                // The message prefers the cause, unwrapping one level. The trace is cut to at most
                // 200 characters.
                String stackTraceMessage = SettleLogHelper.getStackTraceMessage(e.getCause() != null ? e.getCause() : e);
                entryVO.setExecuteStatus(UpgradeExecuteStatusEnum.FAILED.getValue());
                entryVO.setExceptionInfo(
                    e.getMessage() == null ? stackTraceMessage.substring(0, Math.min(200, stackTraceMessage.length())) : e.getMessage());
                entryVO.setExceptionInfoTag(stackTraceMessage);

            } finally {

                // Runs on success and failure alike, and persists whatever status executeUpgrade
                // or the catch block left on the entry.
                UpgradeConfigHelper.updateUpgradeTaskEntryAfterExecute(entryVO);
            }
        }
        UpgradeConfigHelper.updateUpgradeTaskHeadAfterExecute(configVO);
        logger.info("AbstractUpgradeHandle : end to upgrade");
    }

    /**
     * Returns the optional open-ended first-run slice first, then the dated slices from the newest
     * to the oldest.
     */
    private List<UpgradeConfigEntryVO> splitUpgradeDataDate(UpgradeConfigVO configVO, Date dateStartDate) {
        List<UpgradeConfigEntryVO> entryVOList = new ArrayList<>(64);
        // 首次升级时额外生成一个从截止日期开始、无结束日期的区间
        if (configVO.isFirst()) {
            UpgradeConfigEntryVO entryVO = createConfigEntryVO(configVO, configVO.getDataEndTime(), null);
            entryVOList.add(entryVO);
        }

        entryVOList.addAll(upgradeNormalBills(configVO, dateStartDate));

        return entryVOList;
    }

    /**
     * Slice i ends at getLastDay(dataEndTime, interval*i) and begins at getLastDay(dataEndTime,
     * interval*(i+1)), so adjacent slices share a boundary value. The last slice begins at the
     * start date instead. For example, 65 days with an interval of 30 gives 65%30=5, which is not
     * zero, so 65/30+1=3 slices; 60 days gives exactly 2.
     */
    private List<UpgradeConfigEntryVO> upgradeNormalBills(UpgradeConfigVO configVO, Date dateStartDate) {
        List<UpgradeConfigEntryVO> entryVOList = new ArrayList<>(64);
        // 间隔天数不大于0时不拆分，整个范围作为一个区间
        if (configVO.getIntervalDays() <= 0) {
            UpgradeConfigEntryVO entryVO = createConfigEntryVO(configVO, dateStartDate, configVO.getDataEndTime());
            entryVOList.add(entryVO);
        } else {
            int diffDays = DateUtils.getDiffDays(dateStartDate, configVO.getDataEndTime());
            // 按间隔天数向上取整得到区间个数，从截止日期往前拆分
            int dateTimes = diffDays % configVO.getIntervalDays() != 0 ? diffDays / configVO.getIntervalDays() + 1
                    : diffDays / configVO.getIntervalDays();

            for (int i = 0; i < dateTimes; i++) {
                Date tempBeginDate = null;
                Date tempEndDate = null;
                if (i == dateTimes - 1) {
                    tempBeginDate = dateStartDate;
                } else {
                    tempBeginDate = DateUtils.getLastDay(configVO.getDataEndTime(),
                        (configVO.getIntervalDays() * (i + 1)));
                }
                tempEndDate = DateUtils.getLastDay(configVO.getDataEndTime(), (configVO.getIntervalDays() * (i)));

                UpgradeConfigEntryVO entryVO = createConfigEntryVO(configVO, tempBeginDate, tempEndDate);
                entryVOList.add(entryVO);
            }
        }
        return entryVOList;
    }

    /**
     * Splits the ids into sublists of UPGRADE_BILL_NUMBER. With 5000 and 12000 ids, times is 2,
     * giving [0,5000), [5000,10000) and [10000,12000). With 10000 ids the third sublist is empty
     * and is skipped.
     */
    private void executeUpgrade(UpgradeConfigEntryVO entryVO, List<Long> billIds) {
        if (billIds == null) {
            // The slice status stays DOING here; the shown query method returns an empty list
            // rather than null.
            return;
        }
        if (ObjectUtils.isEmpty(billIds)) {

            // A slice with no bills counts as finished.
            entryVO.setExecuteStatus(UpgradeExecuteStatusEnum.DONE.getValue());
            logger.info("AbstractUpgradeHandle executeUpgrade billIds is null .");
            return;
        }
        int times = billIds.size() / UPGRADE_BILL_NUMBER;
        for (int i = 0; i <= times; i++) {
            List<Long> batchBillIds;
            if (i == times) {
                batchBillIds = billIds.subList(i * UPGRADE_BILL_NUMBER, billIds.size());
            } else {
                batchBillIds = billIds.subList(i * UPGRADE_BILL_NUMBER, (i + 1) * UPGRADE_BILL_NUMBER);
            }

            if (ObjectUtils.isEmpty(batchBillIds)) {
                continue;
            }
            // 每批单据在独立事务中升级，失败时回滚该批
            try (TXHandle tx = TX.requiresNew("createNewUpgradeTask")) {

                // Only non-plugin upgrades take the light lock over the batch ids for the business
                // entity; the finally block below releases it.
                IBillConcurrencyCtrlStrategy ctrlStrategy = null;
                try {
                    if (!entryVO.isUpgradePlugin()) {
                        BillConcuControlParam param =
                            new BillConcuControlParam(entryVO.getBizObj(), "batchExecuteUpgrade",
                                new HashSet(batchBillIds));
                        ctrlStrategy = new LightLockCtrlNoDBStrategy(param);
                        ctrlStrategy.addCtrl();
                    }
                    upgrade(batchBillIds);
                    // Once any earlier batch of this slice has failed, later batches still run and
                    // commit, but the slice stays FAILED.
                    if (!UpgradeExecuteStatusEnum.FAILED.getValue().equals(entryVO.getExecuteStatus())) {
                        entryVO.setExecuteStatus(UpgradeExecuteStatusEnum.DONE.getValue());
                    }

                } catch (Throwable throwable) {
                    String stackTraceMessage =
                        SettleLogHelper.getStackTraceMessage(throwable.getCause() != null ? throwable.getCause() : throwable);
                    entryVO.setExecuteStatus(UpgradeExecuteStatusEnum.FAILED.getValue());
                    entryVO.setExceptionInfo(throwable.getMessage() == null ? stackTraceMessage.substring(0, Math.min(200, stackTraceMessage.length()))
                            : throwable.getMessage());
                    entryVO.setExceptionInfoTag(stackTraceMessage);
                    // Rolls back only this batch's transaction; batches committed earlier stay
                    // upgraded.
                    tx.markRollback();
                    logger.info("AbstractUpgradeHandle executeUpgrade upgrade error message is :" + stackTraceMessage);
                } finally {
                    if (!entryVO.isUpgradePlugin() && ctrlStrategy != null) {
                        ctrlStrategy.releaseCtrl();
                    }
                }
            }
        }
    }

    /**
     * Both query paths expose the bill id as column fid: the SQL selects fid and the QFilter path
     * aliases id as fid. A null or empty dataset yields an empty list.
     */
    private List<Long> getUpgradeBillIds(UpgradeConfigEntryVO entryVO) {
        Date begin = entryVO.getDataStartDate();
        Date end = entryVO.getDataEndTime();

        DataSet dataSet = null;
        List<Long> allBillIds = new ArrayList<>(64);
        // 新版本通过 sql 查询单据id，旧版本通过 QFilter 查询
        if (isNewVersion()) {
            String filterSql = queryBillIdSql(entryVO);
            dataSet = DB.queryDataSet("getUpgradeBillIds", DBRoute.of("fi"), filterSql);
        } else {
            dataSet = getUpgradeBillIds_old(begin, end, entryVO.getBizObj());
        }

        if (ObjectUtils.isEmpty(dataSet)) {
            return allBillIds;
        }
        for (Row row : dataSet) {
            allBillIds.add(row.getLong("fid"));
        }
        return allBillIds;
    }

    @Deprecated
    private DataSet getUpgradeBillIds_old(Date begin, Date end, String entityName) {
        if (begin == null && end == null) {
            return null;
        } else {
            QFilter qFilter = null;
            if (begin != null) {
                qFilter = new QFilter("bizdate", ">=", begin);
            }
            if (end != null) {
                QFilter filter = new QFilter("bizdate", "<=", end);
                qFilter = qFilter == null ? filter : qFilter.and(filter);
            }

            if (qFilter != null) {
                QFilter extendFilter = getQFilter();
                qFilter = extendFilter == null ? qFilter : qFilter.and(extendFilter);
            }
            return QueryServiceHelper.queryDataSet("getUpgradeBillIds", entityName, "id fid", new QFilter[] {qFilter},
                "");
        }
    }

    /**
     * Mutates configVO in place, and must run before any createConfigEntryVO call because that
     * method reads the table name and seq set here. The end time defaults to a value derived from
     * the current date.
     */
    private void init(UpgradeConfigVO configVO) {

        if (ObjectUtils.isEmpty(configVO.getTableName())) {
            String tableName = MetadataServiceHelper.getDataEntityType(configVO.getBizObj()).getAlias();
            configVO.setTableName(tableName);
        }

        Date dataEndTime =
            configVO.getDataEndTime() == null ? DateUtils.getDataFormat(new Date(), true) : configVO.getDataEndTime();
        configVO.setDataEndTime(dataEndTime);

        // -1 表示按数据量自动计算间隔天数
        if (configVO.getIntervalDays() == -1) {
            UpgradeDataIntervalEnum intervalEnum = UpgradeConfigHelper.getIntervalByDataCount(configVO);
            configVO.setIntervalDays(intervalEnum.getInterval());
        }
        // No new task is created, and the stop date is cleared, when the automatic interval still
        // comes back as -1, when there is no stop date, or when the start date is on or after the
        // stop date.
        if (configVO.getIntervalDays() == -1 || configVO.getStopDate() == null
            || (configVO.getDataStartDate() != null
                && configVO.getDataStartDate().compareTo(configVO.getStopDate()) >= 0)) {
            configVO.setCreateUpgradeTask(false);
            configVO.setStopDate(null);
        }

        // 同一插件已存在升级任务时不再新建
        if (configVO.isCreateUpgradeTask()) {
            // An existing config row for the same plugin stops a second task from being created.
            String existSql = "select fid from t_arap_upgradeconfig where fplugin = ?;";
            DataSet dataSet = DB.queryDataSet("isexisttask", DBRouteConst.AP, existSql,
                new Object[] {configVO.getPlugin()});
            if (dataSet.hasNext()) {
                configVO.setCreateUpgradeTask(false);
            }
        }

        // 已有任务时分录序号接着已有分录数继续
        if (configVO.getBillId() != 0) {
            String countSql = "select count(1) from t_arap_upgradeentry where fid = ?;";
            DataSet dataSet = DB.queryDataSet("queryentrycount", DBRouteConst.AP, countSql,
                new Object[] {configVO.getBillId()});
            seq = dataSet.next().getInteger("count(1)");
        }

        String batchUpgradeCount = StdConfig.get("batchUpgradeCount");
        // A non-numeric config value makes parseInt throw here, before any validation or
        // persistence.
        if (!ObjectUtils.isEmpty(batchUpgradeCount)) {
            UPGRADE_BILL_NUMBER = Integer.parseInt(batchUpgradeCount);
        }
        String batchUpgradeEntryCount = StdConfig.get("batchUpgradeEntryCount");
        if (!ObjectUtils.isEmpty(batchUpgradeEntryCount)) {
            UPGRADE_ENTRY_NUMBER = Integer.parseInt(batchUpgradeEntryCount);
        }
    }

    /**
     * Instance-level counter that is incremented once per created entry. Unless init reloads it
     * from an existing task, it carries over between batchExecute calls on the same handler.
     */
    private int seq = 0;

    /**
     * Copies the task-level fields onto a new slice record, gives it the given date range and
     * takes the next seq number.
     */
    private UpgradeConfigEntryVO createConfigEntryVO(UpgradeConfigVO configVO, Date dataBeginDate, Date dataEndDate) {
        UpgradeConfigEntryVO entryVO = new UpgradeConfigEntryVO();
        entryVO.setBillId(configVO.getBillId());
        entryVO.setBizObj(configVO.getBizObj());
        entryVO.setEntryId(configVO.getEntryId());
        entryVO.setDataStartDate(dataBeginDate);
        entryVO.setDataEndTime(dataEndDate);

        entryVO.setCreateUpgradeTask(configVO.isCreateUpgradeTask());
        entryVO.setFirst(configVO.isFirst());
        entryVO.setTableName(configVO.getTableName());
        entryVO.setSeq(seq++);
        entryVO.setUpgradePlugin(configVO.isUpgradePlugin());
        return entryVO;
    }

    /**
     * @return 是否通过 sql 查询待升级单据id，列出的旧插件仍使用 QFilter 查询
     */
    public boolean isNewVersion() {
        // Matches the exact runtime class name, so a subclass of a listed handler is still treated
        // as new and uses the SQL path.
        String className = this.getClass().getName();
        return !"kd.fi.ap.mservice.upgrade.BusApSrcBizDateUpgradeHandle".equals(className)
            && !"kd.fi.ar.mservice.upgrade.ArRevcfmBillBaseUnitUpgradeHandle".equals(className)
            && !"kd.fi.arapcommon.unittest.scene.upgrade.ArApUpgradeConfigDemoTest".equals(className)
            && !"kd.fi.ar.mservice.upgrade.BusArSrcBizDateUpgradeHandle".equals(className)
            && !"kd.fi.ap.mservice.upgrade.BusBillInvoicedAmtDispatch".equals(className)
            && !"kd.fi.ap.mservice.upgrade.FinApBillCurrencyUpgradeHandle".equals(className)
            && !"kd.fi.ar.mservice.upgrade.BusArBillInvoicedAmtDispatch".equals(className);
    }

    @Deprecated
    public QFilter getQFilter() {
        return null;
    }

    /**
     * Raw SQL condition that queryBillIdSql appends after " and " when it is non-empty; null or
     * empty adds nothing.
     */
    public String getQueryFilter() {
        return null;
    }

    /**
     * Column used for both date bounds in the SQL path.
     */
    public String getDateFieldName() {
        return "fbizdate";
    }

    /**
     * Runs once per batchExecute, before any slice is processed.
     */
    protected void initUpgradeArgs() {

    }

    public String getUpgradeEntryName() {
        return "";
    }

    /**
     * Receives at most UPGRADE_BILL_NUMBER ids per call, inside a new transaction, and under the
     * light lock unless the upgrade is a plugin upgrade. Throwing marks the slice FAILED and rolls
     * back the batch.
     */
    protected abstract void upgrade(List<Long> billIds);

    /**
     * The lower bound is always present, and the upper bound only when the slice has an end. The
     * open-ended first-run slice therefore becomes "select fid from <table> where fbizdate >=
     * '<begin>'" plus any subclass filter.
     */
    protected String queryBillIdSql(UpgradeConfigEntryVO entryVO) {
        String beginDate = DateUtils.formatString(entryVO.getDataStartDate(), "yyyy-MM-dd HH:mm:ss");
        String filterSql = "select fid from " + entryVO.getTableName() + " where " + getDateFieldName() + " >= '"
            + beginDate + "'";
        if (entryVO.getDataEndTime() != null) {
            String endDate = DateUtils.formatString(entryVO.getDataEndTime(), "yyyy-MM-dd HH:mm:ss");
            filterSql += " and " + getDateFieldName() + " <= '" + endDate + "'";
        }

        if (!ObjectUtils.isEmpty(getQueryFilter())) {
            filterSql += " and " + getQueryFilter();
        }

        return filterSql;
    }

}
