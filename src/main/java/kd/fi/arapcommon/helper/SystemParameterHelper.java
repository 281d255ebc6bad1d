/*
 * Reads and writes per-organization application parameters through the platform parameter service,
 * keyed by an application ID, an organization ID and an organization view type. Most readers build
 * an AppParam for either the receivable or the payable application ID, set the accounting view and
 * load one key from the cache. The boolean readers turn a missing value into false. Batch reads
 * fetch every parameter of each organization in one cached call and then cut each organization's
 * map down to the requested keys.
 */
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * <h1>系统参数</h1>
 */
public class SystemParameterHelper {

	private static Log logger = LogFactory.getLog(SystemParameterHelper.class);

	/**
	 * Application IDs passed to AppParam; batchGetAppParameters, isPlanSettle, setSystemParameter
	 * and getRootOrgBooleanParam choose between them by a boolean flag.
	 */
	public static final String AP_APPID = "+HKZHSKFXOX";
	public static final String AR_APPID = "/BBRH+122=39";

	public static Object getCasParam(Long orgId, String paramKey) {
		// Unlike the other readers, this one uses the bankroll organization view instead of the
		// accounting view, with a fixed application ID.
		return getAppParameter("d2bb1733000000ac", orgId, OrgViewTypeEnum.IS_BANKROLL, paramKey);
	}

