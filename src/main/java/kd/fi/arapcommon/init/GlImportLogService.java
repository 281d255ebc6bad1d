/*
 * Keeps a running log of one execution of a general-ledger import scheme. newImportLog must run
 * first to create and save the log. The update methods then change that same in-memory object and
 * save it again each time, so callers must keep passing the returned instance. Each save opens its
 * own requiresNew transaction.
 */
package kd.fi.arapcommon.init;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 总账取数日志（ar_glimportlog）：一次方案执行一条日志，分录按实体记录成功单据数。
 * 日志每次更新都在独立事务中保存，取数失败回滚时日志仍保留。
 */
public class GlImportLogService {

    private static final String LOG_ENTITY = "ar_glimportlog";

    /**
     * Maximum length kept in the errorinfo summary field.
     */
    private static final int ERROR_INFO_LENGTH = 255;

    /** 执行中 */
    private static final String STATUS_EXECUTING = "1";
    /** 执行完成 */
    private static final String STATUS_DONE = "2";

    private GlImportLogService() {
    }

    /**
     * 创建取数日志
     *
     * @param scheme 总账取数方案
     * @param userId 执行人
     * @return 已保存的日志
     */
    public static DynamicObject newImportLog(DynamicObject scheme, long userId) {
        DynamicObject importLog = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        importLog.set("schemeid", scheme.getPkValue());
        importLog.set("appid", scheme.getString("appid"));
        // The organization is copied from the scheme's use organization, and the status starts as
        // executing.
        importLog.set("org", scheme.getDynamicObject("useorg"));
        importLog.set("executor", userId);
        importLog.set("starttime", new Date());
        importLog.set("executestatus", STATUS_EXECUTING);
        // The log is saved at once so it exists before any import step runs.
        save(importLog);
        return importLog;
    }

    /**
     * 记录某个实体的成功单据数：已有该实体的分录时累加
     *
     * @param importLog 取数日志
     * @param entityKey 单据实体标识
     * @param count 成功单据数
     */
    public static void updateSuccDataCount(DynamicObject importLog, String entityKey, int count) {
        DynamicObjectCollection entries = importLog.getDynamicObjectCollection("entryentity");
        DynamicObject target = null;
        for (DynamicObject entry : entries) {
            // Entries match on e_entitykey; a null entityKey never matches, so each such call adds
            // a new entry row.
            if (entityKey != null && entityKey.equals(entry.getString("e_entitykey"))) {
                target = entry;
                break;
            }
        }
        if (target == null) {
            target = entries.addNew();
            target.set("e_entitykey", entityKey);
            // Starting a new entry at zero lets the addition below treat new and existing entries
            // alike.
            target.set("e_succcount", 0);
        }
        target.set("e_succcount", target.getInt("e_succcount") + count);
        // The header succcount adds up across all entities; for example, counts 3 then 2 for one
        // entity give 5 on that entry and 5 on the header.
        importLog.set("succcount", importLog.getInt("succcount") + count);
        save(importLog);
    }

    /**
     * 记录错误信息：完整信息存入大文本，摘要截取前 255 个字符
     */
    public static void updateErrorInfo(DynamicObject importLog, String errorInfo) {
        String text = errorInfo == null ? "" : errorInfo;
        importLog.set("errorinfo_tag", text);
        // For example, a 300-character message keeps all 300 characters in errorinfo_tag and the
        // first 255 in errorinfo.
        importLog.set("errorinfo", text.length() > ERROR_INFO_LENGTH ? text.substring(0, ERROR_INFO_LENGTH) : text);
        // Null or empty input empties both fields and sets isexception to false.
        importLog.set("isexception", !text.isEmpty());
        save(importLog);
    }

    /**
     * 取数结束：记录结束时间并置为执行完成
     */
    public static void updateProgressComplete(DynamicObject importLog) {
        importLog.set("endtime", new Date());
        importLog.set("executestatus", STATUS_DONE);
        save(importLog);
    }

    private static void save(DynamicObject importLog) {
        try (TXHandle tx = TX.requiresNew("glimportlog")) {
            SaveServiceHelper.save(new DynamicObject[]{importLog});
        }
    }
}
