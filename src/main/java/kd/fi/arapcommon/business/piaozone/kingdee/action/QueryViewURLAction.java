/*
 * Asks the invoice cloud for the viewing address of an electronic invoice, given its serial
 * number. The body {"serialNo":...} is encrypted with the encrypt_key from the client
 * configuration for the constructor's tax registration number. It is then posted with
 * encry_type=GCM and the inherited token. Encryption errors become a KDBizException, and the reply
 * text is returned as doPost gives it.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.util.AES128;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 电子发票查看地址
 **/
@Deprecated
public class QueryViewURLAction extends AbstractAction{
    private String serialNO;

    public QueryViewURLAction(String taxRegNum, String serialNO) {
        this.taxRegNum = taxRegNum;
        this.serialNO = serialNO;
    }

    @Override
    public String execute() {

        String domain = KingdeeInvoiceCloudConfig.getDomain();
        String url = domain + "/m5/bill/invoice/kdorgpdfurl/by/serialno" +"?encry_type=GCM&access_token=" + token;

        DynamicObject clientConfig = KingdeeInvoiceCloudConfig.getClientConfig(taxRegNum);
        String encrypt_key = clientConfig.getString("encrypt_key");
        // For serial number X1 the plain text before encryption is {"serialNo":"X1"}.
        String jsonStr = "{\"serialNo\":\""+serialNO+"\"}";
        String jsonEncrypt = "";
        try{
            jsonEncrypt = AES128.encrypt(jsonStr, encrypt_key);
            // An empty result from AES128.encrypt is taken to mean the configured key does not
            // have 16 characters.
            if(StringUtils.isEmpty(jsonEncrypt)){
                throw new KDBizException(ResManager.loadKDString("Key长度不是16位。", "QueryViewURLAction_0", "fi-arapcommon", new Object[0]));
            }
        }catch (Exception e){
            throw new KDBizException(ResManager.loadKDString("AES128加密报文出现错误。", "QueryViewURLAction_1", "fi-arapcommon", new Object[0]));
        }
        return doPost(url, jsonEncrypt);
    }

    @Override
    public String desc() {
        return String.format(ResManager.loadKDString("电子发票查看(带销项)地址查询（根据流水号）：{SerialNo:%s}", "QueryViewURLAction_2", "fi-arapcommon", new Object[0]),this.serialNO);
    }
}
