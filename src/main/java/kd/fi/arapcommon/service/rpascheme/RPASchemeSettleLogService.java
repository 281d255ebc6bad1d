/*
 * Creates and updates one settlement progress record per organization and rule. newSettleLog
 * returns the saved record, which the other methods then update: updateCount and updateProgress as
 * batches run, catchException or updateSuccess for the outcome, and updateProgressComplete at the
 * end. Every update writes through save, which first re-reads the stored stop flag, so a stop
 * written elsewhere is not overwritten by the in-memory copy.
 */
package kd.fi.arapcommon.service.rpascheme;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * RPA智能结算进度日志：每个组织、每条结算规则一条日志，记录执行状态、单据数、结算金额及异常信息。
 * <p>
 * 执行状态 executestate：1 执行中，0 已中止（中止操作写入），2 执行完成；isstop 为 "1" 表示用户已中止执行。
 * 日志每次更新都在独立事务中保存，结算事务回滚不影响进度记录。
 */
public class RPASchemeSettleLogService {

    /** 执行中 */
    private static final String STATE_EXECUTING = "1";
    /** 已中止 */
    private static final String STATE_STOPPED = "0";
    /** 执行完成 */
    private static final String STATE_DONE = "2";

    /**
     * exceptioninfo keeps at most 255 characters of the text, while the full accumulated text
     * stays in exceptioninfo_tag.
     */
    private static final int EXCEPTION_INFO_LENGTH = 255;

    private RPASchemeSettleLogService() {
    }

    /**
     * 创建结算进度日志
     *
     * @param scheme 结算方案
     * @param orgId 结算组织id
     * @param ruleEntry 结算规则分录
     * @param logEntity 日志实体标识
     * @param isManual 是否手工执行
     * @return 已保存的日志
     */
    public static DynamicObject newSettleLog(DynamicObject scheme, long orgId, DynamicObject ruleEntry, String logEntity, boolean isManual) {
        DynamicObject settleLog = BusinessDataServiceHelper.newDynamicObject(logEntity);
        settleLog.set("schemeid", scheme.getPkValue());
        settleLog.set("schemenumber", scheme.getString("number"));
        settleLog.set("org", orgId);
        settleLog.set("settlerelation", ruleEntry.getString("settlerelation"));
        settleLog.set("mainbillentity", ruleEntry.getString("mainbill"));
        settleLog.set("asstbillentity", ruleEntry.getString("asstbill"));
        settleLog.set("ismanual", isManual);
        settleLog.set("executor", RequestContext.get().getCurrUserId());
        settleLog.set("starttime", new Date());
        settleLog.set("createtime", new Date());
        // A new log starts as executing and not stopped, with every count and amount at zero, so
        // the later additions in updateCount and updateProgress start from a defined value.
        settleLog.set("executestate", STATE_EXECUTING);
        settleLog.set("isstop", "0");
        settleLog.set("issuccess", Boolean.FALSE);
        settleLog.set("isexception", Boolean.FALSE);
        settleLog.set("maincount", 0);
        settleLog.set("mainentrycount", 0);
        settleLog.set("asstcount", 0);
        settleLog.set("asstentrycount", 0);
        settleLog.set("mainexecutedcount", 0);
        settleLog.set("asstexecutedcount", 0);
        settleLog.set("settlerecordcount", 0);
        settleLog.set("mainsettleamt", BigDecimal.ZERO);
        settleLog.set("asstsettleamt", BigDecimal.ZERO);
        save(settleLog);
        return settleLog;
    }

    /**
     * 累加待结算的主从单据数及分录数
     */
    public static void updateCount(DynamicObject settleLog, int mainCount, int mainEntryCount, int asstCount, int asstEntryCount) {
        // Adds to the stored totals, so one call per batch sums them; for example, batches with 3
        // and 2 main bills leave maincount at 5.
        settleLog.set("maincount", settleLog.getInt("maincount") + mainCount);
        settleLog.set("mainentrycount", settleLog.getInt("mainentrycount") + mainEntryCount);
        settleLog.set("asstcount", settleLog.getInt("asstcount") + asstCount);
        settleLog.set("asstentrycount", settleLog.getInt("asstentrycount") + asstEntryCount);
        save(settleLog);
    }

