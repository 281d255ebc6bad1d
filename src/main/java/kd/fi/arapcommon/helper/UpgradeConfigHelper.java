/*
 * Prepares and tracks data-upgrade tasks for an AP/AR business object. It counts the recent rows
 * to pick a batching interval, builds an UpgradeConfigVO from a BatchUpdateParam, and hands it to
 * the named plugin's batchExecute, either on the calling thread or on a thread pool. The task
 * header row in t_arap_upgradeconfig and its entry rows in t_arap_upgradeentry are written by the
 * helper methods below. Each status write runs in its own new transaction, logs any exception and
 * swallows it, so a failed bookkeeping write never reaches the caller. isHistoryBill and
 * getUpgradeTime compare or parse date strings kept in StdConfig.
 */
package kd.fi.arapcommon.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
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
import kd.bos.threads.ThreadPools;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.enums.UpgradeDataIntervalEnum;
import kd.fi.arapcommon.enums.UpgradeDataRangeEnum;
import kd.fi.arapcommon.enums.UpgradeExecuteStatusEnum;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradeHandle;
import kd.fi.arapcommon.service.upgrade.IUpgradeHandle;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.vo.BatchUpdateParam;
import kd.fi.arapcommon.vo.UpgradeConfigEntryVO;
import kd.fi.arapcommon.vo.UpgradeConfigVO;

/**
 * A static-only utility; the logger is its only state, so its methods can be called from any
 * thread, including the pooled workers started by batchExecute.
 */
public class UpgradeConfigHelper {
    private static final Log logger = LogFactory.getLog(UpgradeConfigHelper.class);
    /**
     * Counts the rows dated at or after DateUtils.getLastDay(dataEndTime, 31) and maps that count
     * to a batching interval. A non-empty StdConfig value "UpgradeConfigDataCount" replaces the
     * real count; it must parse as an int, or parseInt throws NumberFormatException.
     */
    public static UpgradeDataIntervalEnum getIntervalByDataCount(UpgradeConfigVO configVO){
        if(configVO == null || ObjectUtils.isEmpty(configVO.getBizObj()) || ObjectUtils.isEmpty(configVO.getPlugin())){
            // 当前插件不能为空，否则无法确定执行哪个插件，不能为空。
            throw new KDBizException(ResManager.loadKDString("参数存在问题，请确认相应入参值是否正确。", "UpgradeConfigHelper_0", "fi-arapcommon", new Object[0]));
        }
        DataSet queryDataCount;
        // The plugin is created from its class name and must be an AbstractUpgradeHandle here,
        // while batchExecute only needs an IUpgradeHandle.
        AbstractUpgradeHandle upgradeService = TypesContainer.createInstance(configVO.getPlugin());
        String upgradeEntryName = upgradeService.getUpgradeEntryName();
        // A new-version plugin supplies raw table and column names for SQL, while an old-version
        // plugin is queried through the ORM by business object.
        if(upgradeService.isNewVersion()){ // 新版本的业务类逻辑方法 需要拼装sql 动态查数据。
            String queryFilter = upgradeService.getQueryFilter();
            String querySql;
            if(ObjectUtils.isEmpty(upgradeEntryName)){
                // With table t_x and date field fbizdate, this gives "select count(1) from t_x
                // where fbizdate >= ?".
                querySql = "select count(1) from "+ configVO.getTableName()+" where "+ upgradeService.getDateFieldName()+" >= ?";
            }else{
                // With an entry table, entry rows are counted through their header's date, so the
                // result column is labelled count(b.fentryid) instead of count(1).
                querySql = "select count(b.fentryid) from "+ upgradeEntryName + " b left join "+configVO.getTableName() +" a on b.fid = a.fid  where a."+upgradeService.getDateFieldName() +" >= ?";
            }
            if(!ObjectUtils.isEmpty(queryFilter)){ // 说明配置有业务过滤条件
                // The plugin's filter is appended as-is after an "and", so it must be a SQL
                // predicate written in terms of these table names or the aliases a and b.
                querySql += (" and " + queryFilter) ;
            }
            Date lastMonth = DateUtils.getLastDay(configVO.getDataEndTime(),31);
            // This count uses the "fi" route, while every task-table statement in this class uses
            // DBRouteConst.AP.
            queryDataCount = DB.queryDataSet("querydatacount", new DBRoute("fi"), querySql, new Object[]{lastMonth});
        }else{// 旧版逻辑方法走QFilter 查数据
            Date lastMonth = DateUtils.getLastDay(configVO.getDataEndTime(),31);
            // The old path always filters on the ORM field bizdate; getDateFieldName is not used
            // here.
            QFilter filter = new QFilter("bizdate", ">=", lastMonth);
            filter = upgradeService.getQFilter() == null ? filter :filter.and(upgradeService.getQFilter());
            queryDataCount = QueryServiceHelper.queryDataSet("querydatacount", configVO.getBizObj(),"count(1)",new QFilter[]{filter},"");
        }
        // Reads the single row of the count query; the column label chosen must match the
        // expression selected above, or the lookup fails.
        int count = queryDataCount.next().getInteger(ObjectUtils.isEmpty(upgradeEntryName) ? "count(1)" : "count(b.fentryid)");
        String unRealDataCount =  StdConfig.get("UpgradeConfigDataCount");
        if(!ObjectUtils.isEmpty(unRealDataCount)){
            count = Integer.parseInt(unRealDataCount);
        }
        // The enum turns the count into a bucket; batchParamToConfigVO acts on LITTLE, MANY and
        // OVERMUCH.
        return UpgradeDataIntervalEnum.getIntervalByDataCount(count);
    }

