/*
 * Queries XBRL file information for one serial number. A one-entry parameter map is serialized,
 * encrypted with AES128.encrypt4Download using the encrypt key of the invoice cloud configuration
 * for the constructor's org id, and posted with the inherited token. Unlike QueryBySerialNoAction,
 * there is no local debug short-circuit. The raw reply is logged and returned unparsed.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.util.AES128;
import kd.fi.arapcommon.util.StringUtils;

/**
 * <pre>
 * 描述 : 根据流水号查询xbrl文件信息
 */
public class QueryXbrlBySerialNoAction extends AbstractAction {

    private static final Log log = LogFactory.getLog(QueryXbrlBySerialNoAction.class);

    private String serialNo; //发票流水号
    private Long orgId;
    /**
     * @param serialNo 发票流水号
     */
    public QueryXbrlBySerialNoAction(Long orgId,String serialNo){
        this.orgId = orgId;
        this.serialNo = serialNo;
    }

    @Override
    public String execute() {
        String domain = KingdeeInvoiceCloudConfig.getDomain4AP();
        String url = domain + "/m6/bill/invoice/serialnos/query" + "?access_token=" + token;

        // Only serialNos is put, and it holds a single string, so for X1 the text before
        // encryption is {"serialNos":"X1"}.
        Map<String, Object> param = new HashMap<>(2);
        param.put("serialNos",serialNo);
        String paramStr = JSON.toJSONString(param);
        log.info("QueryXbrlBySerialNoAction----发票云请求参数打印:" + paramStr);

        // The configuration, and therefore the encryption key, is chosen by orgId alone; the tax
        // number plays no part here.
        InvoiceCloudCfg config =KingdeeInvoiceCloudConfig.getConfig(orgId);
        log.info("InvoiceCloudCfg----:"+config);

        String jsonEncrypt = null;
        try{
            jsonEncrypt = AES128.encrypt4Download(paramStr, config.getEncryptKey());
            if(StringUtils.isEmpty(jsonEncrypt)){
                throw new KDBizException(ResManager.loadKDString("发票云配置中的encrypt_Key长度不是16位", "QueryXbrlBySerialNoAction_0", "fi-arapcommon", new Object[0]));
            }
        }catch (Exception e){
            logger.error("---AES128.encrypt is error:" + e);
            throw new KDBizException(e.getMessage());
        }

        // doPost sits outside the try, so its failures propagate to the caller unchanged.
        String raw_response = doPost(url, jsonEncrypt);
        log.info("QueryXbrlBySerialNoAction----发票云返回的原始数据:" + raw_response);
        return raw_response;
    }

    @Override
    public String desc() {
        return String.format(ResManager.loadKDString("根据发票序列号查询发票详细信息：{serialNo:%s}", "QueryXbrlBySerialNoAction_1", "fi-arapcommon", new Object[0]), this.serialNo);
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
