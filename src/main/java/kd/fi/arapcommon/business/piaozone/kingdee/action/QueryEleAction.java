/*
 * Queries electronic invoice information by serial number by posting an AES-encrypted JSON body to
 * the invoice cloud. The key is the encrypt_key of the client configuration found by the tax
 * registration number given to the constructor. The URL carries encry_type=GCM and the inherited
 * token. Any error during encryption surfaces as a KDBizException, and doPost's reply is returned
 * unchanged.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.util.AES128;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 电子发票信息查询（根据流水号）
 **/
@Deprecated
public class QueryEleAction extends AbstractAction{
    private String serialNo;

    public QueryEleAction(String taxRegNum, String serialno) {
        this.taxRegNum = taxRegNum;
        this.serialNo = serialno;
    }

    @Override
    public String execute() {
        String domain = KingdeeInvoiceCloudConfig.getDomain();
        String url = domain + "/m7/bill/invoice/serialno/query" +"?encry_type=GCM&access_token=" + token;

        DynamicObject clientConfig = KingdeeInvoiceCloudConfig.getClientConfig(taxRegNum);
        String encrypt_key = clientConfig.getString("encrypt_key");
        // The JSON is built by concatenation; for serial number X1 the plain body is
        // {"serialNo":"X1"}.
        String jsonStr = "{\"serialNo\":\""+serialNo+"\"}";
        String jsonEncrypt = "";
        try{
            jsonEncrypt = AES128.encrypt(jsonStr, encrypt_key);
            // An empty cipher text is reported as a key that is not 16 characters long.
            if(StringUtils.isEmpty(jsonEncrypt)){
                throw new KDBizException(ResManager.loadKDString("Key长度不是16位。", "QueryEleAction_0", "fi-arapcommon", new Object[0]));
            }
        }catch (Exception e){
            throw new KDBizException(ResManager.loadKDString("AES128加密报文出现错误。", "QueryEleAction_1", "fi-arapcommon", new Object[0]));
        }
        return doPost(url, jsonEncrypt);
    }

    @Override
    public String desc() {
        return String.format(ResManager.loadKDString("电子发票信息查询（根据流水号）：{SerialNo:%s}", "QueryEleAction_2", "fi-arapcommon", new Object[0]),this.serialNo);
    }
}
