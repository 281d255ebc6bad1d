/*
 * Builds operation-log records from several sources (a form view, arrays of business objects,
 * lists of ids, a BizLog, or OpLogInfo objects the caller built) and publishes them to the
 * "fi.ap.oplog" message queue. Most entry points first check the application parameter read by
 * getLogParam; the list form skips that check when its first record has isIgnoreLogParam set. Each
 * record is stamped with the client IP, the current time and the current user id, then passed to
 * processLog. processLog runs beforeProcess, which trims large data packages and sets the trace
 * id, then publishes in batches of at most 100, either inside the database transaction or
 * normally. Exceptions are caught and written to the info log rather than rethrown to the caller.
 */
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryEntityDto;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.log.BizLog;
import kd.fi.arapcommon.service.log.OpLogInfo;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;

public class OpLogServiceHelper {
    private static Log logger = LogFactory.getLog(OpLogServiceHelper.class);
    /**
     * The check in beforeProcess uses strictly greater than, so a collection of exactly 100 rows
     * keeps its data package.
     */
    private static final int MAXENTRYCOUNT = 100;  // 系统保存日志时处理的单据分录最大值
    /**
     * Used by processLog: 250 records are published as 100, 100 and 50.
     */
    private static final int MAX_PUBLISH_SIZE = 100; // MQ单次推送日志的最大值

    /**
     * Uses an empty description, and the record carries no data package.
     */
    public static void addLog(IFormView formView, String opName) {
        addLog(formView, opName, "");
    }

    public static void addLog(IFormView formView, String opName, String opDesc) {
        addLog(formView, opName, opDesc, false);
    }

    /**
     * Builds one record for the bill currently in the view. When saveJson is false, only the bill
     * number (if the entity has a billno property) and the entity name identify the bill.
     * needReload is always false here.
     */
    public static void addLog(IFormView formView, String opName, String opDesc, boolean saveJson) {
        try {
            if (!getLogParam()) {
                return;
            }
            List<OpLogInfo> logList = new ArrayList<>(1);
            OpLogInfo logInfo = new OpLogInfo();
            logInfo.setClientIP(getClientIp());
            logInfo.setOpTime(new Date());
            logInfo.setOpName(opName);
            logInfo.setOpDescription(opDesc);
            logInfo.setSaveJson(saveJson);
            if (saveJson) {
                logInfo.setObj(formView.getModel().getDataEntity(true));
            }
            DynamicObject dataEntity = formView.getModel().getDataEntity();
            // Entities without a billno property leave the bill number unset.
            if (EntityMetadataUtils.isExistProperty(dataEntity, "billno")) {
                logInfo.setBillNo(dataEntity.getString("billno"));
            }
            logInfo.setEntity(dataEntity.getDataEntityType().getName());
            logInfo.setNeedReload(false);

            Long userId = RequestContext.get().getCurrUserId();
            logInfo.setUserID(userId);
            logList.add(logInfo);
            processLog(logList, false);
        } catch (Exception e) {
            logger.info(SettleLogHelper.getStackTraceMessage(e));
        }
    }

    /**
     * Defaults needReload to true.
     */
    public static void addLog(String opName, DynamicObject[] dataEntities) {
        addLog(opName, dataEntities, true);
    }

    /**
     * Passes the message as the description object and sets needReload to false.
     */
    public static void addLogInTransaction(String opName, String opMessage, DynamicObject[] dataEntities) {
        addLogInTransaction(opName, opMessage, dataEntities, false);
    }


    /**
     * Passes a null description, which still goes through SerializationUtils.toJsonString.
     */
    public static void addLog(String opName, DynamicObject[] dataEntities, boolean needReload) {
        addLog(opName, null, dataEntities, needReload);
    }

