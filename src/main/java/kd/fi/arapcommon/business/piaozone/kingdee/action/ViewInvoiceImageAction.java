/*
 * Requests the scan page for the given image numbers from the enabled image system and returns the
 * response text. When the intranet setting is on, it returns a fixed success JSON with null data
 * and no request is made. It also does so when the enabled image config's number is not "FPY".
 * Otherwise it builds the URL from the config's image URL and the inherited token, optionally
 * rewrites its scheme, and posts four parameters as JSON.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 查看发票影像
 */
public class ViewInvoiceImageAction extends AbstractAction {
    private static Log logger = LogFactory.getLog(ViewInvoiceImageAction.class);
    /**
     * Passed unchanged as scanBillNo.
     */
    private String imgnos;

    public ViewInvoiceImageAction(String imgnos) {
        this.imgnos = imgnos;
    }

    @Override
    public String execute() {
        String result = "{\"errcode\":\"0000\",\"description\":\"Success\",\"data\":null}";
        // This check runs before the config load, so intranet mode needs no enabled image config.
        if (ErStdConfig.getBoolean("intranet")) {
            logger.info("ViewInvoiceImageAction.execute intranet is true.");
            return result;
        }
        // 获得配置
        QFilter enableFilter = new QFilter("enable", "=", "A");
        // Loads the single image config whose enable field is "A"; only its number and imageurl
        // are read.
        DynamicObject imageConfig =
            BusinessDataServiceHelper.loadSingle("bas_imageconfig", "imageurl,number", new QFilter[] {enableFilter});

        String imageSys = imageConfig.getString("number");
        String imageurl = imageConfig.getString("imageurl");
        // Adds a trailing slash when the configured URL lacks one.
        if (!imageurl.endsWith("/")) {
            imageurl = imageurl + "/";
        }

        // For any image system other than "FPY", the default success JSON is returned unchanged.
        if ("FPY".equals(imageSys)) {
            String url = imageurl + "/imgsys/bill/outside/getScanUrl?access_token=" + token;
            if (!StringUtils.isBlank(ErStdConfig.get("invoicecloud.httpOfPC"))) {
                url = url.replace("https://", ErStdConfig.get("invoicecloud.httpOfPC"));
            }
            // 构建请求参数
            HashMap<String, Object> param = new HashMap<>(64);
            // The three flags are sent as the strings "false", not as JSON booleans.
            param.put("scanBillNo", imgnos);
            param.put("isRescan", "false");
            param.put("isEdit", "false");
            param.put("isRemark", "false");
            logger.info("ViewInvoiceImageAction.execute imgnos: " + imgnos);
            // Any post failure becomes a localized KDBizException, and the cause is dropped.
            try {
                result = doPost(url, JSON.toJSONString(param));
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("查看发票影像失败，请检查相关配置。", "ViewInvoiceImageAction_0", "fi-arapcommon"));
            }
        }
        return result;
    }

    @Override
    public String desc() {
        return "ViewInvoiceImageAction";
    }

}