    /**
     * 更新结算进度
     *
     * @param mainExecutedCount 至今已执行的主单据数
     * @param asstExecutedCount 至今已执行的从单据数
     * @param settleRecordCount 本批新增的结算记录数
     * @param mainSettleAmt 本批主方结算金额
     * @param asstSettleAmt 本批从方结算金额
     */
    public static void updateProgress(DynamicObject settleLog, int mainExecutedCount, int asstExecutedCount, int settleRecordCount,
        BigDecimal mainSettleAmt, BigDecimal asstSettleAmt) {
        // The executed counts are overwritten with the caller's running totals, while the record
        // count and amounts are added per batch; a null amount adds zero.
        settleLog.set("mainexecutedcount", mainExecutedCount);
        settleLog.set("asstexecutedcount", asstExecutedCount);
        settleLog.set("settlerecordcount", settleLog.getInt("settlerecordcount") + settleRecordCount);
        settleLog.set("mainsettleamt", settleLog.getBigDecimal("mainsettleamt").add(mainSettleAmt == null ? BigDecimal.ZERO : mainSettleAmt));
        settleLog.set("asstsettleamt", settleLog.getBigDecimal("asstsettleamt").add(asstSettleAmt == null ? BigDecimal.ZERO : asstSettleAmt));
        save(settleLog);
    }

    /**
     * 标记执行成功
     */
    public static void updateSuccess(DynamicObject settleLog) {
        // Only sets the success flag; catchException clears it again, so a later exception
        // overrides an earlier success.
        settleLog.set("issuccess", Boolean.TRUE);
        save(settleLog);
    }

    /**
     * 记录异常信息：多次记录时依次追加
     *
     * @param message 异常信息
     */
    public static void catchException(DynamicObject settleLog, String message) {
        String text = message == null ? "" : message;
        String old = settleLog.getString("exceptioninfo_tag");
        // Joins with a newline, so stored "timeout" plus "deadlock" gives "timeout\ndeadlock", and
        // a null message adds an empty line after existing text.
        String all = old == null || old.isEmpty() ? text : old + "\n" + text;
        settleLog.set("isexception", Boolean.TRUE);
        settleLog.set("issuccess", Boolean.FALSE);
        settleLog.set("exceptioninfo_tag", all);
        // Once the joined text passes 255 characters, exceptioninfo keeps the first 255, so later
        // messages may appear only in exceptioninfo_tag.
        settleLog.set("exceptioninfo", all.length() > EXCEPTION_INFO_LENGTH ? all.substring(0, EXCEPTION_INFO_LENGTH) : all);
        save(settleLog);
    }

    /**
     * 结算是否已被中止：读取已保存的中止标识
     */
    public static boolean isStop(DynamicObject settleLog) {
        // Queries the database by id instead of reading the in-memory field, so a stop saved by
        // another operation is seen; a record that is not found counts as not stopped.
        DynamicObject stored = QueryServiceHelper.queryOne(settleLog.getDataEntityType().getName(), "id,isstop",
            new QFilter[]{new QFilter("id", "=", settleLog.getPkValue())});
        return stored != null && "1".equals(stored.getString("isstop"));
    }

    /**
     * 执行结束：记录结束时间；未被中止的日志置为执行完成
     */
    public static void updateProgressComplete(DynamicObject settleLog) {
        settleLog.set("endtime", new Date());
        // A stopped log keeps its state, and save below re-checks the stop flag and writes state 0
        // for it.
        if (!isStop(settleLog)) {
            settleLog.set("executestate", STATE_DONE);
        }
        save(settleLog);
    }

    /**
     * 独立事务保存日志；用户已中止的日志保留中止状态
     */
    private static void save(DynamicObject settleLog) {
        // A log whose id is null or 0 skips the lookup; otherwise a stored stop forces isstop 1
        // and state 0 onto this copy before it is written.
        if (settleLog.getPkValue() != null && settleLog.getLong("id") != 0L && isStop(settleLog)) {
            settleLog.set("isstop", "1");
            settleLog.set("executestate", STATE_STOPPED);
        }
        try (TXHandle tx = TX.requiresNew("rpasettlelog")) {
            SaveServiceHelper.save(new DynamicObject[]{settleLog});
        }
    }
}