    /**
     * Replaces any existing task for the same plugin, then runs the upgrade. It may also queue a
     * second asynchronous run for the range that ends at the stop date.
     */
    public static void batchExecute(BatchUpdateParam paramVO){
        UpgradeConfigVO configVO = batchParamToConfigVO(paramVO);
        if(configVO == null || ObjectUtils.isEmpty(configVO.getBizObj()) || ObjectUtils.isEmpty(configVO.getPlugin())){
            // 当前插件不能为空，否则无法确定执行哪个插件，不能为空。
            throw new KDBizException(ResManager.loadKDString("参数存在问题，请确认相应入参值是否正确。", "UpgradeConfigHelper_0", "fi-arapcommon", new Object[0]));
        }
        // 先去查询任务表有没有数据
        DataSet dataSet = DB.queryDataSet("queryIsExist", DBRouteConst.AP, "select fid from t_arap_upgradeconfig where fplugin = ?;", new Object[]{paramVO.getPlugin()});
        // Only the first fid returned for the plugin is deleted, header first and then its
        // entries.
        if(dataSet.hasNext()){
            Long id = dataSet.next().getLong("fid");
            // 直接删除头跟分录
            DB.execute(DBRouteConst.AP,"delete from t_arap_upgradeconfig where fid = ?",new Object[]{id});
            DB.execute(DBRouteConst.AP,"delete from t_arap_upgradeentry where fid = ?",new Object[]{id});
        }
        IUpgradeHandle upgradeService = TypesContainer.createInstance(configVO.getPlugin());
        // batchParamToConfigVO may already have set onlyInsertConfig to true for OVERMUCH data, so
        // this branch can run even when the caller passed false. The header is written first so
        // that configVO carries its billId into the worker thread.
        if(paramVO.isOnlyInsertConfig()){ // 先保存任务配置，再异步执行升级逻辑
            updateUpgradeTask(configVO);
            ThreadPools.executeOnceIncludeRequestContext("UpgradeConfigHelper.upgrade", () -> {
                logger.info("executeOnceIncludeRequestContext to execute");
                upgradeService.batchExecute(configVO);
            });
        }else{ // 直接在当前线程执行
            // On this path no header row is created here; configVO goes straight to the plugin.
            upgradeService.batchExecute(configVO);
        }
        // 截止日期之后的剩余数据再异步跑一遍
        if(configVO.getStopDate() != null){
            UpgradeConfigVO upgradeConfigVO = new UpgradeConfigVO();
            upgradeConfigVO.setBillId(configVO.getBillId());
            upgradeConfigVO.setDataStartDate(configVO.getDataStartDate());
            upgradeConfigVO.setDataEndTime(configVO.getStopDate());
            upgradeConfigVO.setBizObj(configVO.getBizObj());
            upgradeConfigVO.setIntervalDays(configVO.getIntervalDays());
            upgradeConfigVO.setPlugin(configVO.getPlugin());
            // Both flags are false, so if this copy reaches updateUpgradeTask, that method updates
            // the row named by billId instead of inserting a new one.
            upgradeConfigVO.setFirst(false);
            upgradeConfigVO.setCreateUpgradeTask(false);
            // This job runs on the pool concurrently with the caller, which returns without
            // waiting for it.
            ThreadPools.executeOnceIncludeRequestContext("UpgradeConfigHelper.upgrade", () -> {
                logger.info("executeOnceIncludeRequestContext to execute");
                upgradeService.batchExecute(upgradeConfigVO);
            });
        }
    }

