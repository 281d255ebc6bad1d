/*
 * Requests an access token from the invoice cloud's OAuth endpoint for one tax registration
 * number. Client id and secret come from the client configuration for that tax number. The posted
 * body holds only client_id, an MD5 sign and the timestamp, and the reply is returned raw without
 * extracting the token.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.util.JsonUtils;
import kd.fi.arapcommon.util.MD5;

/** 
 * @Description: 获取token
 */
public class TokenAction implements IAction{
	private static Log logger = LogFactory.getLog(TokenAction.class);
	/**
	 * The timestamp is captured when the action is built and used in both the signature and the
	 * body, so both always carry the same value.
	 */
	private long timestamp = new Date().getTime();
	/** 企业税号 */
    private String taxRegNum;
    
    public TokenAction(String taxRegNum) {
        super();
        this.taxRegNum = taxRegNum;
    }

    @Override
    public String execute() {

        String domain = KingdeeInvoiceCloudConfig.getDomain();
        DynamicObject clientConfig = KingdeeInvoiceCloudConfig.getClientConfig(taxRegNum);      
        String client_id = clientConfig.getString("client_id");
        String client_secret = clientConfig.getString("client_secret");
        String url = domain + "/base/oauth/token";
        // The secret is used only inside the signature and never sent; id "a", secret "b" and
        // timestamp 123 give md5 of "ab123".
        String raw_sign = client_id + client_secret + timestamp;
        String sign = MD5.md5crypt(raw_sign);
        
        logger.info("一键开票获取token地址："+url);
        
        Map<String, Object> param = new HashMap<>();
        param.put("client_id", client_id);
        param.put("sign", sign);
        param.put("timestamp", timestamp);
        String jsonStr= JsonUtils.objToJson(param);
        String raw_response = "";
        try {
            raw_response = doPost(url, jsonStr);
        } catch (Exception e) {
            // The caught exception is replaced by a localized message about the token interface.
            throw new KDBizException(ResManager.loadKDString("发票云token获取接口交互失败，请检查相关配置。", "TokenAction_1", "fi-arapcommon", new Object[0]));
        }
        
        return raw_response;
    }

	@Override
	public String desc() {
		return ResManager.loadKDString("获取token", "TokenAction_0", "fi-arapcommon", new Object[0]);
	}
}
