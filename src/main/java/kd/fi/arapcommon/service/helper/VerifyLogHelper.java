/*
 * Writes verification activity to the application log as multi-line text: the main-side and
 * auxiliary-side bill details before a verification, the verify records created or reversed, and
 * the parameter maps passed to the purchase interface. Each method builds one string with a
 * localized header carrying the list size, then appends each element's toString followed by CRLF.
 * The string is emitted in a single info call after it is fully built. Every method catches any
 * exception and logs it as an error, so logging never breaks the caller.
 */
package kd.fi.arapcommon.service.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.vo.BillVerifyVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.vo.VerifyRecordEntryVO;
import kd.fi.arapcommon.vo.VerifyRecordVO;

public class VerifyLogHelper {

	public static final Log logger = LogFactory.getLog(VerifyLogHelper.class);
	
	public static void logBeginVerify(List<BillVerifyVO> mainList, List<BillVerifyVO> asstList, String verifyRelation, SettleSchemeVO scheme, String verifyType){
		try{
			
			// The relation and type values are written raw, without localization.
			logger.info("-----核销关系:"+verifyRelation+" 核销类型："+verifyType+"-----");
			StringBuilder mainStr = new StringBuilder();
			// A null list throws here, and the catch below turns it into an error log entry.
			mainStr.append(ResManager.loadKDString("--主方参与核销明细数据：", "VerifyLogHelper_0", "fi-arapcommon", new Object[0])).append(mainList.size()).append(ResManager.loadKDString("条，具体信息：--", "VerifyLogHelper_1", "fi-arapcommon", new Object[0])).append("\r\n");
			for(BillVerifyVO main: mainList){
				mainStr.append(main).append("\r\n");
			}
			// Main and auxiliary details go out as two separate info entries.
			logger.info(mainStr.toString());
			
			StringBuffer asstStr = new StringBuffer();
			asstStr.append(ResManager.loadKDString("--辅方参与核销明细数据：", "VerifyLogHelper_2", "fi-arapcommon", new Object[0])).append(asstList.size()).append(ResManager.loadKDString("条，具体信息：--", "VerifyLogHelper_1", "fi-arapcommon", new Object[0])).append("\r\n");
			for(BillVerifyVO asst: asstList){
				asstStr.append(asst).append("\r\n");
			}
			logger.info(asstStr.toString());
		}catch(Exception e){
			logger.error(e);
		}
	}
	
	public static void logVerifyRecord(List<VerifyRecordVO> resultList){
		try{
			StringBuilder vrStr = new StringBuilder();
			vrStr.append(ResManager.loadKDString("--本次生成核销记录：", "VerifyLogHelper_3", "fi-arapcommon", new Object[0])).append(resultList.size()).append(ResManager.loadKDString("条待保存，具体信息：--", "VerifyLogHelper_4", "fi-arapcommon", new Object[0])).append("\r\n");
			// The index is zero-based and prefixes each record, so the first record prints as
			// "0-".
			for(int i=0;i<resultList.size();i++){
				VerifyRecordVO vo = resultList.get(i);
				vrStr.append(i).append(ResManager.loadKDString("-核销记录主方：", "VerifyLogHelper_5", "fi-arapcommon", new Object[0])).append(vo).append("\r\n");
				// No line break follows this label, so the first entry shares its line.
				vrStr.append(ResManager.loadKDString("核销记录辅方：", "VerifyLogHelper_6", "fi-arapcommon", new Object[0]));
				// Because logging happens only after the loop, an exception partway through (for
				// example null entries) discards the whole message, not just the rest.
				List<VerifyRecordEntryVO> vrEntrys = vo.getVrEntrys();
				for(VerifyRecordEntryVO entry:vrEntrys){
					vrStr.append(entry).append("\r\n");
				}
			}
			logger.info(vrStr.toString());
		}catch(Exception e){
			logger.error(e);
		}
	}

	/**
	 * Same layout as logVerifyRecord; only the header text differs.
	 */
	public static void logUnVerify(List<VerifyRecordVO> resultList){
		try{
			StringBuilder vrStr = new StringBuilder();
			vrStr.append(ResManager.loadKDString("--本次反核销记录：", "VerifyLogHelper_7", "fi-arapcommon", new Object[0])).append(resultList.size()).append(ResManager.loadKDString("条，具体信息：--", "VerifyLogHelper_1", "fi-arapcommon", new Object[0])).append("\r\n");
			for(int i=0;i<resultList.size();i++){
				VerifyRecordVO vo = resultList.get(i);
				vrStr.append(i).append(ResManager.loadKDString("-核销记录主方：", "VerifyLogHelper_5", "fi-arapcommon", new Object[0])).append(vo).append("\r\n");
				vrStr.append(ResManager.loadKDString("核销记录辅方：", "VerifyLogHelper_6", "fi-arapcommon", new Object[0]));
				List<VerifyRecordEntryVO> vrEntrys = vo.getVrEntrys();
				for(VerifyRecordEntryVO entry:vrEntrys){
					vrStr.append(entry).append("\r\n");
				}
			}
			logger.info(vrStr.toString());
		}catch(Exception e){
			logger.error(e);
		}
	}

	public static void logInvokeScmcParam(List<Map<String, Object>> disposeList, boolean isSettle){
		try{
			// isSettle picks the verification label when true and the reversal label when false.
			String name  = isSettle? ResManager.loadKDString("核销", "VerifyLogHelper_8", "fi-arapcommon", new Object[0]):ResManager.loadKDString("反核销", "VerifyLogHelper_9", "fi-arapcommon", new Object[0]);
			StringBuilder paramStr = new StringBuilder();
			paramStr.append("-----").append(name).append(ResManager.loadKDString("调用采购接口参数集合中有", "VerifyLogHelper_10", "fi-arapcommon", new Object[0])).append(disposeList.size()).append(ResManager.loadKDString("条信息：-----", "VerifyLogHelper_11", "fi-arapcommon", new Object[0])).append("\r\n");
			for(int i=0;i<disposeList.size();i++){
				Map<String, Object> map = disposeList.get(i);
				// A key absent from the map prints as "null".
				paramStr.append(ResManager.loadKDString("实体标识：", "VerifyLogHelper_12", "fi-arapcommon", new Object[0]))
				.append(map.get("entity")).append(ResManager.loadKDString(" 单据分录id:", "VerifyLogHelper_13", "fi-arapcommon", new Object[0])).append(map.get("entrypk"))
				.append(ResManager.loadKDString(" 本次核销数量:", "VerifyLogHelper_14", "fi-arapcommon", new Object[0])).append(map.get("verifyqty"))
				.append(ResManager.loadKDString(" 是否需要反写剩余应付数量:", "VerifyLogHelper_15", "fi-arapcommon", new Object[0])).append(map.get("needDisposeRemain"))
				.append(ResManager.loadKDString(" 核销关系:", "VerifyLogHelper_16", "fi-arapcommon", new Object[0])).append(map.get("verifyrelation"))
				.append("\r\n");
				// Breaking after index 100 caps the detail at 101 lines; a list of 250 gives rows
				// 0 through 100.
				if(i==100){//日志最多打101条
					break;
				}
			}
			logger.info(paramStr.toString());
			// The full list is logged again here through its toString with no cap, even when the
			// loop above stopped early.
			logger.info("disposelist is :"+disposeList);
		}catch(Exception e){
			logger.error(e);
		}
	}

}
