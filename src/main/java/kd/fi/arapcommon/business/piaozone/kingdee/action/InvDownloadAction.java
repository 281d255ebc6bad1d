/*
 * Builds a paged invoice-download query, encrypts it with the buyer's key and posts it to the
 * invoice cloud, returning the raw reply text. The constructor fixes every filter. A caller can
 * reuse one instance across pages by changing the page number through its setter before each
 * execute. A non-empty debug JSON from InvoiceCloudLocalHelper short-circuits the whole request.
 * The encryption key comes from the client configuration looked up by buyer tax number, so that
 * number must resolve to a configuration row.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.Date;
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
 * 下载发票
 */
public class InvDownloadAction extends AbstractAction {
	private int pageNo;
	private int pageSize;
	private Date startTime;
	private Date endTime;
	private String invoiceTypes;
	private String authenticateFlags;
	private String salerTaxNo;
	private String buyerTaxNo;
	private String invoiceStatus;

	public int getPageNo() {
		return this.pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public InvDownloadAction(int pageNo, int pageSize, Date startTime,
			Date endTime, String invoiceTypes, String authenticateFlags,
			String salerTaxNo, String buyerTaxNo, String invoiceStatus) {
		this.pageNo = pageNo;
		this.pageSize = pageSize;
		this.startTime = startTime;
		this.endTime = endTime;
		this.invoiceTypes = invoiceTypes;
		this.authenticateFlags = authenticateFlags;
		this.salerTaxNo = salerTaxNo;
		this.buyerTaxNo = buyerTaxNo;
		this.invoiceStatus = invoiceStatus;
	}

	@Override
	public String execute() {
		// 从调试接口读取发票数据
		String invoiceJson = InvoiceCloudLocalHelper.invoiceDebugJson();
		// When the debug source returns any non-empty text, no configuration is read and no call
		// is made; that text is returned as if it were the cloud's reply.
		if (EmptyUtils.isNotEmpty(invoiceJson)) {
			return invoiceJson;
		}

		String domain = KingdeeInvoiceCloudConfig.getDomain4AP();
		DynamicObject clientConfig = KingdeeInvoiceCloudConfig.getClientConfig(this.buyerTaxNo);
		String encrypt_key = clientConfig.getString("encrypt_key");

		// Only the date part is sent, so startTime and endTime must be non-null, and any time of
		// day on them is dropped from the query.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		// 发票下载接口地址
		String url = domain + "/m6/bill/invoice/query?encry_type=GCM&access_token=" + token;

		// 入参
		Map<String, Object> param = new HashMap<>();
		param.put("pageNo", this.pageNo);
		param.put("pageSize", this.pageSize);
		param.put("startTime", sdf.format(this.startTime));
		param.put("endTime", sdf.format(this.endTime));
		param.put("invoiceTypes", this.invoiceTypes);
		param.put("authenticateFlags", this.authenticateFlags);
		param.put("salerTaxNo", this.salerTaxNo);
		param.put("buyerTaxNo", this.buyerTaxNo);
		param.put("invoiceStatus", this.invoiceStatus);

		String jsonEncrypt = null;
		logger.info("---json.param---" + JSON.toJSONString(param));
		try {
			// An empty ciphertext is treated as a bad key length. The KDBizException thrown here
			// is caught by the handler below and rethrown with the same message, so its text
			// survives.
			jsonEncrypt = AES128.encrypt4Download(JSON.toJSONString(param), encrypt_key);
			if (StringUtils.isEmpty(jsonEncrypt)) {
				throw new KDBizException(ResManager.loadKDString("发票云配置中的encrypt_Key长度不是16位",
						"InvDownloadAction_0", "fi-arapcommon", new Object[0]));
			}
		} catch (Exception e) {
			logger.error("---AES128.encrypt is error:" + e);
			throw new KDBizException(e.getMessage());
		}

		// 返回数据
		String raw_response = "";

		try {
			// Any failure of the post is replaced by a generic configuration message, and the
			// original exception is not kept.
			raw_response = doPost(url, jsonEncrypt);
		} catch (Exception e) {
			throw new KDBizException(ResManager.loadKDString("发票云下载接口交互失败，请检查相关配置。",
					"InvDownloadAction_1", "fi-arapcommon", new Object[0]));
		}
		return raw_response;
	}

	@Override
	public String desc() {
		return ResManager.loadKDString("下载发票", "InvDownloadAction_2", "fi-arapcommon", new Object[0]);
	}

}
