/*
 * Asks the invoice cloud for the attachment files tied to a bill, posting the bill's expense id
 * and creator id to the configured attachment API. The reply is returned only when its errcode is
 * "0000". For ap_finapbill the expense id comes from the first invoice entry whose serial number
 * is in the given set, or is a fresh random id if none matches. For any other entity it comes from
 * the bill's own id. Missing configuration or an unsuccessful reply yields null rather than an
 * exception.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 获取发票云发票附件
 */
public class InvoiceFilesAction extends AbstractAction {

	private final DynamicObject dataEntity;

	/**
	 * 发票流水号集合
	 */
	private Set<String> serialNos;

	/**
	 * The token is fetched here from the bill's org.id, so the bill must carry an org before
	 * construction.
	 */
	public InvoiceFilesAction(DynamicObject dataEntity, Set<String> serialNos) {
		this.dataEntity = dataEntity;
		this.serialNos = serialNos;
		this.token = APIHelper.getToken4Ap(Long.valueOf(dataEntity.getLong("org.id")));
	}

	@Deprecated
	public InvoiceFilesAction(DynamicObject dataEntity, String token) {
		this.dataEntity = dataEntity;
		this.serialNos = Collections.emptySet();
		this.token = token;
	}

	@Override
	public String execute() {
		String expenseId = this.getBillExpenseId(this.dataEntity);
		if (StringUtils.isEmpty(expenseId)) {
			logger.info("APIHelper.getTempInoviceFiles.expenseId 获取失败");
			return null;
		}

		long applierId = dataEntity.getLong("creator.id");

		String url = KingdeeInvoiceCloudConfig.getInvoiceAttachmentAPIURL();
		if (StringUtils.isEmpty(url)) {
			logger.info("APIHelper.getTempInoviceFiles.er_stdconfig 未配置发票云附件api地址");
			return null;
		}

		url += "?access_token=" + this.token;

		JSONObject body = new JSONObject();
		body.put("expenseId", expenseId);
		body.put("eid", applierId);

		try {
			String result = doPost(url, body.toJSONString());
			logger.info("APIHelper.getTempInoviceFiles." + result);
			// Any exception in posting, in parsing the reply or in reading its errcode becomes a
			// KDBizException; a parsed reply with another errcode is only logged.
			JSONObject resultJson = JSON.parseObject(result);
			String errorCode = resultJson.getString("errcode");
			if ("0000".equals(errorCode)) {
				return result;
			}
			logger.info("APIHelper.getTempInoviceFiles.返回结果异常:" + result);
			return null;
		} catch (Exception e) {
			logger.info("APIHelper.getTempInoviceFiles: " + e);
			throw new KDBizException(ResManager.loadKDString("发票云更新接口交互失败，请检查相关配置。",
					"InvoiceFilesAction_0", "fi-arapcommon", new Object[0]));
		}
	}

	@Override
	public String desc() {
		return "InvoiceFiles Action";
	}

	private String getBillExpenseId(DynamicObject dataEntity) {
		String entityName = dataEntity.getDynamicObjectType().getName();

		if ("ap_finapbill".equals(entityName)) {
			DynamicObjectCollection invEntries = dataEntity
					.getDynamicObjectCollection("inventry");
			for (DynamicObject invEntry : invEntries) {
				String iSerialNo = invEntry.getString("i_serialno");

				long invPk = invEntry.getLong("invid");

				// An entry needs a non-empty serial number that is in serialNos and a non-zero
				// invid. For example, invid 123 gives ap_invoice_123, and later entries are not
				// checked.
				if (!ObjectUtils.isEmpty(iSerialNo)
						&& this.serialNos.contains(iSerialNo) && invPk != 0L) {
					return "ap_invoice_" + invPk;
				}
			}
			// The random fallback differs on every call, so two runs for the same bill send
			// different expense ids.
			String uid = UUID.randomUUID().toString().replace("-", "");
			return entityName + "_" + uid;
		}

		long id = dataEntity.getLong("id");
		return "ap_invoice_" + id;
	}

	@Deprecated
	public static String getBillNoCachedInCloud(DynamicObject dataEntity) {
		String entityName = dataEntity.getDynamicObjectType().getName();
		if (dataEntity.getDataEntityType().getProperties().get("id") != null) {
			Long id = dataEntity.getLong("id");
			// A zero id is replaced by a newly generated one and written back onto the entity.
			// This changes the caller's object, and later calls return the same key.
			if (id.longValue() == 0L) {
				id = ORM.create().genLongId(dataEntity.getDataEntityType());
				dataEntity.set("id", id);
			}
			return entityName + "_" + id;
		} else {
			String uid = UUID.randomUUID().toString().replace("-", "");
			logger.info("entityName: " + entityName + ", 不存在id属性, 以uuid代替: " + uid);
			return entityName + "_" + uid;
		}
	}
}
