/*
 * Bridges receivable and payable bills to the tax cloud services. The list methods send a bill to
 * remote bill-tax services through DispatchServiceHelper and parse the JSON reply into tax value
 * objects. On any exception they log it, send a warning message to the current user and to two
 * fixed user numbers, and return an empty list, so callers see no failure. The id-map methods take
 * parsed material lines and batch-load the referenced tax code, tax category or tax rate records
 * from cache. recordTaxLog filters bills by two organization parameters before sending their IDs
 * and numbers to the tax log service.
 */
package kd.fi.arapcommon.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.taxc.vo.BillTaxLogVo;
import kd.bos.ext.taxc.vo.TaxAmountLineVo;
import kd.bos.ext.taxc.vo.TaxAmountMaterialLineVo;
import kd.bos.ext.taxc.vo.TaxMaterialLineVo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.JsonUtils;

/**
 * <h3>税务云服务助手类</h3>
 */
public class TaxHelper {

	private static Log logger = LogFactory.getLog(TaxHelper.class);

	/**
	 * Fixed set of the four bill entities handled as tax bills; the getter returns this same set,
	 * so a caller that adds to it changes it for everyone.
	 */
	private static Set<String> taxBillNameList = new HashSet<>(8);
	static {
		taxBillNameList.add("ar_finarbill");
		taxBillNameList.add("ap_finapbill");
		taxBillNameList.add("ar_busbill");
		taxBillNameList.add("ap_busbill");
	}

	public static Set<String> getTaxBillNameList() {
		return TaxHelper.taxBillNameList;
	}

	/**
	 * 获取单据明细分录标识
	 */
	public static String getBillDetailEntryName(String entityName) {
		// Null or empty names give an empty string, while unknown non-empty names fall through to
		// the default "entry".
		if (EmptyUtils.isEmpty(entityName)) {
			return "";
		}
		String name = "entry";
		// Maps a bill entity to its detail entry key; e.g. "im_purinbill" gives "billentry" and
		// "ap_finapbill" gives "detailentry".
		switch (entityName){
			case "ap_finapbill":
				name = "detailentry";
				break;
			case "ar_finarbill":
			case "ar_invoice":
			case "ap_invoice":
				name = "entry";
				break;
			case "sm_salorder":
			case "im_saloutbill":
			case "im_purinbill":
			case "im_purorderbill":
				name = "billentry";
				break;
			default:
				break;

		}
		return name;
	}

	/**
	 * 获取单据明细分录源单分录ID字段标识
	 */
	public static String getBillDetailEntrySourceBillName(String entityName) {
		String name = "e_srcentryid";
		// Only the payable finance bill, compared case-insensitively, uses a different
		// source-entry field name; every other entity, including null, gets "e_srcentryid".
		if ("ap_finapbill".equalsIgnoreCase(entityName)) {
			name = "e_sourcebillentryid";
		}
		return name;
	}

