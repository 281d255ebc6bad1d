/*
 * Looks up invoice details in the invoice cloud by serial number and returns the raw JSON text of
 * the reply. Callers pass the serial number to the constructor. They may set the tax number,
 * company name, bxd key and org id through the setters before calling execute, which puts the
 * inherited token on the URL. A non-empty local debug JSON skips the remote call entirely. A
 * failed post becomes a KDBizException with a localized message, and the reply is returned without
 * being parsed.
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
import kd.fi.arapcommon.helper.InvoiceCloudLocalHelper;
import kd.fi.arapcommon.util.EmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * <pre>
 * 描述 : 根据流水号查询发票详细信息
 */
public class QueryBySerialNoAction extends AbstractAction {

    private static final Log log = LogFactory.getLog(QueryBySerialNoAction.class);

    private String serialNo; //发票流水号
    private String taxNo;   //税号
    private String companyName;     //公司名称
    private String bxdKey;  //报销单key
    private Long orgId;
    /**
     * @param serialNo 发票流水号
     */
    public QueryBySerialNoAction(String serialNo){
        this.serialNo = serialNo;
    }

    @Override
    public String execute() {
        //发票查验获取本地调试配置
        String kingdeeInvoiceJSON = InvoiceCloudLocalHelper.invoiceDebugJson();
        // When the debug helper yields non-empty JSON, that text is returned as is, and no URL,
        // parameters or request are built.
        if(EmptyUtils.isNotEmpty(kingdeeInvoiceJSON)){
            return kingdeeInvoiceJSON;
        }
        String domain = KingdeeInvoiceCloudConfig.getDomain4AP();
        String url = domain + "/m4/bill/fpzs/invoice/verificate/query" + "?access_token=" + token;

        Map<String, Object> param = new HashMap<>();
        param.put("serialNo", serialNo);
        // Tax number and company name are sent only when non-blank, while serialNo and bxd_key are
        // always put, even when null.
        if (StringUtils.isNotBlank(taxNo)){
            param.put("taxNo", taxNo);
        }
        if (StringUtils.isNotBlank(companyName)){
            param.put("companyName", companyName);
        }
        param.put("bxd_key", bxdKey);
        // Ticket parameters are looked up by org id when one was set and by tax number otherwise,
        // so orgId wins when both exist.
        param.put("ticketParam",orgId != null ? KingdeeInvoiceCloudConfig.getTicketParam(orgId):KingdeeInvoiceCloudConfig.getTicketParam(taxNo));
        log.info("QueryBySerialNoAction----发票云请求参数打印:" + JSON.toJSONString(param));
        String raw_response = "";
        try {
            raw_response = doPost(url, JSON.toJSONString(param));
        } catch (Exception e) {
            // The caught exception is not attached; only the localized message reaches the caller.
            throw new KDBizException(ResManager.loadKDString("发票云查询接口交互失败，请检查相关配置。", "QueryBySerialNoAction_0", "fi-arapcommon", new Object[0]));
        }
        log.info("QueryBySerialNoAction----发票云返回的原始数据:" + raw_response);
        return raw_response;
    }

    @Override
    public String desc() {
        return String.format(ResManager.loadKDString("根据发票序列号查询发票详细信息：{serialNo:%s}", "QueryBySerialNoAction_1", "fi-arapcommon", new Object[0]), this.serialNo);
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getBxdKey() {
        return bxdKey;
    }

    public void setBxdKey(String bxdKey) {
        this.bxdKey = bxdKey;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
