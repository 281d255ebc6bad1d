/*
 * Tells the invoice cloud's expense status-update service that the AP bill keyed ap_invoice_ plus
 * pk has expenseStatus 30. The body is signed the same way as in SaveAction, with an MD5 of client
 * id, secret and a timestamp fixed at construction, and the current user id is also read then. An
 * optional map of extra fields is merged into the body. The errcode is only logged, and the raw
 * reply is returned either way.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.util.MD5;

/** 
 * @Description: 更新单据的相关状态及信息
 */
public class UpdateAction extends AbstractAction {
	private static Log logger = LogFactory.getLog(UpdateAction.class);
	private Object pk;
	private String billNo;
	private long timestamp = new Date().getTime();
	private String userID = String.valueOf(RequestContext.get().getCurrUserId());
	private InvoiceCloudCfg config;
	/**
	 * This empty default means the three-argument constructor sends only the fixed fields; the
	 * four-argument one replaces it with the caller's map object itself.
	 */
	private Map<String, Object> extendParam = new HashMap<>(8);
	public UpdateAction(InvoiceCloudCfg config,Object pk, String billNo) {
		this.pk = pk;
		this.billNo = billNo;
		this.config = config;
	}

	public UpdateAction(InvoiceCloudCfg config,Object pk, String billNo, Map<String, Object> extenParam) {
		this.pk = pk;
		this.billNo = billNo;
		this.config = config;
		this.extendParam = extenParam;
	}

    @Override
    public String execute() {
        
        String domain = KingdeeInvoiceCloudConfig.getDomain4AP();       //开票平台域名
        String url = domain + "/m4/fpzs/expense/invoice/status/update";
        url = addDefaultProtocal(url);
        logger.info("更新单据接口："+url);
       
        Map<String, Object> param = new HashMap<>();
        config.getTaxRegnum();
        param.put("userKey", "");
        param.put("timestamp", timestamp);
        param.put("tin", config.getTaxRegnum());    //税号
        param.put("sign", MD5.md5crypt(config.getClientId() + config.getClientSecret() + timestamp));
        param.put("client_id", config.getClientId());
        // Every call sends the fixed string "30" unless an extra parameter replaces it.
        param.put("expenseStatus", "30");
        param.put("billnumber", billNo);
        param.put("bxd_key", "ap_invoice_" +pk);
        
        param.put("eid", userID);    //用户id
        param.put("billTypeId", "");                        //单据表单id
        // putAll runs after the fixed fields, so an extra entry such as expenseStatus overrides
        // the value set above. An empty map adds nothing.
        if(!ObjectUtils.isEmpty(extendParam)) {
        	param.putAll(extendParam);
        }
        
        String raw_response = "";

        try {
            raw_response = doPost(url, JSON.toJSONString(param));
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("发票云更新接口交互失败，请检查相关配置。", "UpdateAction_0", "fi-arapcommon", new Object[0]));
        }
        logger.info("response : " + raw_response);
        
        Map<String, Object> response = (Map<String, Object>)JSON.parseObject(raw_response, Map.class);
        Object errCode = response.get("errcode");
        // Only the string "0000" counts as success; any other code is logged with the description
        // and not thrown.
        if ("0000".equals(errCode)){
        	logger.info("update is success!");
        } else {
        	Object desc = response.get("description");
        	logger.info("update is error! "+desc+"("+errCode+")");
        }
        return raw_response;
    }

    @Override
    public String desc() {
        return "Update Action";
    }
}
