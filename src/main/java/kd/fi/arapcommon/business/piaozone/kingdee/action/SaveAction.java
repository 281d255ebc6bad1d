/*
 * Saves an AP bill's link to invoice cloud invoices through the expense entry-save service. The
 * constructor takes the configuration, bill pk, bill number and serial numbers. The timestamp and
 * current user id are captured when the object is created, so a request context must exist at
 * construction. execute builds a signed JSON body, posts it, logs success or failure from errcode
 * and returns the raw reply in both cases.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.util.MD5;

/** 
 * @Description: 保存单据的相关信息，主要包括与发票云相关的内容
 */
public class SaveAction extends AbstractAction {
	private static Log logger = LogFactory.getLog(SaveAction.class);
    private InvoiceCloudCfg config;
	private Object pk;
	private String billNo;
	private String[] serialNos;
	/**
	 * This is set once per instance, and the same value goes into both the timestamp field and the
	 * signature, so repeated execute calls reuse it.
	 */
	private long timestamp = new Date().getTime();
    private String userID = String.valueOf(RequestContext.get().getCurrUserId());
    public SaveAction(InvoiceCloudCfg config,Object pk, String billNo, String[] serialNos) {
        super();
        this.config = config;
        this.pk = pk;
        this.billNo = billNo;
        this.serialNos = serialNos;
    }

    @Override
    public String execute() {
        String domain = KingdeeInvoiceCloudConfig.getDomain4AP();
        String url = domain + "/m4/fpzs/expense/entry/save";
        // No access token is appended here; the body carries client_id and sign instead.
        url = addDefaultProtocal(url);
        logger.info("保存单据接口："+url);
        
        Map<String, Object> param = new HashMap<>();
        param.put("userKey", "");
        param.put("eid", userID);
        param.put("billTypeId", "");
        param.put("billnumber", billNo);
        // The key is "ap_invoice_" plus pk, so pk 1001 gives ap_invoice_1001; UpdateAction builds
        // the same key for the same bill.
        param.put("bxd_key", "ap_invoice_" + pk);
        param.put("client_id", config.getClientId());
        param.put("tin", config.getTaxRegnum());
        param.put("timestamp", timestamp);
        // The MD5 input joins client id, secret and timestamp with no separator: id "a", secret
        // "b" and timestamp 123 hash "ab123".
        param.put("sign", MD5.md5crypt(config.getClientId() + config.getClientSecret() + timestamp));
        
        Map<String, Object> data = new HashMap<>();
        data.put("entryid", "");
        // All serial numbers travel as one array under fid inside a single data entry.
        data.put("fid", serialNos);
        data.put("costTypeId", "");
        data.put("costTypeName", "");
        param.put("data", Collections.singletonList(data));
        
        String raw_response = "";
        try {
            raw_response = doPost(url, JSON.toJSONString(param));
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("发票云保存接口交互失败，请检查相关配置。", "SaveAction_0", "fi-arapcommon", new Object[0]));
        }
        logger.info("response : " + raw_response);
        
        Map<String, Object> response = (Map<String, Object>)JSON.parseObject(raw_response,Map.class);
        Object errCode = response.get("errcode");
        // Success requires errcode to equal the string "0000", so a numeric 0 counts as failure.
        // Failure is only logged, so callers must inspect the returned text themselves.
        if ("0000".equals(errCode)){
        	logger.info("save is success!");
        } else {
        	Object desc = response.get("description");
        	logger.info("save is error! "+desc+"("+errCode+")");
        }
        return raw_response;
    }

	@Override
	public String desc() {
		return "Save Action";
	}

}
