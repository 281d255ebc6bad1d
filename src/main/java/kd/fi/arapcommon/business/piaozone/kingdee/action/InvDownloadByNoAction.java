/*
 * Looks up a single invoice by its code and number and returns the cloud's raw reply. The two
 * values are serialized to JSON, encrypted with the key from the client configuration of the buyer
 * tax number, and posted to the code-and-number query endpoint. The buyer tax number only selects
 * the key and is not sent in the body. A non-empty debug JSON from InvoiceCloudLocalHelper is
 * returned instead, before any configuration is read.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.helper.InvoiceCloudLocalHelper;
import kd.fi.arapcommon.util.AES128;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 按照发票代码/发票号码查询发票信息
 */
public class InvDownloadByNoAction extends AbstractAction {

	private String invoiceCode;
	private String invoiceNo;
	private String buyerTaxNo;

	public InvDownloadByNoAction(String invoiceCode, String invoiceNo, String buyerTaxNo) {
		this.invoiceCode = invoiceCode;
		this.invoiceNo = invoiceNo;
		this.buyerTaxNo = buyerTaxNo;
	}

	@Override
	public String execute() {
		// 从调试接口读取发票数据
		String invoiceJson = InvoiceCloudLocalHelper.invoiceDebugJson();
		if (EmptyUtils.isNotEmpty(invoiceJson)) {
			return invoiceJson;
		}
		String domain = KingdeeInvoiceCloudConfig.getDomain4AP();
		DynamicObject clientConfig = KingdeeInvoiceCloudConfig.getClientConfig(this.buyerTaxNo);
		String encrypt_key = clientConfig.getString("encrypt_key");

		String url = domain + "/m6/bill/invoice/code/no/query?encry_type=GCM&access_token=" + token;

		Map<String, Object> param = new HashMap<>();
		param.put("invoiceCode", this.invoiceCode);
		param.put("invoiceNo", this.invoiceNo);

		String jsonEncrypt = null;
		logger.info("---json.param---" + JSON.toJSONString(param));
		try {
			// A blank result is taken to mean the key is not 16 characters. That exception, and
			// any other from encryption, leaves execute as a KDBizException carrying the message.
			jsonEncrypt = AES128.encrypt4Download(JSON.toJSONString(param), encrypt_key);
			if (StringUtils.isEmpty(jsonEncrypt)) {
				throw new KDBizException(ResManager.loadKDString("发票云配置中“encrypt_Key”的字符长度不是16位。",
						"InvDownloadByNoAction_0", "fi-arapcommon", new Object[0]));
			}
		} catch (Exception e) {
			logger.error("---AES128.encrypt is error:" + e);
			throw new KDBizException(e.getMessage());
		}

		String raw_response = "";
		try {
			// The encrypted text is the whole request body, while the token inherited from the
			// base action rides in the query string.
			raw_response = doPost(url, jsonEncrypt);
		} catch (Exception e) {
			throw new KDBizException(ResManager.loadKDString("发票云下载接口交互失败，请检查相关配置。",
					"InvDownloadByNoAction_1", "fi-arapcommon", new Object[0]));
		}
		return raw_response;
	}

	@Override
	public String desc() {
		return ResManager.loadKDString("下载发票", "InvDownloadByNoAction_2", "fi-arapcommon", new Object[0]);
	}

}