    /**
     * Builds the config from the request and sizes the data. It has a side effect: OVERMUCH data
     * sets onlyInsertConfig on the given paramVO. It returns null only when paramVO is empty.
     */
    public static UpgradeConfigVO batchParamToConfigVO(BatchUpdateParam paramVO){
        if(ObjectUtils.isEmpty(paramVO)){
            return null;
        }
        UpgradeConfigVO configVO = new UpgradeConfigVO();
        configVO.setBizObj(paramVO.getBizObj());
        configVO.setPlugin(paramVO.getPlugin());
        configVO.setFirst(true);
        configVO.setDataEndTime(paramVO.getDateEndTime());
        configVO.setUpgradePlugin(paramVO.isUpgradePlugin());
        // 获得当前业务对象对应的实体表名称
        String tableName = MetadataServiceHelper.getDataEntityType(configVO.getBizObj()).getAlias();
        configVO.setTableName(tableName);
        // 获取该业务对象当前所处的分批处理区间
        UpgradeDataIntervalEnum intervalEnum = getIntervalByDataCount(configVO);
        configVO.setIntervalDays(intervalEnum.getInterval());
        // 数据量过大时只插入配置任务
        if(UpgradeDataIntervalEnum.OVERMUCH == intervalEnum ){
            paramVO.setOnlyInsertConfig(true);
        }
        // 数据量少时直接升级全部范围的数据
        UpgradeDataRangeEnum upgradeDataRange = UpgradeDataIntervalEnum.LITTLE == intervalEnum ? UpgradeDataRangeEnum.ALL : paramVO.getUpgradeDataRange();
        configVO.setDataStartDate(DateUtils.getLastDay(DateUtils.getDataFormat(new Date(),true),upgradeDataRange.getValue()));
        // 只插入配置的任务不需要下面的逻辑
        if(paramVO.isOnlyInsertConfig()){
            return configVO;
        }
        if(UpgradeDataIntervalEnum.MANY == intervalEnum){
            // 数据量较多时设置截止日期，剩余数据另行异步执行
            configVO.setStopDate(DateUtils.getLastDay(DateUtils.getDataFormat(new Date(),false),30));
        }
        return configVO;
    }

