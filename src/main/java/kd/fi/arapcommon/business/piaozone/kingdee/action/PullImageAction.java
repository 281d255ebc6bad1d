/*
 * Notifies the enabled image system (bas_imageconfig number FPY) that invoices for an AP bill
 * should be pulled, and returns JSON reply text shaped as errcode, description and data. In
 * intranet mode nothing is sent and the preset success reply is returned. Otherwise getNotifyUrl
 * picks the image configuration, getNoticeParam signs the request, and execute adds bill, scan
 * number and creator details and posts them. Bills with isreffin set and the isXh flag off are
 * posted a second time, with a scan number taken from a matching ap_finapbill.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.util.ErStdConfig;
import kd.fi.arapcommon.util.MD5;

import org.apache.commons.lang3.StringUtils;

/**
 * 拉取影像发票
 */
public class PullImageAction extends AbstractAction {

	private static Log logger = LogFactory.getLog(PullImageAction.class);
	/**
	 * Used both in the signature and in the body, so the receiver can recompute the MD5 over
	 * client id, secret and this same value. It is taken at construction, not at execute.
	 */
	private long timestamp = new Date().getTime();
	private InvoiceCloudCfg config;
	private DynamicObject dataEntity;
	/**
	 * Fallback scan number, used only when no ap_finapbill matches the bill's invoice code and
	 * number.
	 */
	private String finBillno;

	public PullImageAction(DynamicObject dataEntity, InvoiceCloudCfg config) {
		this.dataEntity = dataEntity;
		this.config = config;
	}

	public PullImageAction(DynamicObject dataEntity, InvoiceCloudCfg config, String finBillno) {
		this.dataEntity = dataEntity;
		this.config = config;
		this.finBillno = finBillno;
	}

	@Override
	public String execute() {
		logger.info("PullImageAction execute begin");
		// Preset reply, returned unchanged in intranet mode, when the signed parameters are empty,
		// or when the image system answers with empty text.
		String result = ResManager.loadKDString("{\"errcode\":\"0000\",\"description\":\"成功\",\"data\":null}",
				"PullImageAction_0", "fi-arapcommon", new Object[0]);
		// 内网模式不通知影像，默认返回成功
		if (ErStdConfig.getBoolean("intranet")) {
			logger.info("【单据操作】内网模式");
		} else {
			// Only the exact text "true" turns the isXh path on; it selects which configuration
			// fields are loaded and where signing credentials come from.
			boolean isXh = "true".equals(ErStdConfig.get("invoicecloud.invoicecloudxh"));
			// 影像未启用时报错: 请检查影像系统配置
			String description = ResManager.loadKDString(
					"若使用影像系统，请检查影像系统配置；若不使用影像系统，请关闭系统参数-应付-通知发票云拉取影像。", "PullImageAction_1",
					"fi-arapcommon", new Object[0]);

			DynamicObject imageConfig = getNotifyUrl(isXh);
			if (imageConfig == null) {
				throw new KDBizException(description);
			}

			String imageurl = imageConfig.getString("imageurl");
			// Ensures a slash before the fixed path; for example, a base ending in /img becomes
			// /img/imgsys/outside/match/fpzs/inform.
			if (!imageurl.endsWith("/")) {
				imageurl = imageurl + '/';
			}
			String url = imageurl + "imgsys/outside/match/fpzs/inform";
			if (!StringUtils.isBlank(ErStdConfig.get("invoicecloud.httpOfPC")))
				url = url.replace("https://", ErStdConfig.get("invoicecloud.httpOfPC"));

			Map<String, Object> param = getNoticeParam(isXh, imageConfig);
			// An empty map means getNoticeParam found no tax number on the non-isXh path, and then
			// no notification is sent.
			if (!ObjectUtils.isEmpty(param)) {
				param.put("fexpenseNum", dataEntity.getString("billno"));
				param.put("fscanBillNo", dataEntity.getString("imageno"));
				param.put("timestamp", this.timestamp);
				param.put("fsource", "4"); // 4：AP
				DynamicObject creator = BusinessDataServiceHelper
						.loadSingle(dataEntity.getDynamicObject("creator").getPkValue(), "bos_user");
				param.put("fcreatorId", creator.getPkValue().toString());
				param.put("fcreatorName", creator.getLocaleString("name").toString());
				param.put("fcreatorPhone", creator.getString("phone"));
				param.put("fcreatorEmail", creator.getString("email"));
				try {
					String respStr = doPost(url, JSON.toJSONString(param));

					// The first post uses the bill's own imageno. The repost below replaces only
					// fscanBillNo and overwrites respStr, so the second reply is the one returned.
					boolean isreffin = dataEntity.getBoolean("isreffin");
					if (isreffin) {
						// 取发票代码+发票号码 根据此字段获取对应的费用单 取费用单的影像流水号(其编码为扫描单号)
						if (!isXh) {
							String invoiceCode = dataEntity.getString("invoicecode");
							String invoiceNo = dataEntity.getString("invoiceno");
							DynamicObject finApBill = BusinessDataServiceHelper.loadSingle("ap_finapbill",
									"imageno,inventry.i_invoicecode,inventry.i_invoiceno,billno",
									new QFilter[] { new QFilter("inventry.i_invoicecode", "=", invoiceCode)
											.and("inventry.i_invoiceno", "=", invoiceNo) });
							// 获取影像系统前缀
							DynamicObject imag = BusinessDataServiceHelper.loadSingle("bas_imageconfig", "name",
									new QFilter[] { new QFilter("enable", "=", "A") });
							String adress = "";
							if (imag != null) {
								adress = imag.getString("name");
							}
							logger.info("finBillno is ： " + finBillno);
							if (finApBill != null) {
								String imageno = finApBill.getString("billno");
								// The scan number is the enabled image configuration's name
								// followed by the bill number; for example, name P and billno
								// AP001 give PAP001. With no image configuration the prefix is
								// empty.
								param.put("fscanBillNo", adress + imageno);
							} else if (finBillno != null) {
								param.put("fscanBillNo", adress + finBillno);
							}
							respStr = doPost(url, JSON.toJSONString(param));
						}
					}
					logger.info("通知影像拉取发票 ： " + respStr);
					if (StringUtils.isNotEmpty(respStr)) {
						result = respStr;
					}
				} catch (Exception e) {
					// Any failure after the parameters are built returns the preset reply
					// rewritten with errcode 10468 and the configuration hint, skipping the
					// rewrite below.
					JSONObject jsonObject = JSON.parseObject(result);
					jsonObject.put("description", description);
					jsonObject.put("errcode", 10468);
					return jsonObject.toJSONString();
				}
			} else {
				logger.info("creat notice param is null , no notice imageSystem");
			}
		}

		// 修改提示语
		JSONObject jsonObject = JSON.parseObject(result);
		// Only a reply whose errcode is the string "10468" reaches this branch; its own
		// description is kept and the configuration hint is appended after it.
		if ("10468".equals(jsonObject.get("errcode"))) {
			// 影像未启用时报错: 请检查影像系统配置
			String description = ResManager.loadKDString(
					"%s。若使用影像系统，请检查影像系统配置；若不使用影像系统，请关闭系统参数-应付-通知发票云拉取影像。",
					"PullImageAction_2", "fi-arapcommon", new Object[] { (String) jsonObject.get("description") });
			jsonObject.put("description", description);
			result = jsonObject.toJSONString();
		}

		logger.info("PullImageAction execute end");
		return result;
	}

