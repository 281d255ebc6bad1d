/*
 * Routes operation logging to OpLogServiceHelper. beginLog and endLog bracket a thread-scoped
 * BizLogger capture, so callers pair them with the same opKey. The add methods build OpLogInfo
 * records for service calls, their failures and ad-hoc operations. Inside an active transaction,
 * invocation and op logs are deferred to a commit listener that fires when the transaction ends,
 * committed or rolled back; outside one they are written immediately. Writing failures are caught
 * as Throwable and reported only at info level.
 */
package kd.fi.arapcommon.service.log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.service.helper.OpLogServiceHelper;
import kd.fi.arapcommon.service.helper.SettleLogHelper;

public class LogUtil
{
  private static Log logger = LogFactory.getLog(LogUtil.class);

  public static void beginLog(String opKey)
  {
    BizLogger.begin(opKey);
  }

  public static void beginLog(String opKey, String billEntity)
  {
    BizLogger.begin(opKey, billEntity);
  }

  /**
   * The data entities are logged first, on every call; the captured thread log is ended afterwards
   * and added only when it holds something.
   */
  public static void endLog(String opKey, DynamicObject[] dataEntity) {
    OpLogServiceHelper.addLog(opKey, dataEntity);

    BizLog curThreadLog = BizLogger.end(opKey);
    if ((curThreadLog == null) || (curThreadLog.isEmpty())) {
      return;
    }

    OpLogServiceHelper.addLog(curThreadLog, opKey);
  }

  /**
   * The result text goes after the stack-trace text that genInvokeLogInfo placed in the JSON
   * field.
   */
  public static void addInvokeLog(final String serviceName, final Object[] objects, final Object result, final boolean ignoreLogParam) {
    try {
      final OpLogInfo log = genInvokeLogInfo(serviceName, objects, ignoreLogParam);
      // The builder is kept and shared with the listener so the rollback flag can be appended to
      // the same text later.
      final StringBuilder sb = new StringBuilder(log.getObjJsonStr());
      sb.append("result:").append(result);
      sb.append('\n');
      log.setObjJsonStr(sb.toString());

      // Deferred logs always end with "rollbacked:true" or "rollbacked:false"; immediate ones
      // carry no flag.
      if (TX.inTX())
        TX.addCommitListener(new CommitListener() {
          public void onEnded(boolean rollbacked) {
            sb.append("rollbacked:").append(rollbacked);
            log.setObjJsonStr(sb.toString());
            OpLogServiceHelper.addLog(log);
          }
        });
      else
        OpLogServiceHelper.addLog(log);
    }
    catch (Throwable throwable)
    {
      logger.info("addInvokeLog exception:" + throwable);
    }
  }

  /**
   * The stack trace of the caught error replaces the call-site trace, and the log is written at
   * once even inside a transaction.
   */
  public static void addInvokeErrorLog(String serviceName, Object[] objects, Throwable e, boolean ignoreLogParam) {
    try {
      OpLogInfo logInfo = genInvokeLogInfo(serviceName, objects, ignoreLogParam);
      logInfo.setObjJsonStr(SettleLogHelper.getStackTraceMessage(e));
      OpLogServiceHelper.addLog(logInfo);
    } catch (Throwable throwable) {
      logger.info("addInvokeErrorLog exception:" + throwable);
    }
  }

  /**
   * Captures the first ten frames of the current thread's stack, which include this helper's own
   * frames, and numbers the arguments.
   */
  private static OpLogInfo genInvokeLogInfo(String serviceName, Object[] objects, boolean ignoreLogParam) {
    OpLogInfo logInfo = new OpLogInfo();
    StringBuilder stackTraceSb = new StringBuilder();
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    stackTraceSb.append("stackTrace--");
    for (int i = 0; i < 10; i++) {
      stackTraceSb.append(stackTrace[i]);
      stackTraceSb.append('\n');
    }
    stackTraceSb.append('\n');
    StringBuilder paramSb = new StringBuilder();
    // Arguments are numbered from zero; {"a", 5} gives "0:a\n1:5\n", and null arguments leave the
    // description empty.
    if (objects != null)
      for (int i = 0; i < objects.length; i++)
        paramSb.append(i).append(':').append(objects[i]).append('\n');
    logInfo
      .setOpName(serviceName)
      .setOpDescription(paramSb.toString())
      .setObjJsonStr(stackTraceSb.toString())
      .setIgnoreLogParam(ignoreLogParam);
    return logInfo;
  }

  /**
   * When billNo is empty by ObjectUtils.isEmpty, the operation number stands in as the bill
   * number; opDesc fills both the description and the JSON text.
   */
  public static void addOpLog(String entityName, Object billNo, String opNumber, String opDesc, boolean ignoreLogParam) {
    final OpLogInfo logInfo = new OpLogInfo();
    logInfo
      .setEntity(entityName)
      .setBillNo(ObjectUtils.isEmpty(billNo) ? opNumber : billNo.toString())
      .setOpName(opNumber)
      .setOpDescription(opDesc)
      .setObjJsonStr(opDesc)
      .setIgnoreLogParam(ignoreLogParam);
    try {
      if (TX.inTX())
        TX.addCommitListener(new CommitListener() {
          // The rollback flag is ignored, so the entry is written whether the transaction
          // committed or not.
          public void onEnded(boolean rollbacked) {
            OpLogServiceHelper.addLog(logInfo);
          }
        });
      else
        OpLogServiceHelper.addLog(logInfo);
    }
    catch (Throwable throwable)
    {
      logger.info("addOpLog exception:" + throwable);
    }
  }

  /**
   * Missing map values default to empty strings, and ignoreLogParam defaults to true. A
   * non-Boolean ignoreLogParam throws ClassCastException from this loop, which sits outside the
   * try and reaches the caller.
   */
  public static void addOpLog(List<Map<String, Object>> addLogList) {
    final List<OpLogInfo> logInfoList = new ArrayList<>(addLogList.size());
    for (Map<String, Object> addLog : addLogList) {
      Object entityName = addLog.get("entityName");
      if (entityName == null) {
        entityName = "";
      }
      Object billNo = addLog.get("billNo");
      if (billNo == null) {
        billNo = "";
      }
      Object opName = addLog.get("opName");
      if (opName == null) {
        opName = "";
      }
      Object opDesc = addLog.get("opDesc");
      if (opDesc == null) {
        opDesc = "";
      }
      Object objJsonStr = addLog.get("objJsonStr");
      if (objJsonStr == null) {
        objJsonStr = "";
      }
      Object ignoreLogParam = addLog.get("ignoreLogParam");
      if (ignoreLogParam == null) {
        ignoreLogParam = Boolean.valueOf(true);
      }
      OpLogInfo logInfo = new OpLogInfo();
      logInfo
        .setEntity(entityName.toString())
        .setBillNo(billNo.toString())
        .setOpName(opName.toString())
        .setOpDescription(opDesc)
        .setObjJsonStr(objJsonStr.toString())
        .setIgnoreLogParam(((Boolean)ignoreLogParam).booleanValue());
      logInfoList.add(logInfo);
    }
    try
    {
      // The whole batch is deferred or written as one list.
      if (TX.inTX())
        TX.addCommitListener(new CommitListener() {
          public void onEnded(boolean rollbacked) {
            OpLogServiceHelper.addLog(logInfoList);
          }
        });
      else
        OpLogServiceHelper.addLog(logInfoList);
    }
    catch (Throwable throwable)
    {
      logger.info("addOpLog exception:" + throwable);
    }
  }
}
