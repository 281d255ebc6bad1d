/*
 * Writes settlement progress to the application log and builds the scheme execution log record.
 * That record flows from newSettleLog4Scheme, which creates the unsaved header, through
 * newLogEntry, which appends rows to it, to saveSettleLog4Scheme, the only step that writes to the
 * database. The text methods build one string per block with \r\n line breaks and pass it to the
 * shared logger at info level.
 */
package kd.fi.arapcommon.service.helper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * Builds log text for settlement runs and keeps the settle-scheme execution log (header plus one
 * entry row per organization and rule). The log-text methods catch their own exceptions and only
 * log them, so a logging failure never breaks the settlement that called it.
 */
public class SettleLogHelper {

	/**
	 * Public and static, so any class can log through it.
	 */
	public static final Log logger = LogFactory.getLog(SettleLogHelper.class);

	/**
	 * The summary of the purchase-interface parameters is capped at this many rows.
	 */
	private static final int MAX_PARAM_LOG_ROWS = 101;

	/**
	 * Logs the main grid rows first, then the assistant rows, each as a header with the row count
	 * followed by one toString line per row.
	 */
	public static void logBeginSettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList, String settleRelation, SettleSchemeVO scheme, String settleType){
		try{
			// Relation and type are written as given, before either list is read.
			logger.info("-----结算关系:"+settleRelation+" 结算类型："+settleType+"-----");
			StringBuilder mainStr = new StringBuilder();
			mainStr.append(ResManager.loadKDString("--主方参与结算明细数据：", "SettleLogHelper_0", "fi-arapcommon", new Object[0])).append(mainList.size()).append(ResManager.loadKDString("条，具体信息：--", "SettleLogHelper_1", "fi-arapcommon", new Object[0])).append("\r\n");
			for(BillSettleVO main: mainList){
				mainStr.append(main).append("\r\n");
			}
			logger.info(mainStr.toString());

			StringBuilder asstStr = new StringBuilder();
			asstStr.append(ResManager.loadKDString("--辅方参与结算明细数据：", "SettleLogHelper_2", "fi-arapcommon", new Object[0])).append(asstList.size()).append(ResManager.loadKDString("条，具体信息：--", "SettleLogHelper_1", "fi-arapcommon", new Object[0])).append("\r\n");
			for(BillSettleVO asst: asstList){
				asstStr.append(asst).append("\r\n");
			}
			logger.info(asstStr.toString());
		}catch(Exception e){
			// Any exception, such as one from a null list, is only logged here, and the method
			// returns normally.
			logger.error(e);
		}
	}

	/**
	 * Logs the records about to be saved, numbered from 0, each followed by its entries.
	 */
	public static void logSettleRecord(List<SettleRecordVO> resultList){
		try{
			StringBuilder srStr = new StringBuilder();
			srStr.append(ResManager.loadKDString("--本次生成结算记录：", "SettleLogHelper_3", "fi-arapcommon", new Object[0])).append(resultList.size()).append(ResManager.loadKDString("条待保存，具体信息：--", "SettleLogHelper_4", "fi-arapcommon", new Object[0])).append("\r\n");
			appendSettleRecords(srStr, resultList);
			logger.info(srStr.toString());
		}catch(Exception e){
			logger.error(e);
		}
	}

	/**
	 * Same layout as logSettleRecord, but with the header used for un-settle.
	 */
	public static void logUnSettle(List<SettleRecordVO> resultList, SettleSchemeVO scheme){
		try{
			StringBuilder srStr = new StringBuilder();
			srStr.append(ResManager.loadKDString("--本次反结算记录：", "SettleLogHelper_5", "fi-arapcommon", new Object[0])).append(resultList.size()).append(ResManager.loadKDString("条，具体信息：--", "SettleLogHelper_1", "fi-arapcommon", new Object[0])).append("\r\n");
			// The scheme line appears only when a scheme is passed; the records follow in the same
			// layout used for saving.
			if (scheme != null) {
				srStr.append("scheme:").append(scheme).append("\r\n");
			}
			appendSettleRecords(srStr, resultList);
			logger.info(srStr.toString());
		}catch(Exception e){
			logger.error(e);
		}
	}

	private static void appendSettleRecords(StringBuilder srStr, List<SettleRecordVO> resultList) {
		// Record 0 prints as 0- followed by its main side, then the assistant label and one line
		// per entry. When entries are null, the label runs straight into the next record's index
		// with no line break.
		for(int i=0;i<resultList.size();i++){
			SettleRecordVO vo = resultList.get(i);
			srStr.append(i).append(ResManager.loadKDString("-结算记录主方：", "SettleLogHelper_6", "fi-arapcommon", new Object[0])).append(vo).append("\r\n");
			srStr.append(ResManager.loadKDString("结算记录辅方：", "SettleLogHelper_7", "fi-arapcommon", new Object[0]));
			List<SettleRecordEntryVO> entrys = vo.getEntrys();
			if (entrys != null) {
				for(SettleRecordEntryVO entry:entrys){
					srStr.append(entry).append("\r\n");
				}
			}
		}
	}

	public static void logInvokeScmcParam(List<Map<String, Object>> disposeList, boolean isSettle){
		try{
			String name  = isSettle? ResManager.loadKDString("结算", "SettleLogHelper_8", "fi-arapcommon", new Object[0]):ResManager.loadKDString("反结算", "SettleLogHelper_9", "fi-arapcommon", new Object[0]);
			StringBuilder paramStr = new StringBuilder();
			paramStr.append("-----").append(name).append(ResManager.loadKDString("调用采购接口参数集合中有", "SettleLogHelper_10", "fi-arapcommon", new Object[0])).append(disposeList.size()).append(ResManager.loadKDString("条信息：-----", "SettleLogHelper_11", "fi-arapcommon", new Object[0])).append("\r\n");
			// At most MAX_PARAM_LOG_ROWS rows, indices 0 to 100, go into the block, so a list of
			// 150 prints 101 rows.
			for(int i=0;i<disposeList.size() && i<MAX_PARAM_LOG_ROWS;i++){
				paramStr.append(disposeList.get(i)).append("\r\n");
			}
			logger.info(paramStr.toString());
			// The whole list is then logged again on one line, without the cap.
			logger.info("disposelist is :"+disposeList);
		}catch(Exception e){
			logger.error(e);
		}
	}

	/**
	 * The exception class and message on the first line, then one stack frame per line.
	 */
	public static String getStackTraceMessage(Throwable e) {
		StringBuilder sb = new StringBuilder();
		sb.append(e.getClass().getName()).append(':');
		// A null message is appended as the text null.
		sb.append(e.getMessage()).append('\n');
		// Only this throwable's own frames are listed; causes and suppressed exceptions are not.
		for (StackTraceElement element : e.getStackTrace()) {
			sb.append(element).append('\n');
		}
		return sb.toString();
	}

	/**
	 * 创建方案结算日志表头（未保存）：记录方案、执行人、开始时间
	 *
	 * @param scheme 结算方案
	 * @param logEntity 日志实体标识
	 * @return 日志
	 */
	public static DynamicObject newSettleLog4Scheme(DynamicObject scheme, String logEntity) {
		DynamicObject settleLog = BusinessDataServiceHelper.newDynamicObject(logEntity);
		settleLog.set("schemeid", scheme.getPkValue());
		settleLog.set("schemenumber", scheme.getString("number"));
		// The executor is the user of the current request context.
		settleLog.set("executor", RequestContext.get().getCurrUserId());
		settleLog.set("starttime", new Date());
		// The exception flag starts false and stays so unless a caller sets it.
		settleLog.set("isexception", Boolean.FALSE);
		return settleLog;
	}

	/**
	 * 新增一条日志明细：一个组织、一条结算规则一行，计数从 0 开始
	 *
	 * @param settleLog 日志
	 * @param settleRelation 结算关系
	 * @param orgId 组织id
	 * @return 日志明细行
	 */
	public static DynamicObject newLogEntry(DynamicObject settleLog, String settleRelation, long orgId) {
		// addNew appends the row to the header's entry collection, so the row is saved together
		// with the header.
		DynamicObject entryLog = settleLog.getDynamicObjectCollection("entryentity").addNew();
		entryLog.set("settlerelation", settleRelation);
		entryLog.set("e_org", orgId);
		entryLog.set("maincount", 0);
		entryLog.set("mainentrycount", 0);
		entryLog.set("asstcount", 0);
		entryLog.set("asstentrycount", 0);
		entryLog.set("settlerecordcount", 0);
		entryLog.set("e_isexception", Boolean.FALSE);
		return entryLog;
	}

	/**
	 * 保存方案结算日志：在独立事务中保存，结算事务回滚时日志仍保留
	 *
	 * @param settleLog 日志
	 */
	public static void saveSettleLog4Scheme(DynamicObject settleLog) {
		// The handle is closed when the block ends; an exception from save is not caught here and
		// reaches the caller.
		try (TXHandle tx = TX.requiresNew("savesettlelog")) {
			SaveServiceHelper.save(new DynamicObject[]{settleLog});
		}
	}
}
