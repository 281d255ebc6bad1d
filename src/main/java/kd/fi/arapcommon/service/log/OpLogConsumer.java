/*
 * Consumes a queued batch of OpLogInfo and saves them as ap_oplog records in one save call.
 * Entries flagged both to save JSON and to be reloaded have their bills re-read by primary key in
 * one load, so the snapshot reflects stored data. The first entry's entity is used for the reload
 * and for every record's bizobj. The message is acknowledged in finally, so success, failure and a
 * bad body all end acked, with errors only logged.
 */
package kd.fi.arapcommon.service.log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.arapcommon.service.helper.SettleLogHelper;
import kd.fi.arapcommon.util.EntityMetadataUtils;

public class OpLogConsumer
  implements MessageConsumer
{
  private static Log logger = LogFactory.getLog(OpLogConsumer.class);

  public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
    List<OpLogInfo> logList = null;
    // A body that is not a List is acknowledged and dropped.
    if (!(body instanceof List)) {
      logger.info("OpLogConsumer:body param error");
      acker.ack(messageId);
      return;
    }
    try {
      logList = (List)body;

      int size = logList.size();
      // An empty list throws here; the catch logs it and finally acks.
      OpLogInfo firstLog = logList.get(0);
      String entity = firstLog.getEntity();

      List<DynamicObject> logObjList = new ArrayList<>(size);
      Map<String, DynamicObject> reloadObjMap = new HashMap<>(size);

      List<Object> pkList = new ArrayList<>(size);
      for (OpLogInfo logInfo : logList) {
        if ((logInfo.isSaveJson()) && (logInfo.isNeedReload())) {
          pkList.add(logInfo.getObj().getPkValue());
        }
      }

      if (!pkList.isEmpty())
      {
        // With a selector, only those fields are loaded for ids in the list; without one, full
        // objects are loaded using the first entry's object type.
        String billSelector = BillLogHelper.getBillSelector(entity);
        DynamicObject[] reloadObjs;
        if (StringUtils.isEmpty(billSelector)) {
          reloadObjs = BusinessDataServiceHelper.load(pkList.toArray(), firstLog.getObj().getDynamicObjectType());
        } else {
          reloadObjs = BusinessDataServiceHelper.load(entity, billSelector, new QFilter[] { new QFilter(
            "id", "in", pkList) });
        }

        // Keys are pk strings so the lookup below matches regardless of the pk's runtime type.
        for (DynamicObject reloadObj : reloadObjs) {
          reloadObjMap.put(reloadObj.getPkValue().toString(), reloadObj);
        }
      }

      for (OpLogInfo logInfo : logList) {
        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("ap_oplog");
        logObj.set("bizobj", entity);
        logObj.set("user", logInfo.getUserID());
        logObj.set("optime", logInfo.getOpTime());
        logObj.set("opname", logInfo.getOpName());
        logObj.set("opdesc_tag", logInfo.getOpDescription());
        logObj.set("clientip", logInfo.getClientIP());

        if (logInfo.isSaveJson()) {
          if (logInfo.isNeedReload()) {
            // A pk that did not come back from the load leaves obj null, which sends the entry to
            // the branch using billNo and the supplied JSON text.
            logInfo.setObj(reloadObjMap.get(logInfo.getObj().getPkValue().toString()));
          }
          DynamicObject obj = logInfo.getObj();
          if (obj != null) {
            // billno is copied only if the bill's type defines that property.
            if (EntityMetadataUtils.isExistProperty(obj, "billno")) {
              logObj.set("billno", obj.get("billno"));
            }
            // Serialization happens only when no JSON was supplied. When JSON was supplied, it is
            // stored as given.
            if (logInfo.getObjJsonStr() == null) {
              String jsonString = SerializationUtils.toJsonString(obj);
              logObj.set("billinfo_tag", jsonString);
            } else {
              logObj.set("billinfo_tag", logInfo.getObjJsonStr());
            }
          } else {
            logObj.set("billno", logInfo.getBillNo());
            logObj.set("billinfo_tag", logInfo.getObjJsonStr());
          }

        }
        else {
          logObj.set("billno", logInfo.getBillNo());
        }

        logObj.set("traceid", logInfo.getTraceId());
        
        // An empty bill number falls back to the trace id, so a record without a billno still
        // carries an identifier.
        if(StringUtils.isEmpty(logObj.getString("billno"))){
        	logObj.set("billno", logInfo.getTraceId());
        }

        logObjList.add(logObj);
      }

      // One save for the batch; if it throws, no record of the batch is stored.
      SaveServiceHelper.save(logObjList.toArray(new DynamicObject[0]));
    } catch (Exception e) {
      logger.info(SettleLogHelper.getStackTraceMessage(e));
    } finally {
      acker.ack(messageId);
    }
  }
}