    /***
     * 批量添加日志
     * @param opName
     * @param opDescription
     * @param dataEntities
     */
    public static void addLog(String opName, Object opDescription, DynamicObject[] dataEntities, boolean needReload) {
        // Creates one record per entity and attaches the entity itself with saveJson true, so
        // beforeProcess may still drop the package for bills with many entries. Records are
        // published outside the database transaction.
        try {
            if (ObjectUtils.isEmpty(dataEntities) || !getLogParam()) {
                return;
            }
            int size = dataEntities.length;
            List<OpLogInfo> logList = new ArrayList<>(size);
            // Serialised once before the loop, so every record in the batch shares the same JSON
            // description string.
            opDescription = SerializationUtils.toJsonString(opDescription);
            for (DynamicObject data : dataEntities) {
                OpLogInfo logInfo = new OpLogInfo();
                logInfo.setClientIP(getClientIp());
                logInfo.setOpTime(new Date());
                logInfo.setOpName(opName);
                logInfo.setOpDescription(opDescription);
                logInfo.setEntity(data.getDataEntityType().getName());

                logInfo.setObj(data);
                logInfo.setNeedReload(needReload);
                logInfo.setSaveJson(true);
                Long userId = RequestContext.get().getCurrUserId();
                logInfo.setUserID(userId);
                logList.add(logInfo);
            }
            processLog(logList, false);
        } catch (Exception e) {
            logger.info(SettleLogHelper.getStackTraceMessage(e));
        }
    }

    /**
     * Builds records the same way as the array overload of addLog, but publishes them inside the
     * current database transaction.
     */
    public static void addLogInTransaction(String opName, Object opDescription, DynamicObject[] dataEntities,
                                           boolean needReload) {
        try {
            if (ObjectUtils.isEmpty(dataEntities) || !getLogParam()) {
                return;
            }
            int size = dataEntities.length;
            List<OpLogInfo> logList = new ArrayList<>(size);
            opDescription = SerializationUtils.toJsonString(opDescription);
            for (DynamicObject data : dataEntities) {
                OpLogInfo logInfo = new OpLogInfo();
                logInfo.setClientIP(getClientIp());
                logInfo.setOpTime(new Date());
                logInfo.setOpName(opName);
                logInfo.setOpDescription(opDescription);
                logInfo.setEntity(data.getDataEntityType().getName());

                logInfo.setObj(data);
                logInfo.setNeedReload(needReload);
                logInfo.setSaveJson(true);
                Long userId = RequestContext.get().getCurrUserId();
                logInfo.setUserID(userId);
                logList.add(logInfo);
            }
            // true makes publishLog call publishInDbTranscation instead of publish.
            processLog(logList, true);
        } catch (Exception e) {
            logger.info(SettleLogHelper.getStackTraceMessage(e));
        }
    }

    /**
     * 处理日志
     * @param json
     * @param opName
     */
    @Deprecated
    public static void addLog(String billNo, String json, String opName) {
        // The caller supplies the data package as a ready-made JSON string. No entity name or bill
        // number is set on the record.
        try {
            if (!getLogParam()) {
                return;
            }
            List<OpLogInfo> logList = new ArrayList<>(1);
            OpLogInfo logInfo = new OpLogInfo();
            logInfo.setClientIP(getClientIp());
            logInfo.setOpTime(new Date());
            logInfo.setOpName(opName);
            logInfo.setObjJsonStr(json);
            Long userId = RequestContext.get().getCurrUserId();
            logInfo.setUserID(userId);
            logInfo.setSaveJson(true);
            logList.add(logInfo);
            processLog(logList, false);
        } catch (Exception e) {
            logger.info(SettleLogHelper.getStackTraceMessage(e));
        }
    }

    /**
     * 处理日志
     * @param bizLog
     */
    public static void addLog(BizLog bizLog, String key) {
        // The text accumulated in the BizLog (getSb) becomes the record's JSON, and the key
        // becomes the operation name.
        try {
            if (!getLogParam()) {
                return;
            }
            List<OpLogInfo> logList = new ArrayList<>(1);
            OpLogInfo logInfo = new OpLogInfo();
            logInfo.setClientIP(getClientIp());
            logInfo.setOpTime(new Date());
            logInfo.setOpName(key);
            logInfo.setObjJsonStr(bizLog.getSb().toString());
            Long userId = RequestContext.get().getCurrUserId();
            logInfo.setUserID(userId);
            logInfo.setSaveJson(true);
            logInfo.setEntity(bizLog.getBillEntity());

            logList.add(logInfo);
            processLog(logList, false);
        } catch (Exception e) {
            logger.info(SettleLogHelper.getStackTraceMessage(e));
        }
    }