	@Override
	public String desc() {
		return "PullImage Action";
	}

	private DynamicObject getNotifyUrl(boolean isXh) {
		QFilter enableFilter = new QFilter("enable", "=", "A");
		enableFilter.and(new QFilter("number", "=", "FPY"));
		DynamicObject imageConfig;
		if (isXh) {
			imageConfig = BusinessDataServiceHelper.loadSingle("bas_imageconfig", "imageurl,clientid,clientsecret",
					new QFilter[] { enableFilter });
		} else {
			imageConfig = BusinessDataServiceHelper.loadSingle("bas_imageconfig", "imageurl",
					new QFilter[] { enableFilter });
		}
		return imageConfig;
	}

	private Map<String, Object> getNoticeParam(boolean isXh, DynamicObject imageConfig) {
		Map<String, Object> param = new HashMap<String, Object>(64);
		if (isXh) {
			String clientId = imageConfig.getString("clientid");
			String clientSecret = imageConfig.getString("clientsecret");
			// The signature is the MD5 of client id, secret and timestamp concatenated in that
			// order. The two paths differ in where the credentials come from and in the form of
			// fexpenseId.
			String raw_sign = clientId + clientSecret + this.timestamp;
			String sign = MD5.md5crypt(raw_sign);
			param.put("sign", sign);
			param.put("fclientId", clientId);
			param.put("fexpenseId", dataEntity.getPkValue());
			param.put("expense_type", "ap_invoice");
		} else {
			String taxRegNum = config.getTaxRegnum();
			if (taxRegNum == null) {
				logger.info("通知影像拉取发票：组织无税号，取消通知拉取。");
			} else {

				String raw_sign = config.getClientId() + config.getClientSecret() + timestamp;
				String sign = MD5.md5crypt(raw_sign);
				param.put("sign", sign);
				param.put("fclientId", config.getClientId());
				param.put("fexpenseId", "ap_invoice_" + dataEntity.getPkValue());

			}
		}
		return param;
	}

}
