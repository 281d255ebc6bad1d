/*
 * Finds which business types a bill type allows and which line types a business type allows. It
 * calls the BillTypeMaterialService business service, parses the JSON strings in its result, and
 * loads the matching bd_biztype and bd_linetype objects from cache. The check methods combine
 * these lookups. getParam and batchGetParam read the ar_025 or ap_025 system parameter for
 * organizations.
 */
package kd.fi.arapcommon.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 业务类型与销售类型帮助类
 */
public class LineTypeHelper {

	// 获取单据类型Id能选到的业务类型
	public static List<Long> getAllBizTypeIds(long billTypeId) {
		// Collects biztypeids from every returned value and skips values without it; duplicates
		// are kept. A null service result gives an empty list.
		List<Long> bizTypeIds = new LinkedList<>();
		Map<Long, JSONObject> result = getBizTypebyBillType(billTypeId);
		if (result != null) {
			Collection<JSONObject> values = result.values();
			for (JSONObject value : values) {
				String bizTypeStr = value.getString("biztypeids");
				if (bizTypeStr == null) {
					continue;
				}
				// Elements are parsed as Long, so contains() with a Long matches them.
				bizTypeIds.addAll(JSON.parseArray(bizTypeStr, Long.class));
			}
		}
		return bizTypeIds;
	}

	// 获取单据类型Id默认业务类型
	public static long getDefaultBizTypeId(long billTypeId) {
		Long defaultBizTypeId = 0L;
		Map<Long, JSONObject> result = getBizTypebyBillType(billTypeId);
		if (result != null) {
			Collection<JSONObject> values = result.values();
			// For each value, a defaultbiztypeid ends the loop with that id, and a value lacking
			// both keys ends it with the id found so far. Otherwise the first biztypeids element
			// is taken and the loop goes on, so a later value can replace it. Example:
			// {biztypeids:[5,6]} followed by {defaultbiztypeid:9} yields 9. The result is 0 when
			// nothing is found.
			for (JSONObject value : values) {
				String defaultBizTypeStr = value.getString("defaultbiztypeid");
				if (defaultBizTypeStr != null) {
					defaultBizTypeId = Long.parseLong(defaultBizTypeStr);
					break;
				}
				String bizTypeStr = value.getString("biztypeids");
				if (bizTypeStr == null) {
					break;
				}
				List<Long> bizTypeIds = JSON.parseArray(bizTypeStr, Long.class);
				defaultBizTypeId = bizTypeIds.get(0);
			}
		}
		return defaultBizTypeId;
	}