    /**
     * Returns the earliest startdate of ap_init when the entity key starts with "ap", and of
     * ar_init otherwise. It returns null for an empty key or when no init row exists.
     */
    @Deprecated
    public static Date getEarlyEnableDate(String entity){
        if(ObjectUtils.isEmpty(entity)){
            return null;
        }
        String init = entity.startsWith("ap") ? "ap_init" : "ar_init";
        DataSet initDataSet = QueryServiceHelper.queryDataSet("queryealardate", init, "startdate", null, "startdate asc",1);
        if(!initDataSet.hasNext()){
            return null;
        }
        return initDataSet.next().getDate("startdate");
    }
    /**
     * Works in one of two modes. A new task gets a header row inserted with WAIT status and its
     * generated id stored as billId. An existing task with a non-zero billId is marked DOING under
     * the current trace and user. The two blocks never both run in one call.
     */
    public static void updateUpgradeTask(UpgradeConfigVO configVO){
        if(configVO.isCreateUpgradeTask()){
            long billId = DB.genLongId("t_arap_upgradeconfig");
            // 新建升级任务记录
            Object[] param = new Object[14];
            param[0] = billId;
            // The pattern pads milliseconds to four digits; the timestamp serves as the bill
            // number.
            param[1] = new SimpleDateFormat("yyyyMMddHHmmssSSSS").format(new Date());
            param[2] = "C";
            param[3] = UpgradeExecuteStatusEnum.WAIT.getValue();
            param[4] = configVO.getPlugin();
            param[5] = configVO.getIntervalDays();
            param[6] = configVO.getBizObj();
            if(configVO.getDataStartDate() != null){
                param[7] = new java.sql.Date(configVO.getDataStartDate().getTime());
            }
            // Prefers stopDate, so a MANY task records the end of its main run rather than the
            // full range.
            Date dataEndTime = configVO.getStopDate() == null ? configVO.getDataEndTime() : configVO.getStopDate();
            param[8] = new java.sql.Date(dataEndTime.getTime());
            param[9] = RequestContext.get().getTraceId();
            // The same current user is written as both executor and creator.
            param[10] = RequestContext.get().getCurrUserId();
            param[11] = RequestContext.get().getCurrUserId();
            param[12] = new java.sql.Date(new Date().getTime());
            param[13] = Boolean.TRUE;
            // If the insert fails, the exception is only logged and billId keeps its old value, so
            // a billId of 0 tells later steps to skip this task.
            try(TXHandle tx = TX.requiresNew("createNewUpgradeTask")) {
                try {
                    String insertSql = "insert into t_arap_upgradeconfig(fid,fbillno,fbillstatus,fexecutestatus,fplugin,fintervaldays,fbizobj,fdatestarttime,fdateendtime,ftraceid,fexecutorid,fcreatorid,fcreatetime,fisdefault) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
                    DB.execute(DBRouteConst.AP, insertSql, param);
                    configVO.setBillId(billId);
                }catch (Exception exc){
                    logger.info("UpgradeConfigHelper : " +exc.getMessage());
                    tx.markRollback();
                }
            }
        }
        // A billId of 0 means no header row exists, so there is nothing to update.
        if(!configVO.isCreateUpgradeTask() && configVO.getBillId() != 0L){
            try(TXHandle tx = TX.requiresNew("updateUpgradeTask")) {
                try {
                    String sql = "update t_arap_upgradeconfig set fexecutestatus = ?,ftraceid = ?,fexecutorid=? where fid = ?;";
                    DB.execute(DBRouteConst.AP, sql, new Object[]{UpgradeExecuteStatusEnum.DOING.getValue(), RequestContext.get().getTraceId(), RequestContext.get().getCurrUserId(),configVO.getBillId()});
                }catch (Exception exc){
                    logger.info("UpgradeConfigHelper : " +exc.getMessage());
                    tx.markRollback();
                }
            }
        }
    }

