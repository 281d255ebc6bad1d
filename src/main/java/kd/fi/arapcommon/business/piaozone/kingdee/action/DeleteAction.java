/*
 * Asks the invoice cloud to delete the record tied to an AP invoice. The target URL is built from
 * the AP domain and passed through addDefaultProtocal. The organization's cloud configuration
 * supplies the tax number and the credentials for the MD5 signature. The response's errcode is
 * checked and logged, but the raw body is returned in either case, so callers must inspect it
 * themselves.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.util.MD5;

/**
 * 一键开票删除单据
 */
public class DeleteAction extends AbstractAction {

    private static Log logger = LogFactory.getLog(DeleteAction.class);

    private DynamicObject org;
    private Object pk;
    private String billNo;
    /**
     * Fixed at construction; the signature below uses this same value.
     */
    private long timestamp = new Date().getTime();

    public DeleteAction(DynamicObject org, Object pk, String billNo) {
        this.org = org;
        this.pk = pk;
        this.billNo = billNo;
    }

    @Override
    public String execute() {
        String domain = KingdeeInvoiceCloudConfig.getDomain4AP();
        String url = domain + "/m4/fpzs/expense/invoice/del";
        url = addDefaultProtocal(url);
        logger.info("删除单据接口：" + url);

        // 查询发票云相关配置信息
        InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(Long.valueOf(org.getLong("id")));
        String taxNo = config.getTaxRegnum();

        Map<String, Object> param = new HashMap<>();
        // userKey, eid and billTypeId are always sent as empty strings.
        param.put("userKey", "");
        param.put("timestamp", timestamp);
        param.put("sign", MD5.md5crypt(config.getClientId() + config.getClientSecret() + timestamp));
        param.put("client_id", config.getClientId());
        param.put("billnumber", billNo);
        // The cloud-side key is built from the primary key, e.g. pk 123 gives "ap_invoice_123".
        param.put("bxd_key", "ap_invoice_" + pk);
        param.put("tin", taxNo);
        param.put("eid", "");
        param.put("billTypeId", "");

        String raw_response = "";
        try {
            raw_response = doPost(url, JSON.toJSONString(param));
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("发票云删除接口交互失败，请检查相关配置。", "DeleteAction_0", "fi-arapcommon"));
        }
        logger.info("response : " + raw_response);
        // 返回的errcode为0000表示成功，否则description为失败原因
        Map<String, Object> response = JSON.parseObject(raw_response, Map.class);
        Object errCode = response.get("errcode");
        if ("0000".equals(errCode)) {
            logger.info("delete is success!");
        } else {
            Object desc = response.get("description");
            logger.info("delete is error! " + desc + "(" + errCode + ")");
        }
        return raw_response;
    }

    @Override
    public String desc() {
        return "Delete Action";
    }

}
