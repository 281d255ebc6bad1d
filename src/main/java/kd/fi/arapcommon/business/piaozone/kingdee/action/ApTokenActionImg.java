/*
 * Fetches an access token for the image (scan) service rather than the AP domain. The base URL
 * comes from an enabled bas_imageconfig record. Credentials are resolved by organization id or tax
 * number, as in ApTokenAction, and signed the same way. The request also carries the current
 * user's phone and name. The raw response is returned, and post failures become a localized
 * business exception.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.util.JsonUtils;
import kd.fi.arapcommon.util.MD5;

/**
 * 获取影像access_token
 */
public class ApTokenActionImg extends AbstractAction {

    private static Log logger = LogFactory.getLog(ApTokenAction.class);
    /**
     * Set at construction, so the signature reflects object creation time, not call time.
     */
    private long timestamp = new Date().getTime();
    private String taxRegNum;
    private Long orgId; // 当orgId不为空时要根据orgId查询发票云配置信息

    public ApTokenActionImg(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    public ApTokenActionImg(Long orgId) {
        this.orgId = orgId;
    }

    @Override
    public String execute() {
        // 取影像服务的url
        QFilter enableFilter = new QFilter("enable", "=", "A"); // 启用的配置
        // Loads one enabled image configuration with only imageurl and number; which record wins
        // among several enabled ones is up to loadSingle.
        DynamicObject imageConfig  = BusinessDataServiceHelper.loadSingle("bas_imageconfig", "imageurl,number", new QFilter[]{enableFilter});
        String domain = imageConfig.getString("imageurl");
        // Guarantees a trailing slash before the path is appended.
        if (!domain.endsWith("/")) {
            domain = domain + "/";
        }
        // 查询发票云相关配置信息
        InvoiceCloudCfg config = null;
        // orgId wins when present; the tax-number constructor leaves it null.
        if (orgId != null) {
            config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        } else {
            config = KingdeeInvoiceCloudConfig.getConfig(taxRegNum);
        }
        String client_id = config.getClientId();
        String client_secret = config.getClientSecret();
        logger.info("一键开票client_id：" + client_id);


        // 获取token
        String url = domain + "/archivebase/scan/login/token";
        // Signature text is client id, then secret, then timestamp, concatenated with no separator
        // before hashing.
        String raw_sign = client_id + client_secret + timestamp;
        String sign = MD5.md5crypt(raw_sign);
        // 获取当前登录用户手机号和用户名
        DynamicObject user = getCurrentUser();
        Map<String, Object> params = new HashMap<>();
        params.put("clientId", client_id);
        params.put("sign", sign);
        params.put("timestamp", timestamp);
        // fsource is sent as a fixed value; phone and name identify the logged-in user to the scan
        // service.
        params.put("fsource", 4);
        params.put("fphoneNumber", user.getString("phone"));
        params.put("fuserName", user.getString("name"));

        String jsonStr = JsonUtils.objToJson(params);
        String raw_response = "";
        try {
            raw_response = doPost(url, jsonStr);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("获取发票云影像token失败，请检查相关配置。", "ApTokenActionImg_0", "fi-arapcommon"));
        }
        return raw_response;
    }

    @Override
    public String desc() {
        return "ApTokenAction";
    }
    /**
     * Resolves the current request's user id and loads that bos_user record through the cache.
     */
    private DynamicObject getCurrentUser() {
        long userId = RequestContext.get().getCurrUserId();
        return BusinessDataServiceHelper.loadSingleFromCache((Object) userId, "bos_user");
    }
}