    /**
     * Inserts entry rows for the given entries. Ids are allocated for the whole list and matched
     * by list index, so a skipped entry leaves its id unused.
     */
    public static void createUpgradeTaskEntry(List<UpgradeConfigEntryVO> entryVOList){
        if(ObjectUtils.isEmpty(entryVOList)){
            return;
        }
        List<Object[]> params = new ArrayList<>(entryVOList.size());
        long[] entryIds = DB.genLongIds("t_arap_upgradeentry", entryVOList.size());
        for (int i = 0;i < entryVOList.size();i++){
            UpgradeConfigEntryVO entryVO = entryVOList.get(i);
            // Skipping entries that already have an id makes repeated calls on the same list
            // insert nothing twice.
            if(entryVO.getEntryId() != 0L || entryVO.getBillId() == 0L){
                // 已有分录ID或没有单据ID的分录直接跳过
                continue;
            }
            Object[] param = new Object[7];
            param[0] = entryVO.getBillId();
            param[1] = entryIds[i];
            // The new id is written back into the VO so that later entry updates can find the row.
            entryVO.setEntryId(entryIds[i]);
            Date dataStartDate = entryVO.getDataStartDate();
            if(dataStartDate != null){
                param[2] = new java.sql.Date(dataStartDate.getTime());
            }
            Date dataEndTime = entryVO.getDataEndTime();
            if(dataEndTime != null){
                param[3] = new java.sql.Date(dataEndTime.getTime());
            }
            param[4] = UpgradeExecuteStatusEnum.WAIT.getValue();
            param[5] = entryVO.getSeq();
            // The upgrade-plugin flag is true only for the first entry of a newly created task.
            param[6] = entryVO.isFirst()&& entryVO.isCreateUpgradeTask() ;
            params.add(param);
        }
        if(!params.isEmpty()){
            try(TXHandle tx = TX.requiresNew("createUpgradeTaskEntry")) {
                try {
                    String sql = "insert into t_arap_upgradeentry(fid,fentryid,fdatastartdate,fdataenddate,fexecutestatus,fseq,fisupgradeplugin) values(?,?,?,?,?,?,?);";
                    // All rows go in one batch inside one new transaction, so either every row is
                    // stored or, after the failure is logged, none is.
                    DB.executeBatch(DBRouteConst.AP, sql, params);
                }catch (Exception exc){
                    logger.info("UpgradeConfigHelper : " +exc.getMessage());
                    tx.markRollback();
                }
            }
        }
    }

    /**
     * Marks an entry as started. It adds one to its execution count, stamps the start time and the
     * trace, and clears the end time and exception fields left by any earlier run.
     */
    public static void updateUpgradeTaskEntry(UpgradeConfigEntryVO entryVO){
        if(entryVO == null || entryVO.getEntryId() == 0L){
            // 没有分录ID时无需更新
            return;
        }
        // 更新执行时间跟状态
        List<Object> params = new ArrayList<>(8);
        params.add(new Date());
        params.add(entryVO.getExecuteStatus());
        params.add(RequestContext.get().getTraceId());
        params.add(entryVO.getEntryId());
        try(TXHandle tx = TX.requiresNew("updateUpgradeTaskEntry")) {
            try {
                // The exception fields are reset to a single space, not to null.
                String sql = "update t_arap_upgradeentry set fexecutetimes = fexecutetimes + 1,ftaskstartdate = ?,fexecutestatus = ?,ftraceid=?,ftaskenddate=null,fexceptioninfo=' ',fexceptioninfo_tag = ' ' where fentryid = ?;";
                DB.execute(DBRouteConst.AP, sql, params.toArray(new Object[0]));
            }catch (Exception exc){
                logger.info("UpgradeConfigHelper : " +exc.getMessage());
                tx.markRollback();
            }
        }
    }