	// 根据业务类型Id获取业务类型对象
	public static DynamicObject getBizTypebyId(long bizTypeId) {
		return BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(bizTypeId), "bd_biztype");
	}

	// 获取单据类型的默认业务类型对象
	public static DynamicObject getDefaultBizType(long billTypeId) {
		long bizTypeId = getDefaultBizTypeId(billTypeId);
		return BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(bizTypeId), "bd_biztype");
	}

	// 根据单据类型Id获取业务类型及默认业务类型
	public static Map<Long, JSONObject> getBizTypebyBillType(long billTypeId) {
		// The service's Object result is cast to the map type, so a null result stays null for
		// callers.
		@SuppressWarnings("unchecked")
		Map<Long, JSONObject> result = (Map<Long, JSONObject>) DispatchServiceHelper.invokeBizService("mpscmm",
				"mscommon", "BillTypeMaterialService", "getBizTypeByBillTypeparameterId", new Object[] { billTypeId });
		return result;
	}

	// 获取业务类型能选到的销售类型
	public static Set<Long> getAllLineTypeIds(Long bizTypeId) {
		List<Long> bizTypeIds = new ArrayList<>(1);
		bizTypeIds.add(bizTypeId);
		Map<Long, JSONObject> result = getLineTypeByBizTypes(bizTypeIds);
		if (result != null) {
			JSONObject lineTypeParam = result.get(bizTypeId);
			if (lineTypeParam != null) {
				String lineTypeIdStr = lineTypeParam.getString("lineTypeIds");
				// Parses the lineTypeIds string into a raw Set. An empty set is returned when the
				// service gives no result or no entry for this id.
				return JSON.parseObject(lineTypeIdStr, Set.class);
			}
		}
		return new HashSet<>();
	}

	// 获取业务类型默认销售类型
	public static long getDefaultLineTypeId(Long bizTypeId) {
		// Stays 0 unless isDeafaultEnable parses as true; Boolean.parseBoolean treats null and any
		// other text as false. Only then is deafaultLineType parsed.
		long defaultLineTypeId = 0L;
		List<Long> bizTypeIds = new LinkedList<>();
		bizTypeIds.add(bizTypeId);
		Map<Long, JSONObject> result = getLineTypeByBizTypes(bizTypeIds);
		if (result != null) {
			JSONObject lineTypeParam = result.get(bizTypeId);
			if (lineTypeParam != null) {
				String defalutLineTypeStr = lineTypeParam.getString("deafaultLineType");
				String isEableStr = lineTypeParam.getString("isDeafaultEnable");
				if (Boolean.parseBoolean(isEableStr)) {
					defaultLineTypeId = Long.parseLong(defalutLineTypeStr);
				}
			}
		}
		return defaultLineTypeId;
	}

	// 根据业务类型Id获取销售类型及默认销售类型
	public static Map<Long, JSONObject> getLineTypeByBizTypes(List<Long> bizTypeIds) {
		@SuppressWarnings("unchecked")
		Map<Long, JSONObject> result = (Map<Long, JSONObject>) DispatchServiceHelper.invokeBizService("mpscmm",
				"mscommon", "BillTypeMaterialService", "getLineTypeByBillType", new Object[] { bizTypeIds });
		return result;
	}

	// 根据销售类型获取物料过滤条件
	public static QFilter[] getMaterialFilterByLineType(Long billTypeId, Long bizTypeId, Long lineTypeId) {
		// The fourth argument is passed to the service as FALSE.
		QFilter[] materialFilters = (QFilter[]) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
				"BillTypeMaterialService", "getQFilterByLineType",
				new Object[] { billTypeId, bizTypeId, lineTypeId, Boolean.FALSE });
		return materialFilters;
	}

	// 业务类型是否在单据类型下
	public static boolean checkBizTypeinBillType(Long bizTypeId, Long billTypeId) {
		// 判断入参是否有为空的情况
		if (ObjectUtils.isEmpty(bizTypeId) || ObjectUtils.isEmpty(billTypeId)) {
			return false;
		}
		// 查询单据类型下的业务类型
		List<Long> BizTypeIdList = getAllBizTypeIds(billTypeId);
		// A bill type with no business types can't contain the requested one.
		if (ObjectUtils.isEmpty(BizTypeIdList)) {
			return false;
		}
		return BizTypeIdList.contains(bizTypeId);
	}

	// 销售类型是否在业务类型下
	public static boolean checkLineTypeinBizType(Long lineTypeId, Long bizTypeId) {
		// 判断入参是否有为空的情况
		if (ObjectUtils.isEmpty(lineTypeId) || ObjectUtils.isEmpty(bizTypeId)) {
			return false;
		}
		// 查询业务类型下的销售类型
		Set<Long> lineTypeIdList = getAllLineTypeIds(bizTypeId);
		// A business type with no line types can't contain the requested one.
		if (ObjectUtils.isEmpty(lineTypeIdList)) {
			return false;
		}
		return lineTypeIdList.contains(lineTypeId);
	}

	// 获取默认销售类型
	public static DynamicObject getDefaultLineType(Long bizTypeId) {
		long lineTypeId = getDefaultLineTypeId(bizTypeId);
		// When no default is enabled, getDefaultLineTypeId yields 0 and id 0 is looked up.
		return BusinessDataServiceHelper.loadSingleFromCache((Object) Long.valueOf(lineTypeId),
				"bd_linetype");
	}

	// 根据销售类型Id获取销售类型对象
	public static DynamicObject getLineTypebyId(Long lineTypeId) {
		return BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, "bd_linetype");
	}

	/**
	 * An AR call reads ar_025 through the AR reader and returns early; otherwise ap_025 is read
	 * through the AP reader.
	 */
	public static Boolean getParam(long orgId, boolean isAr) {
		String paramKey = "ap_025";
		if (isAr) {
			paramKey = "ar_025";
			return SystemParameterHelper.getARBooleanParam(orgId, paramKey);
		}
		return SystemParameterHelper.getAPBooleanParam(orgId, paramKey);
	}

	/**
	 * Uses the same key choice as getParam, but for many organizations in one call, and passes
	 * isAr on to the reader.
	 */
	public static Map<Long, Object> batchGetParam(List<Long> orgIds, boolean isAr) {
		String paramKey = "ap_025";
		if (isAr) {
			paramKey = "ar_025";
		}
		return SystemParameterHelper.batchGetAppParameter(isAr, orgIds, paramKey);
	}
}