    /**
     * 异步保存系统操作日志
     *
     * @param logInfo
     */
    public static void addLog(OpLogInfo logInfo) {
        // A null record, or one without an operation name, is dropped without logging anything.
        // Otherwise it is wrapped in a one-element list for the list overload.
        try {
            if (logInfo == null || logInfo.getOpName() == null) {
                return;
            }
            List<OpLogInfo> logInfoList = new ArrayList<>(1);
            logInfoList.add(logInfo);
            addLog(logInfoList);
        } catch (Throwable e) {
            logger.info(SettleLogHelper.getStackTraceMessage(e));
        }
    }


    /**
     * 异步保存系统操作日志
     *
     * @param logInfoList
     */
    public static void addLog(List<OpLogInfo> logInfoList) {
        // Only the first record's flags decide whether the parameter check runs and whether the
        // whole list is published transactionally. For example, if the first record ignores the
        // parameter, every record is published even when logging is switched off.
        try {
            if (ObjectUtils.isEmpty(logInfoList)) {
                return;
            }
            // 过滤到不需要保存的日志信息
            OpLogInfo firstLogInfo = logInfoList.get(0);
            if (!firstLogInfo.isIgnoreLogParam()) {
                if (!getLogParam()) {
                    return;
                }
            }

            for (OpLogInfo logInfo : logInfoList) {
                // Overwrites any IP, time or user id the caller already set on the record.
                logInfo.setClientIP(getClientIp());
                logInfo.setOpTime(new Date());
                Long userId = RequestContext.get().getCurrUserId();
                logInfo.setUserID(userId);
            }
            processLog(logInfoList, firstLogInfo.isInDbTransaction());
        } catch (Throwable e) {
            logger.info(SettleLogHelper.getStackTraceMessage(e));
        }
    }

    private static void processLog(List<OpLogInfo> logList, boolean inDbTransaction) {
        if (logList == null) { return; }
        try {
            // Runs before batching so that trimmed packages and trace ids apply to every batch.
            beforeProcess(logList);

            // 分批推送到MQ
            if (logList.size() > MAX_PUBLISH_SIZE) {
                List<OpLogInfo> batchList = new ArrayList<>(MAX_PUBLISH_SIZE);
                // The same batchList is cleared and reused after each publish. publishLog only
                // works on it for the duration of the call.
                for (OpLogInfo logInfo : logList) {
                    batchList.add(logInfo);
                    if (batchList.size() == MAX_PUBLISH_SIZE) {
                        publishLog(batchList, inDbTransaction);
                        batchList.clear();
                    }
                }
                // Sends the remainder. With 200 records both full batches go out in the loop, and
                // nothing is left here.
                if (!batchList.isEmpty()) { publishLog(batchList, inDbTransaction); }
            } else {
                publishLog(logList, inDbTransaction);
            }
        } catch (Exception e) {
            logger.info(SettleLogHelper.getStackTraceMessage(e));
        }
    }

    private static void publishLog(List<OpLogInfo> logList, boolean inDbTransaction) {
        // A new publisher is created for every batch and closed in finally even if publishing
        // throws. That exception then reaches processLog's catch, so any later batches are not
        // sent.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("fi", "fi.ap.oplog");
        try {
            if (inDbTransaction) {
                pub.publishInDbTranscation(logList);
            } else {
                pub.publish(logList);
            }
        } finally {
            pub.close();
        }
    }