    /**
     * Records the outcome of an entry: end time, final status, and the exception text with its
     * tag.
     */
    public static void updateUpgradeTaskEntryAfterExecute(UpgradeConfigEntryVO entryVO){
        if(entryVO == null || entryVO.getEntryId() == 0L){
            // 没有分录ID时无需更新
            return;
        }
        try(TXHandle tx = TX.requiresNew("updateUpgradeTaskEntryAfterExecute")) {
            try {
                String updateEntry = "update t_arap_upgradeentry set ftaskenddate = ? ,fexecutestatus = ?,fexceptioninfo=?,fexceptioninfo_tag = ? where fentryid = ?;";
                DB.execute(DBRouteConst.AP,updateEntry,new Object[]{new Date(),entryVO.getExecuteStatus(),entryVO.getExceptionInfo(),entryVO.getExceptionInfoTag(),entryVO.getEntryId()});
            }catch (Exception exc){
                logger.info("UpgradeConfigHelper : " +exc.getMessage());
                tx.markRollback();
            }
        }
    }
    /**
     * Derives the header's final status from its entries. Tasks with no header id are skipped, as
     * are configs still marked to create their task, which are new headers.
     */
    public static void updateUpgradeTaskHeadAfterExecute(UpgradeConfigVO configVO){
        if(configVO == null || configVO.getBillId() == 0L || configVO.isCreateUpgradeTask()){
            return;
        }
        // 根据分录任务更新头的执行状态
        try(TXHandle tx = TX.requiresNew("updateUpgradeTaskHeadAfterExecute")) {
            try {
                // 先查询所有分录的任务执行状态，如果有未完成的，那么头记录失败。如果所有分录都已完成，那么头的任务执行状态就是完成
                String sql = "select fentryid from t_arap_upgradeentry where fid = ? and fexecutestatus <> ?;";
                DataSet dataSet = DB.queryDataSet("queryErrorEntry",DBRouteConst.AP, sql, new Object[]{configVO.getBillId(),UpgradeExecuteStatusEnum.DONE.getValue()});
                String executeStatus = null;
                // Any entry whose status is not DONE, including ones still WAIT or DOING, marks
                // the header FAILED. A header with no entries at all becomes DONE.
                if(dataSet.hasNext()){
                    executeStatus = UpgradeExecuteStatusEnum.FAILED.getValue();
                }else{
                    executeStatus = UpgradeExecuteStatusEnum.DONE.getValue();
                }
                String updateHead = "update t_arap_upgradeconfig set fexecutestatus = ? where fid = ?;";
                DB.execute(DBRouteConst.AP,updateHead,new Object[]{executeStatus,configVO.getBillId()});
            }catch (Exception exc){
                logger.info("UpgradeConfigHelper : " +exc.getMessage());
                tx.markRollback();
            }
        }
    }

    /**
     * Returns true only when the StdConfig value for key parses as "yyyy-MM-dd HH:mm:ss" and
     * createtime is strictly earlier. A bill created one second before that moment returns true;
     * one created at that exact moment returns false. A missing or unparseable value, or a null
     * createtime, gives false.
     */
    public static boolean isHistoryBill(String key,Date createtime){
        logger.info("UpgradeConfigHelper.isHistoryBill.key:"+key);
        boolean flag = false;
        String upgradeDateStr = StdConfig.get(key);
        if (EmptyUtils.isEmpty(upgradeDateStr)) {
            return false;
        }
        logger.info("UpgradeConfigHelper.isHistoryBill.upgradeDateStr:"+upgradeDateStr);
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date upgradeDate = null;
        try {
            upgradeDate = sdf.parse(upgradeDateStr);
        }catch (ParseException parseException){
            logger.error("UpgradeConfigHelper.isHistoryBill.context",parseException.getMessage());
        }

        if(upgradeDate == null){
            return false;
        }
        if(createtime != null && upgradeDate != null && createtime.before(upgradeDate)){
            flag = true;
        }

        return flag;
    }


    /**
     * Parses the StdConfig value for key with the same pattern through DateUtils.parseDate, and
     * returns null when no value is stored.
     */
    public static Date getUpgradeTime(String key){
        Object upgradedDate = StdConfig.get(key);
        return  upgradedDate == null ?  null : DateUtils.parseDate(String.valueOf(upgradedDate),"yyyy-MM-dd HH:mm:ss");
    }
}