	public static Object getAppParameter(String app, Long orgId, OrgViewTypeEnum orgView, String paramKey) {
        AppParam appParam = new AppParam(app, orgId);
        // The view type decides which organization view the org ID is resolved in; the
        // three-argument overload below fixes it to accounting.
        appParam.setViewType(orgView.getViewType());
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramKey);
	}

	/**
	 * 获取系统参数
	 *
	 * @param app 应用ID
	 * @param paramKey 参数唯一key
	 * @param orgId 隔离组织
	 * @return 系统参数值
	 */
	public static Object getAppParameter(String app, Long orgId, String paramKey) {
		AppParam appParam = new AppParam(app, orgId);
		appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
		return SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramKey);
	}

	/**
	 * 批量获取系统参数
	 *
	 * @param isAr true:应收服务，false:应付服务
	 * @param orgIds 财务组织IDs
	 * @param paramKey 参数唯一key
	 * @return 系统参数值Map key为org.id
	 */
	public static Map<Long, Object> batchGetAppParameter(Boolean isAr, List<Long> orgIds, String paramKey) {
		// Delegates with a single key, so each inner map holds exactly one entry. Organizations
		// absent from the batch result are absent here too, and a key not stored for an org yields
		// a null value rather than a missing entry.
		Map<Long, Map<String, Object>> orgParamMap = batchGetAppParameters(isAr, orgIds, paramKey);
		Map<Long, Object> orgMap = new HashMap<>(orgParamMap.size());
		for (Map.Entry<Long, Map<String, Object>> entry : orgParamMap.entrySet()) {
			orgMap.put(entry.getKey(), entry.getValue().get(paramKey));
		}
		return orgMap;
	}

	/**
	 * 批量获取系统参数
	 *
	 * @param isAr true:应收服务，false:应付服务
	 * @param orgIds 财务组织IDs
	 * @param paramKey 参数唯一key
	 * @return 系统参数值Map key为org.id
	 */
	public static Map<Long, Map<String, Object>> batchGetAppParameters(Boolean isAr, List<Long> orgIds, String... paramKey) {
		AppParam appParam = new AppParam();
		// isAr is a Boolean and is unboxed here, so a null flag throws NullPointerException.
		appParam.setAppId(isAr ? AR_APPID : AP_APPID);
		appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
		// One cached call returns all parameters of all requested orgs, keyed by the org ID as a
		// string, which is why the lookup below uses orgId.toString().
		Map<String, Map<String, Object>> systemParams = SystemParamServiceHelper
				.loadBatchAppParameterByOrgFromCache(appParam, orgIds);
		Map<Long, Map<String, Object>> orgParamMap = new HashMap<>(systemParams.size());
		// With no parameters at all, the result is the empty map, not null.
		if (EmptyUtils.isEmpty(systemParams)) {
			return orgParamMap;
		}

		for (Long orgId : orgIds) {
			Map<String, Object> allParamsMap = systemParams.get(orgId.toString());
			// Organizations without stored parameters are skipped, so callers must treat a missing
			// org key as having no parameters.
			if (EmptyUtils.isEmpty(allParamsMap)) {
				continue;
			}
			Map<String, Object> params = new HashMap<>(paramKey.length);
			// Every requested key is put even when absent, with a null value; e.g. keys (ar_003,
			// ar_030) with only ar_003 stored yield {ar_003=value, ar_030=null}.
			for (String keyItem : paramKey) {
				params.put(keyItem, allParamsMap.get(keyItem));
			}
			orgParamMap.put(orgId, params);
		}
		return orgParamMap;
	}
	
	/**
	 * 获取应付模块 系统参数
	 */
	public static Object getAPAppParameter(Long orgId, String paramKey) {
		return getAppParameter("+HKZHSKFXOX", orgId, paramKey);
	}
	
	/**
	 * 获取应收模块 系统参数
	 */
	public static Object getARAppParameter(Long orgId, String paramKey) {
		return getAppParameter(SystemParameterHelper.AR_APPID, orgId, paramKey);
	}

	public static boolean getAPBooleanParam(long orgPk, String param) {
		AppParam appParam = new AppParam("+HKZHSKFXOX", orgPk);
		appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
	        Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, param);
		// A missing parameter reads as false; any non-null value must be a Boolean or the cast
		// fails.
		if (value == null)
			return false;
		return (boolean) value;
	}

	public static boolean getARBooleanParam(long orgPk, String param) {
		AppParam appParam = new AppParam(SystemParameterHelper.AR_APPID, orgPk);
		appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
	        Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, param);
		if (value == null)
			return false;
		return (boolean) value;
	}
	
	public static boolean getAppBooleanParam(String appId, Long orgId, String paramKey) {
	    Object value = getAppParameter(appId, orgId, paramKey);
	    if (value == null) {
	        return false;
	    }
	    return (boolean) value;
	}
	
	public static boolean getRootOrgBooleanParam(String paramKey, boolean ap) {
	    // Reads from the fixed organization ID 100000 rather than a caller-supplied one. Here
	    // ap=true selects the payable ID, the reverse sense of the isAr flag elsewhere.
	    AppParam appParam = new AppParam(ap ? AP_APPID : AR_APPID, 100000L);
	    appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
	    Object param = SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramKey);
	    return param == null ? false : (Boolean) param;
	}

	public static boolean isForceValidateAmt() {
	    // Always asks the payable application at the fixed organization.
	    return getRootOrgBooleanParam("ap_validateamt", true);
	}
	/**
	 * 结算模式参数（ar_003/ap_003）是否为 "2"
	 */
	public static boolean isPlanSettle(long orgId, boolean isAr) {
		Object settleModel = getAppParameter(isAr ? SystemParameterHelper.AR_APPID : AP_APPID, orgId,
				isAr ? "ar_003" : "ap_003");
		// The value is compared with the string "2"; null, any other string, or a non-String value
		// such as Integer 2 gives false.
		return "2".equals(settleModel);
	}

	public static void setSystemParameter(boolean isAr, long orgid, Map<String, Object> params) {
		// Saves all given key/value pairs in one call for the chosen application and organization;
		// the other constructor arguments are fixed.
		AppParam appParam = new AppParam(null, isAr ? SystemParameterHelper.AR_APPID : AP_APPID, "10", (Long) orgid,
				Long.valueOf(0L), Long.valueOf(0L));
		SystemParamServiceHelper.saveAppParameter(appParam, params);
	}

	@Deprecated
	public static void setSystemParameterForce(boolean isAr, long orgid, Map<String, Object> params) {
		// Behaves exactly like setSystemParameter.
		setSystemParameter(isAr, orgid, params);
	}

	private static DynamicObject builderSysParam(boolean isAr, long orgid, Map<String, Object> params) {
		// Loads the organization's current parameter object and sets each key from params on it in
		// place; nothing is saved here.
		DynamicObject sysParam = ParameterReader.getSystemParameter(null, isAr ? AR_APPID : AP_APPID, orgid,
				0L);
		Set<String> keys = params.keySet();
		keys.forEach(e -> sysParam.set(e, params.get(e)));
		return sysParam;
	}

	
	
}