	/**
	 * 获取税码
	 */
	public static List<TaxMaterialLineVo> listTaxCode(DynamicObject entity) {
		try {
			String sourceBillType = entity.getString("sourceBillType");
			long sourceBillId = entity.getLong("sourcebillid");
			// The entry key comes from the source bill's type, while the source-entry field name
			// comes from this bill's own entity, so both bills shape the request.
			String sourceBillDetailEntryName = TaxHelper.getBillDetailEntryName(sourceBillType);
			String sourceDetailEntryName = TaxHelper.getBillDetailEntrySourceBillName(entity.getDataEntityType().getName());
			// Remote arguments are positional: this entity name, source type, source ID, the two
			// field keys, then the bill itself; the reply is read as a JSON array string.
			String jsonResult = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "BillTaxService", "service",
					new Object[] { entity.getDataEntityType().getName(), sourceBillType, sourceBillId,
							sourceBillDetailEntryName, sourceDetailEntryName, entity });
			logger.info("list taxCode result :" + jsonResult);
			// An empty reply is not an error and returns an empty list without a message.
			if (EmptyUtils.isEmpty(jsonResult)) {
				return Collections.emptyList();
			}
			return JSON.parseArray(jsonResult, TaxMaterialLineVo.class);
		} catch (Exception e) {
			logger.info("list taxCode error :" + e);
			TaxHelper.sendSystemMessage(ResManager.loadKDString("计税服务获取税码接口异常。", "TaxHelper_0", "fi-arapcommon"), entity);
			return Collections.emptyList();
		}
	}

	/**
	 * 获取单据全部税行
	 */
	public static List<TaxAmountMaterialLineVo> listAllTaxLine(DynamicObject entity) {
		try {
			String jsonResult = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "BillTaxLineService",
					"wholeService", new Object[] { entity.getDataEntityType().getName(), entity });
			logger.info("list all tax line result :" + jsonResult);
			if (EmptyUtils.isEmpty(jsonResult)) {
				return Collections.emptyList();
			}
			return JSON.parseArray(jsonResult, TaxAmountMaterialLineVo.class);
		} catch (Exception e) {
			logger.info("list all tax line error :" + e);
			TaxHelper.sendSystemMessage(ResManager.loadKDString("计税服务获取全部税行接口异常。", "TaxHelper_1", "fi-arapcommon"), entity);
			return Collections.emptyList();
		}
	}

	/**
	 * 获取单据指定明细行分录税行，entity为单据，detailEntryEntity为明细分录行
	 */
	public static List<TaxAmountLineVo> listTaxLine(DynamicObject entity, DynamicObject detailEntryEntity) {
		try {
			String jsonResult = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "BillTaxLineService",
					"partService", new Object[] { entity.getDataEntityType().getName(), entity, detailEntryEntity });
			logger.info("list tax code line result:" + jsonResult);
			if (EmptyUtils.isEmpty(jsonResult)) {
				return Collections.emptyList();
			}
			return JSON.parseArray(jsonResult, TaxAmountLineVo.class);
		} catch (Exception e) {
			logger.info("list tax code line error :" + e);
			TaxHelper.sendSystemMessage(ResManager.loadKDString("计税服务获取部分税行接口异常。", "TaxHelper_2", "fi-arapcommon"), entity);
			return Collections.emptyList();
		}
	}

	public static Map<Long, DynamicObject> getTaxCodeIdMap(List<TaxMaterialLineVo> materialLineList) {
		// Collects the tax code ID of every tax line in every non-empty material line; empty
		// material lines are skipped.
		List<Long> taxCodeIds = new ArrayList<>(100);
		for (TaxMaterialLineVo materialLine : materialLineList) {
			if (EmptyUtils.isEmpty(materialLine)) {
				continue;
			}
			materialLine.getTaxLineVos().forEach(taxLine -> taxCodeIds.add(taxLine.getTaxCode()));
		}
		// Duplicates are dropped before the query, so the loaded map holds one record per ID and
		// toMap below meets no duplicate key.
		List<Long> ids = taxCodeIds.stream().distinct().collect(Collectors.toList());
		// Only id and number are loaded; the result is rekeyed from the cache's Object keys to
		// Long IDs read from each record.
		Map<Object, DynamicObject> resultMap = BusinessDataServiceHelper.loadFromCache("bastax_taxcode",
				"id,number", new QFilter("id", "in", ids).toArray());
		return resultMap.values().stream()
				.collect(Collectors.toMap(result -> result.getLong("id"), Function.identity()));
	}

	public static Map<Long, DynamicObject> getTaxCategoryIdMap(List<TaxMaterialLineVo> materialLineList) {
		List<Long> taxCodeIds = new ArrayList<>(100);
		for (TaxMaterialLineVo materialLine : materialLineList) {
			if (EmptyUtils.isEmpty(materialLine)) {
				continue;
			}
			// Same flow as getTaxCodeIdMap, but collects the tax type of each line and loads tax
			// categories with their simplecode.
			materialLine.getTaxLineVos().forEach(taxLine -> taxCodeIds.add(taxLine.getTaxType()));
		}
		List<Long> ids = taxCodeIds.stream().distinct().collect(Collectors.toList());
		Map<Object, DynamicObject> resultMap = BusinessDataServiceHelper.loadFromCache("bd_taxcategory",
				"id,number,simplecode", new QFilter("id", "in", ids).toArray());
		return resultMap.values().stream()
				.collect(Collectors.toMap(result -> result.getLong("id"), Function.identity()));
	}

	public static Map<Long, DynamicObject> getTaxRateIdMap(List<TaxMaterialLineVo> materialLineList) {
		List<Long> taxCodeIds = new ArrayList<>(100);
		for (TaxMaterialLineVo materialLine : materialLineList) {
			if (EmptyUtils.isEmpty(materialLine)) {
				continue;
			}
			// Collects rate IDs and loads bd_taxrate with its taxrate field, so callers can read
			// the rate by ID.
			materialLine.getTaxLineVos().forEach(taxLine -> taxCodeIds.add(taxLine.getTaxRate()));
		}
		List<Long> ids = taxCodeIds.stream().distinct().collect(Collectors.toList());
		Map<Object, DynamicObject> resultMap = BusinessDataServiceHelper.loadFromCache("bd_taxrate",
				"id,number,taxrate", new QFilter("id", "in", ids).toArray());
		return resultMap.values().stream()
				.collect(Collectors.toMap(result -> result.getLong("id"), Function.identity()));
	}

	public static boolean isNeedTax(long orgId, boolean ar) {
		Object taxParam;
		if (ar) {
			// ar_030 or ap_030 is the same switch that recordTaxLog checks per organization; an
			// empty value means no tax handling.
			taxParam = SystemParameterHelper.getARAppParameter(orgId, "ar_030");
		} else {
			taxParam = SystemParameterHelper.getAPAppParameter(orgId, "ap_030");
		}
		logger.info("isNeedTax :" + taxParam);
		if (EmptyUtils.isEmpty(taxParam)) {
			return false;
		}
		return (Boolean) taxParam;
	}

	public static void recordTaxLog(DynamicObject[] entities, boolean isAr) {
		// Null or empty input does nothing.
		if (ObjectUtils.isEmpty(entities)) {
			return;
		}
		// 按计税服务系统参数过滤单据组织
		Set<Long> orgIds = new HashSet<>(entities.length);
		for (DynamicObject dataEntity : entities) {
			long orgId = dataEntity.getLong("org.id");
			orgIds.add(orgId);
		}
		// One batch read covers all distinct orgs of the bills; e.g. bills in orgs 1, 1 and 2
		// query orgs [1, 2].
		Map<Long, Object> paramMap = SystemParameterHelper.batchGetAppParameter(isAr,
				new ArrayList<>(orgIds),
				isAr ? "ar_030" : "ap_030");
		for (Map.Entry<Long, Object> entry : paramMap.entrySet()) {
			Object param = entry.getValue();
			// Orgs whose switch is off or empty are removed; orgs missing from paramMap stay in
			// the set, since only returned entries are checked.
			if (ObjectUtils.isEmpty(param) || !(boolean) param) {
				orgIds.remove(entry.getKey());
			}
		}
		//如果组织下的计税服务系统参数都没有开启，则不记录日志
		if (orgIds.isEmpty()) {
			logger.info("计税服务系统参数未开启");
			return;
		}
		//过滤税云系统参数uselog
		orgIds.removeIf(orgId -> !SystemParameterHelper.getAppBooleanParam("17BW0FN8JGFV", orgId, "uselog"));
		if (orgIds.isEmpty()) {
			logger.info("税务云系统参数未开启");
			return;
		}

		// 取两项参数均开启的组织下的单据调用日志接口
		List<DynamicObject> writeLogBills = Arrays.stream(entities)
				.filter(entity -> orgIds.contains(entity.getLong("org.id")))
				.collect(Collectors.toList());
		try {
			// The whole list goes out as one JSON string, and failures here are only logged.
			List<BillTaxLogVo> params = TaxHelper.listBillTaxLog(writeLogBills.toArray(new DynamicObject[0]));
			String result = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "BillTaxLogService",
					"callLogService", new Object[] { JsonUtils.objToJson(params) });
			logger.info("record tax log result:" + result);
		} catch (Exception e) {
			logger.info("record tax log error:" + e);
		}
	}

	/**
	 * 构建计税日志请求参数
	 */
	private static List<BillTaxLogVo> listBillTaxLog(DynamicObject[] entities) {
		List<BillTaxLogVo> result = new ArrayList<>(16);
		for (DynamicObject entity : entities) {
			long billId = entity.getLong("id");
			// Bills whose id is 0 are left out of the request.
			if (billId != 0L) {
				BillTaxLogVo log = new BillTaxLogVo();
				log.setBillId(entity.getLong("id"));
				log.setBillno(entity.getString("billno"));
				result.add(log);
			}
		}
		return result;
	}

	private static void sendSystemMessage(String messagePrefix, DynamicObject entity) {
		try {
			String sourceBillType = entity.getString("sourcebilltype");
			String sourceBillNo = entity.getString("sourcebillno");
			Long sourceBillId = entity.getLong("sourcebillid");
			// Receivers are the current user plus any user records that match the two fixed
			// numbers; if none match, only the current user gets the message.
			DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "id", new QFilter("number", "in",
					Arrays.asList("00000001", "00000002")).toArray());
			Long userId = RequestContext.get().getCurrUserId();
			ArrayList<Long> receivers = new ArrayList<>();
			receivers.add(userId);
			if (EmptyUtils.isNotEmpty(users)) {
				receivers.addAll(users.stream().map(user -> user.getLong("id")).collect(Collectors.toList()));
			}
			MessageInfo messageInfo = new MessageInfo();
			messageInfo.setType("warning");
			messageInfo.setTitle(ResManager.loadKDString("消息中心来信。", "TaxHelper_3", "fi-arapcommon"));
			// Content joins the caller's prefix with the source bill type, ID and number; %3$d
			// needs a numeric sourceBillId, which getLong supplies.
			String content = String.format(
					ResManager.loadKDString("%1$s:源单类型:%2$s，源单ID：%3$d，源单编码:%4$s", "TaxHelper_4", "fi-arapcommon"),
					messagePrefix, sourceBillType, sourceBillId, sourceBillNo);
			messageInfo.setContent(content);
			messageInfo.setSenderName(ResManager.loadKDString("税务云", "TaxHelper_5", "fi-arapcommon"));
			messageInfo.setUserIds(receivers);
			messageInfo.setTag(ResManager.loadKDString("必读", "TaxHelper_6", "fi-arapcommon"));
			// Delivered through the message center channel.
			messageInfo.setNotifyType(MessageChannels.MC.getNumber());
			java.lang.Long msgId = MessageCenterServiceHelper.sendMessage(messageInfo);
			logger.info("计税系统消息ID:" + msgId);
		} catch (Exception e) {
			logger.info("计税发送系统消息异常:" + e);
		}
	}
}
