/*
 * Requests an auth code from the invoice cloud for one tax registration number. Client id and
 * secret are read from the client configuration record for that number. They are signed with MD5
 * together with a construction-time timestamp, and posted along with the tax number wrapped in a
 * one-element list. The raw response is returned, and post failures become a localized business
 * exception.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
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
 * 获取authcode
 */
public class AuthCodeAction extends AbstractAction {

    private static Log logger = LogFactory.getLog(AuthCodeAction.class);
    /**
     * Fixed at construction, so a reused instance sends the same timestamp and signature.
     */
    private long timestamp = new Date().getTime();
    private String taxRegNum;

    public AuthCodeAction(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    @Override
    public String execute() {
        // 获取发票云相关配置
        String domain = KingdeeInvoiceCloudConfig.getDomain();
        // Credentials come from the record's client_id and client_secret fields here, not from
        // InvoiceCloudCfg as in the token actions.
        DynamicObject clientConfig = KingdeeInvoiceCloudConfig.getClientConfig(taxRegNum);
        String client_id = clientConfig.getString("client_id");
        String client_secret = clientConfig.getString("client_secret");

        // 获取authcode
        String url = domain + "/base/oauth/code";
        String raw_sign = client_id + client_secret + timestamp;
        String sign = MD5.md5crypt(raw_sign);
        logger.info("一键开票获取authcode地址：" + url);

        Map<String, Object> params = new HashMap<>();
        params.put("client_id", client_id);
        params.put("sign", sign);
        params.put("timestamp", timestamp);

        // The endpoint takes taxNo as an array, so the single number is sent as a one-element
        // list.
        List<String> taxNos = new ArrayList<>();
        taxNos.add(taxRegNum);
        params.put("taxNo", taxNos);

        String jsonStr = JsonUtils.objToJson(params);
        String raw_response = "";
        try {
            raw_response = doPost(url, jsonStr);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("获取发票云AuthCode失败，请检查相关配置。", "AuthCodeAction_0", "fi-arapcommon"));
        }
        return raw_response;
    }

    @Override
    public String desc() {
        return "Get Auth Code";
    }
}
