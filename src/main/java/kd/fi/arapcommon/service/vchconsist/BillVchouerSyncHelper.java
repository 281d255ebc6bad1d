/*
 * Builds the parameters for a voucher-sync call and registers that call, marked asynchronous, in a
 * distributed transaction session under the fixed scene code. createParam is meant to be used
 * first, because createSession reads the businessInfo JSON that createParam writes. When that key
 * is missing, createSession does nothing.
 */
package kd.fi.arapcommon.service.vchconsist;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.context.KdtxRequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.constant.Propagation;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;

/**
 * 单据凭证同步的公共方法类
 */
public class BillVchouerSyncHelper {

	private static final String SCENES_CODE = "ap_vouchersync";

	/**
	 * 建立分布式事务session
	 *
	 * @param serviceName 服务名字
	 * @param commonParam 参数
	 */
	public static void createSession(String serviceName, CommonParam commonParam) {
		String businessInfoStr = commonParam.getString("businessInfo");
		if (businessInfoStr == null) {
			return;
		}
		List<String> businessInfo = SerializationUtils.fromJsonString(businessInfoStr, List.class);

		boolean isNewSession = false;
		ECSession session = (ECSession) (Object) DtxContext.getDtxSession();
		if (session == null) {
			isNewSession = true;
		} else {
			KdtxRequestContext context = KdtxRequestContext.get();
			// A new session is begun when none exists, when the request context has no xid, or
			// when the current session belongs to another scene; otherwise the call joins the
			// current session.
			if (StringUtils.isEmpty(context.getXid()) || !SCENES_CODE.equals(session.getScenesCode())) {
				isNewSession = true;
			}
		}

		if (isNewSession) {
			// REQUIRES_NEW starts a separate global transaction on the fi route instead of nesting
			// in an outer one.
			ECGlobalSession.begin(SCENES_CODE, DBRoute.of("fi"), Propagation.REQUIRES_NEW);
		}
		ECGlobalSession.register("fi", "ap", serviceName, commonParam, null);
		ECGlobalSession.setBusinessType(SCENES_CODE);
		ECGlobalSession.setBusinessInfo(businessInfo);
		ECGlobalSession.setAsync(true);

	}

	/**
	 * 创建Common参数
	 *
	 * @param billIds       参数
	 * @param requestId     请求id
	 * @param billEntityType 入参
	 *
	 * @return Common参数
	 */
	public static CommonParam createParam(Set<Long> billIds, String requestId, MainEntityType billEntityType) {
		List<String> businessInfo = new ArrayList<>(16);

		String entityKey = billEntityType.getName();
		String appId = billEntityType.getAppId();

		for (Long billId : billIds) {
			// Each entry is entityKey#billId. For example, key x with ids 10 and 11 gives x#10 and
			// x#11, in the set's iteration order.
			businessInfo.add(entityKey + "#" + billId);
		}

		CommonParam commonParam = new CommonParam();
		commonParam.put("appId", appId);
		commonParam.put("entityKey", entityKey);
		commonParam.put("requestId", requestId);
		// Both the ids and the business info are stored as JSON strings, and createSession parses
		// businessInfo back into a list.
		commonParam.put("billIds", SerializationUtils.toJsonString(billIds));
		commonParam.put("businessInfo", SerializationUtils.toJsonString(businessInfo));

		return commonParam;
	}
}
