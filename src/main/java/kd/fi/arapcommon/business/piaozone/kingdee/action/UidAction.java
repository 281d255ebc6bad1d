/*
 * Posts a list of serial numbers to the invoice cloud's output-invoice serialNums save endpoint,
 * with the inherited token on the URL. The tax number given to the constructor is stored in the
 * inherited field. The reply is returned raw, and a post failure becomes a KDBizException with a
 * localized message.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.util.JsonUtils;

/** 
 * @Description: 获取uid
 */
public class UidAction extends AbstractAction {
	private static Log logger = LogFactory.getLog(UidAction.class);
	private List<String> serialNums;
	public UidAction(String taxNo,List<String> serialNums) {
		this.taxRegNum = taxNo;
		this.serialNums = serialNums;
	}

	@Override
	public String execute() {

		String domain = KingdeeInvoiceCloudConfig.getDomain();		
        String url = domain + "/m17/bill/outputinvoice/serialNums/save" + "?access_token=" + token;
		
		// the access token is left out of the log
		logger.info("一键开票获取uid地址："+domain + "/m17/bill/outputinvoice/serialNums/save");
		
		Map<String, Object> param = new HashMap<>();
		// The list is sent as one comma-separated string: ["A","B"] becomes "A,B" and an empty
		// list becomes "".
		param.put("serialNums", String.join(",", this.serialNums));
		
		String jsonStr= JsonUtils.objToJson(param);
		String raw_response = "";
		try {
			raw_response = doPost(url, jsonStr);
		} catch (Exception e) {
			throw new KDBizException(ResManager.loadKDString("发票云获取uid接口交互失败，请检查相关配置。", "UidAction_0", "fi-arapcommon", new Object[0]));
		}
		return raw_response;
	}

	@Override
	public String desc() {
		return "Get Uid";
	}

}
