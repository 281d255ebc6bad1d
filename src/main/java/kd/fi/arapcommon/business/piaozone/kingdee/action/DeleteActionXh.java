/*
 * Deletes the invoice cloud record for a whole bill through the in-process imc/rim FpzsService
 * delete service instead of an HTTP post. It sends the bill id and the entity type name of the
 * given data entity. The errcode of the reply is checked only for logging, and the reply is
 * returned as a JSON string whether or not the delete succeeded.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 删除发票云单据
 */
public class DeleteActionXh extends AbstractAction {

    private static Log logger = LogFactory.getLog(DeleteAction.class);

    private DynamicObject dataEntity;
    private Object pk;

    public DeleteActionXh(DynamicObject org, Object pk, DynamicObject dataEntity) {
        this.pk = pk;
        this.dataEntity = dataEntity;
    }

    @Override
    public String execute() {
        // The entity type name of the bill tells the service which kind of bill the id belongs to.
        String entityId = dataEntity.getDataEntityType().getName();

        Map<String, Object> param = new HashMap<>(2);
        param.put("billId", pk);
        param.put("entityId", entityId);
        logger.info("删除整单发票云，请求参数：{}", JSON.toJSONString(param));
        // The service result is cast to JSONObject, so a reply of another type fails here with a
        // ClassCastException.
        JSONObject raw_response = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim","FpzsService","delete", new Object[] {param});
        logger.info("删除整单发票云，请求参数：{}，返回结果：{}", JSON.toJSONString(param), raw_response.toJSONString());
        logger.info("response : " + raw_response);
        // 返回的errcode为0000表示成功，否则description为失败原因
        Map<String, Object> response = JSON.parseObject(raw_response.toJSONString(), Map.class);
        Object errCode = response.get("errcode");
        // Only "0000" counts as success; otherwise the description and code are logged and the
        // method still returns normally.
        if ("0000".equals(errCode)) {
            logger.info("delete is success!");
        } else {
            Object desc = response.get("description");
            logger.info("delete is error! " + desc + "(" + errCode + ")");
        }
        return raw_response.toJSONString();
    }

    @Override
    public String desc() {
        return "Delete ActionXh";
    }

}