    // 分录过多的单据不保存数据包，只记录单据编号；并统一设置traceId
    private static void beforeProcess(List<OpLogInfo> logList) {
        if (logList == null) { return; }

        String traceId = RequestContext.get().getTraceId();
        for (OpLogInfo logInfo : logList) {
            // Only records that should carry a data package and actually have an object are
            // examined against the entry-count limit.
            if (logInfo.isSaveJson()) {
                DynamicObject obj = logInfo.getObj();
                // This continue also skips the setTraceId call at the end of the loop, so these
                // records get no trace id.
                if (obj == null) { continue; }
                // The cast assumes the object's data-entity type is an EntityType, which
                // getEntryEntities requires.
                EntityType dataEntityType = (EntityType) obj.getDataEntityType();
                List<EntryEntityDto> entryEntities = EntityTypeUtil.getEntryEntities(dataEntityType);
                for (EntryEntityDto entryDto : entryEntities) {
                    // Guards against entry keys in the metadata that are not present as properties
                    // on this object instance.
                    if (EntityMetadataUtils.isExistProperty(obj, entryDto.getKey())) {
                        DynamicObjectCollection entryColl = obj.getDynamicObjectCollection(entryDto.getKey());
                        // If any single entry collection has more than 100 rows, the package is
                        // discarded. Only the bill number is kept, or an empty string if the
                        // entity has no billno.
                        if (entryColl != null && entryColl.size() > MAXENTRYCOUNT) {
                            logInfo.setObj(null);
                            logInfo.setSaveJson(false);
                            logInfo.setBillNo(EntityMetadataUtils.isExistProperty(obj, "billno") ? obj.getString("billno") : "");
                        }
                    }
                }
            }
            // Every record in the list shares the trace id of the current request.
            logInfo.setTraceId(traceId);
        }
    }


    /**
     * 批量添加日志
     * @param opName
     * @param opDescription
     * @param ids
     * @param entityName
     */
    public static void addLog(String opName, Object opDescription, List<Long> ids, String entityName){
        // For each id, creates an empty object of entityName holding only that id, with needReload
        // true. This marks the record as needing reload rather than carrying a full data package.
        try{
            if(ObjectUtils.isEmpty(ids) || !getLogParam()){
                return;
            }
            int size = ids.size();
            List<OpLogInfo>  logList = new ArrayList<>(size);
            opDescription= SerializationUtils.toJsonString(opDescription);
            for(Long id:ids){
                OpLogInfo logInfo= new OpLogInfo();
                logInfo.setClientIP(getClientIp());
                logInfo.setOpTime(new Date());
                logInfo.setOpName(opName);
                logInfo.setOpDescription(opDescription);
                logInfo.setEntity(entityName);
                DynamicObject entity= BusinessDataServiceHelper.newDynamicObject(entityName);
                entity.set("id",id);
                logInfo.setObj(entity);
                logInfo.setNeedReload(true);
                logInfo.setSaveJson(true);
                Long userId= RequestContext.get().getCurrUserId();
                logInfo.setUserID(userId);
                logList.add(logInfo);
            }
            processLog(logList,false);
        }catch (Exception e){
            logger.info(SettleLogHelper.getStackTraceMessage(e));
        }

    }


    /**
     * 获取客户端IP
     * @return
     */
    private static String getClientIp(){
        // The login IP may hold several comma-separated values; only the first is kept, so
        // "first,second" yields "first". An empty value yields "".
        String loginIp= RequestContext.get().getLoginIP();
        if(EmptyUtils.isEmpty(loginIp)){
            return "";
        }
        String[] ipArr= loginIp.split(",");
        return ipArr[0];
    }

    /**
     * 获取业务系统参数
     * @return
     */
    private static boolean getLogParam(){
        // Reads parameter ap_009 for the current organisation. A null value leaves logging off.
        // The cast expects a Boolean; any other type throws, and the calling method's catch
        // handles it.
        boolean flag = false;
        Object logParam=SystemParameterHelper.getAPAppParameter(RequestContext.get().getOrgId(),"ap_009");
        logger.info("getLogParam:" +logParam);
        if(logParam!=null){
            flag=(Boolean)logParam;
        }
        return flag;
    }

}
