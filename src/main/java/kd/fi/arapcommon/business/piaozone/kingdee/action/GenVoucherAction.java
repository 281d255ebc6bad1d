/*
 * Posts a voucher save request to the invoice cloud over HTTPS. The access token is appended as a
 * query parameter, and the caller-built parameter map is sent as the JSON body. The raw response
 * is logged and returned without inspection, and post failures become a localized business
 * exception.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;

/**
 * 生成凭证
 */
public class GenVoucherAction extends AbstractAction {

    private static Log logger = LogFactory.getLog(GenVoucherAction.class);
    /**
     * The empty default is replaced by the constructor argument, which is sent as-is.
     */
    private Map<String, Object> param = new HashMap<>(32);

    public GenVoucherAction(String taxRegNum, Map<String, Object> param) {
        // taxRegNum and token are not declared here, so they come from AbstractAction; token's
        // value is placed in the URL below.
        this.taxRegNum = taxRegNum;
        this.param = param;
    }

    @Override
    public String execute() {
        String domain = KingdeeInvoiceCloudConfig.getDomain();
        String url = null;
        if (domain.startsWith("https://")) {
            url = domain + "/m4/bill/expense/voucher/save?access_token=" + token;
        } else {
            url = "https://" + domain + "/m4/bill/expense/voucher/save?access_token=" + token;
        }
        logger.info("生成凭证接口：" + url);

        String jsonString = JSON.toJSONString(param);
        logger.info("更新发票云插入参数 ：" + jsonString);
        String raw_response = "";
        try {
            raw_response = doPost(url, jsonString);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("发票云凭证接口交互失败，请检查相关配置。", "GenVoucherAction_0", "fi-arapcommon"));
        }
        logger.info("response : " + raw_response);
        return raw_response;
    }

    @Override
    public String desc() {
        return "Gen Voucher";
    }
}
