/*
 * Requests a user key from the invoice cloud for one AR or AP invoice and returns the raw response
 * text. The tax number comes from the invoice's seller for AR, or from the org's cloud config for
 * AP. That tax number selects the client id and secret, which are MD5-signed together with a
 * timestamp and posted as JSON with invoice and org fields. The entity type name, checked once in
 * the constructor, decides both the tax number source and which party name is sent.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.util.JsonUtils;
import kd.fi.arapcommon.util.MD5;

public class UserKeyAction implements IAction {
    /**
     * Fixed when the action is constructed, so the sign and the timestamp parameter always carry
     * the same value.
     */
    private long timestamp = new Date().getTime();
    private DynamicObject invoice;
    /**
     * Stays true unless the entity type name is exactly "ap_invoice"; every other type is treated
     * as AR.
     */
    private boolean isAr = true;
    public UserKeyAction(DynamicObject invoice) {
        this.invoice = invoice;

        String extendName = invoice.getDataEntityType().getName();
        if("ap_invoice".equals(extendName)) {
            isAr = false;
        }
    }

    @Override
    public String execute() {
        String domain = KingdeeInvoiceCloudConfig.getDomain4AP();

        String taxRegNum = "";
        if (isAr) {
            taxRegNum = invoice.getString("sellertin");
        } else {
            // 发票云配置
            InvoiceCloudCfg cfg =
                    KingdeeInvoiceCloudConfig.getConfig(invoice.getDynamicObject("org"));
            taxRegNum = cfg.getTaxRegnum();
        }
        // Credentials are looked up by tax number, so the AR and AP paths can reach different
        // client configs.
        DynamicObject clientConfig = KingdeeInvoiceCloudConfig.getClientConfig(taxRegNum);
        String client_id = clientConfig.getString("client_id");
        String client_secret = clientConfig.getString("client_secret");

        String url = domain + "/m4/fpzs/getUserKey";

        // The sign input is a plain concatenation with no separator: client id "id", secret "sec"
        // and timestamp 123 give "idsec123".
        String raw_sign = client_id + client_secret + timestamp;
        String sign = MD5.md5crypt(raw_sign);

        // PUR or Sal
        String billtype = "";
        // Only biztype "SAL" sets billType to "Pur"; any other value, including null, sends an
        // empty string.
        if ("SAL".equals(invoice.get("biztype"))) {
            billtype = "Pur";
        }

        // 获取组织id
        String eid = "";
        DynamicObject org = invoice.getDynamicObject("org");
        // Without an org, eid is sent as an empty string.
        if (org != null)
            eid = org.getPkValue().toString();

        // 参数
        Map<String, Object> m = new HashMap<>();
        m.put("client_id", client_id);
        m.put("sign", sign);
        m.put("timestamp", timestamp);
        m.put("tin",taxRegNum);
        // AR sends the seller name and AP sends the buyer name, both under the same key.
        m.put("ghf_mc", invoice.get(isAr ? "sellername" : "buyername"));
        m.put("eid",eid);
        m.put("billNumber",invoice.get("billno"));
        // The bill number is sent twice, under two keys.
        m.put("bxd_key",invoice.get("billno"));
        // A new random value is generated on every call.
        m.put("random", String.valueOf(new SecureRandom().nextDouble()));
        m.put("ticketParam", "1101");
        // 添加PUR or Sal字段
        m.put("billType", billtype);

        String jsonStr = JsonUtils.objToJson(m);

        String raw_response = "";
        // Any failure from doPost is replaced by a localized KDBizException; the cause is not
        // attached.
        try {
            raw_response = doPost(url, jsonStr);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("发票云userkey获取失败，请检查相关配置。", "UserKeyAction_0", "fi-arapcommon"));
        }
        return raw_response;
    }

    @Override
    public String desc() {
        return "UserKeyAction: To get userKey...";
    }

}
