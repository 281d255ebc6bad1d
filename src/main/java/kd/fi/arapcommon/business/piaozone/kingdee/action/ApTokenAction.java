/*
 * Fetches an access token from the invoice cloud AP domain. Client credentials are chosen by
 * organization id when one was given, otherwise by tax registration number. The client id, secret
 * and timestamp are signed with MD5 and posted as JSON to the OAuth token endpoint, and the raw
 * response body is returned unparsed. Any exception from the post is replaced by a localized
 * business exception.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.util.JsonUtils;
import kd.fi.arapcommon.util.MD5;

/**
 * 获取access_token
 */
public class ApTokenAction implements IAction {

    private static Log logger = LogFactory.getLog(ApTokenAction.class);
    /**
     * Captured when the object is built, not when execute runs, so repeated calls on one instance
     * sign with the same timestamp.
     */
    private long timestamp = new Date().getTime();
    private String taxRegNum;
    private Long orgId; // 当orgId不为空时要根据orgId查询发票云配置信息

    public ApTokenAction(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    public ApTokenAction(Long orgId) {
        this.orgId = orgId;
    }

    @Override
    public String execute() {
        String domain = KingdeeInvoiceCloudConfig.getDomain4AP();
        // 查询发票云相关配置信息
        InvoiceCloudCfg config = null;
        // orgId takes priority; the String constructor leaves it null, so lookup then falls back
        // to taxRegNum.
        if (orgId != null) {
            config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        } else {
            config = KingdeeInvoiceCloudConfig.getConfig(taxRegNum);
        }
        String client_id = config.getClientId();
        String client_secret = config.getClientSecret();
        logger.info("一键开票client_id：" + client_id);

        // 获取token
        String url = domain + "/base/oauth/token";
        // Example: client id "c1", secret "s1", timestamp 1000 give the signed text "c1s11000".
        String raw_sign = client_id + client_secret + timestamp;
        String sign = MD5.md5crypt(raw_sign);
        Map<String, Object> params = new HashMap<>();
        params.put("client_id", client_id);
        params.put("sign", sign);
        params.put("timestamp", timestamp);

        String jsonStr = JsonUtils.objToJson(params);
        String raw_response = "";
        try {
            raw_response = doPost(url, jsonStr);
        } catch (Exception e) {
            // The original exception is not attached, so its cause is lost to callers.
            throw new KDBizException(ResManager.loadKDString("获取发票云token失败，请检查相关配置。", "ApTokenAction_0", "fi-arapcommon"));
        }
        return raw_response;
    }

    @Override
    public String desc() {
        return "ApTokenAction";
    }
}
