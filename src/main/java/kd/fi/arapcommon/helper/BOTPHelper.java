/*
 * Static helpers over the platform's bill-tracking and bill-conversion (BOTP) services. Lookup
 * methods ask BFTrackerServiceHelper for linked rows or link-up/link-down node trees. They match
 * each node's main table id against the table id resolved from an entity number, often walking the
 * trees recursively, and return maps keyed by bill or entry id. Push methods build PushArgs from
 * selected source rows, call ConvertServiceHelper.push, then either throw on failure or return the
 * result, and load the target objects with referenced data filled in. Relation-deletion methods
 * run SQL against T_BOTP_BillTracker and the tracker, link and snapshot tables named in an
 * entity's link set. The only shared state is the logger.
 */
package kd.fi.arapcommon.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.vo.BizBFRow;

/**
 * Every member is static and the class keeps no state between calls, so methods can be called in
 * any order.
 */
@SuppressWarnings({"deprecation","all"})
public class BOTPHelper {

	// Only three of the five push-request builders write to it: the whole-bill ones that take a
	// list of ids. The entry-map builders do not log.
	private static final Log logger = LogFactory.getLog(BOTPHelper.class);

	// Plain delegation to the tracker service; the next overload asks the same question for a
	// single entry row instead of a whole bill.
	public static boolean isPush(String entityNumber, Long billId) {
		return BFTrackerServiceHelper.isPush(entityNumber, billId);
	}

	public static boolean isPush(String entityNumber, String entryKey, Long entryId) {
		return BFTrackerServiceHelper.isPush(entityNumber, entryKey, entryId);
	}

	/**
	 * 检测当前单据 是否由这些单据下推而来
	 * 
	 * @param bill
	 *            当前单据对
	 * @param possibleSources
	 *            指定源单单据标识
	 */
	public static boolean isPushedBy(DynamicObject bill, String... possibleSources) {
		// Loads every source bill of this one bill in a single tracker call, then checks the
		// requested source entities in the order given. The first one with a non-empty id set ends
		// the search with true. With no possibleSources the loop never runs and false comes back.
		// The primary key is cast to Long, so the bill's pk must be a Long.
		boolean ishasRation = false;
		String entity = bill.getDataEntityType().getName();
		Long pk = (Long) bill.getPkValue();
		Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(entity, new Long[] { pk });
		for (String possibleSource : possibleSources) {
			HashSet<Long> sourcePks = sourceBills.get(possibleSource);
			ishasRation = sourcePks != null && !sourcePks.isEmpty();
			if (ishasRation) {
				return true;
			}
		}
		return ishasRation;
	}

	/**
	 * 检测当前单据 是否由这些单据下推而来
	 * 
	 * @param pk
	 *            当前单据Pk
	 * @param entity
	 *            当前实体Key
	 * @param possibleSources
	 *            指定源单单据标识
	 */
	public static boolean isPushedBy(long pk, String entity, String... possibleSources) {
		// Same check as the overload above, but from a raw id and entity name, so the caller needs
		// no loaded bill object.
		boolean ishasRation = false;
		Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(entity, new Long[] { pk });
		for (String possibleSource : possibleSources) {
			HashSet<Long> sourcePks = sourceBills.get(possibleSource);
			ishasRation = sourcePks != null && !sourcePks.isEmpty();
			if (ishasRation) {
				return true;
			}
		}
		return ishasRation;
	}

	/**
	 * 取得与当前单据存在BOTP关联的上游或下游单据实体标识
	 * 
	 * @param bill
	 * @param isUp
	 *            true 查询相关上游单据 false 查询相关下游单据
	 * @return 关联单据的实体标识列表，单据为空时返回空列表
	 */
	public static List<String> isPushedBy(DynamicObject bill, boolean isUp) {
		// Returns only entity numbers, not bill ids. The isUp flag chooses between the source map
		// and the target map of the tracker service. An empty bill short-circuits to an empty list
		// before any tracker call.
		List<String> list = new ArrayList<>();
		if (EmptyUtils.isEmpty(bill)) {
			return list;
		}
		String entity = bill.getDataEntityType().getName();
		Long pk = (Long) bill.getPkValue();
		Map<String, HashSet<Long>> sourceBills = null;
		if (isUp) {
			sourceBills = BFTrackerServiceHelper.findSourceBills(entity, new Long[] { pk });
		} else {
			sourceBills = BFTrackerServiceHelper.findTargetBills(entity, new Long[] { pk });
		}
		// 收集关联单据的实体标识
		if (EmptyUtils.isNotEmpty(sourceBills)) {
			// The keys of the tracker map become the list, in the map's iteration order. For
			// example, a map {A=[1,2], B=[3]} yields [A, B] in whatever order the map iterates.
			list = sourceBills.entrySet().stream().map(e -> e.getKey()).collect(Collectors.toList());
		}
		return list;
	}

	// Pass-through to the tracker service, kept with the same signature for existing callers.
	@Deprecated
	public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
		return BFTrackerServiceHelper.findTargetBills(entityNumber, billIds);
	}

	@Deprecated
	public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long billId) {
		// Wraps the single id in an array so it can reuse the array overload.
		Long[] billIds = { billId };
		return findTargetBills(entityNumber, billIds);
	}

	@Deprecated
	public static Set<Long> findTarBillIds(String entityNumber, Long billId, String tarEntityName) {
		// When the target entity is absent from the map, the fresh empty set is returned.
		// Otherwise the set object held in the tracker's map is returned as is.
		Set<Long> set = new HashSet<>();
		Map<String, HashSet<Long>> sourMap = findTargetBills(entityNumber, billId);
		if (sourMap != null && sourMap.size() > 0 && sourMap.get(tarEntityName) != null) {
			set = sourMap.get(tarEntityName);
		}
		return set;
	}

	/**
	 * 查找直接下游 单据ID集合
	 * 
	 * @param sourceEntityNumber
	 *            源单标识
	 * @param sourceBillIds
	 *            源单ids
	 * @param targetEntityNumber
	 *            目标单标识
	 * @param targetEntityKey
	 *            目标单分录标识
	 * @return 以源单ID为key 直接下游单据ID集合为value。 若源ID不存在直接下游单据。 数组中将无此源ID。
	 */
	@Deprecated
	public static Map<Long, Set<Long>> findDirtTargetBillIds(String sourceEntityNumber, Long[] sourceBillIds, String targetEntityNumber,
			String targetEntityKey) {
		// Any empty argument returns an empty map without touching the tracker service, so callers
		// never get null from this method.
		if (StringUtils.isEmpty(sourceEntityNumber) || ObjectUtils.isEmpty(sourceBillIds) || StringUtils.isEmpty(targetEntityNumber)
				|| StringUtils.isEmpty(targetEntityKey)) {
			return new HashMap<>(8);
		}
		// The tracker returns the direct downstream rows of each source bill, keyed by source bill
		// id. These rows can belong to any target entity, hence the table filter below.
		Map<Long, List<BFRow>> directTargetBills = BFTrackerServiceHelper.findDirtTargetBills(sourceEntityNumber, sourceBillIds);
		if (directTargetBills.isEmpty()) {
			return new HashMap<>(8);
		}
		Map<Long, Set<Long>> directTargetBillIdMap = new HashMap<>(sourceBillIds.length);
		ConvertDataService reader = new ConvertDataService();
		// The target entity and entry key resolve to one table id. Only rows whose main table id
		// equals it are kept, so rows pushed into other entities drop out.
		TableDefine mainTableDefine = reader.loadTableDefine(targetEntityNumber, targetEntityKey);
		Long targetBillTableId = mainTableDefine.getTableId();
		// Source ids with no downstream rows are skipped and stay out of the map. A source that
		// has rows, none of which match the target table, still gets an entry with an empty set.
		for (Long sourceBillId : sourceBillIds) {
			List<BFRow> BFInfo = directTargetBills.get(sourceBillId);
			if (ObjectUtils.isEmpty(BFInfo)) {
				continue;
			}
			Set<Long> targetBillIds = BFInfo.stream().filter(row -> targetBillTableId.equals(row.getId().getMainTableId()))
					.map(row -> row.getId().getBillId()).collect(Collectors.toSet());
			directTargetBillIdMap.put(sourceBillId, targetBillIds);
		}
		return directTargetBillIdMap;
	}

	@Deprecated
	public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
		return BFTrackerServiceHelper.findSourceBills(entityNumber, billIds);
	}

	@Deprecated
	public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long billId) {
		Long[] billIds = { billId };
		return findSourceBills(entityNumber, billIds);
	}

	@Deprecated
	public static Set<Long> findSouBillIds(String entityNumber, Long billId, String sourEntityName) {
		Set<Long> set = new HashSet<>();
		Map<String, HashSet<Long>> sourMap = findSourceBills(entityNumber, billId);
		if (sourMap != null && sourMap.size() > 0 && sourMap.get(sourEntityName) != null) {
			set = sourMap.get(sourEntityName);
		}
		return set;
	}

	@Deprecated
	public static List<BFRow> loadSourceRowIds(String entityNumber, String entryKey, Long[] entryIds) {
		return BFTrackerServiceHelper.loadSourceRowIds(entityNumber, entryKey, entryIds);
	}

	@Deprecated
	public static Set<Long> loadSouEntryRowIds(String entityNumber, String entryKey, long entryId) {
		Set<Long> souEntryRowIds = new HashSet<>();
		// The tracker is asked for one entry, but the rows are still filtered on the target entry
		// id. Only the source entry ids of rows whose target side is exactly this entry are
		// collected.
		List<BFRow> BFRowList = loadSourceRowIds(entityNumber, entryKey, new Long[] { entryId });
		for (BFRow row : BFRowList) {
			BFRowId id = row.getId();
			if (id.getEntryId().longValue() == entryId) {
				BFRowId souId = row.getSId();
				souEntryRowIds.add(souId.getEntryId());
			}
		}
		return souEntryRowIds;
	}

	@Deprecated
	public static List<BFRow> loadTargetRowIds(String entityNumber, String entryKey, Long[] entryIds) {
		return BFTrackerServiceHelper.loadTargetRowIds(entityNumber, entryKey, entryIds);
	}

	@Deprecated
	public static Set<Long> loadTarEntryRowIds(String entityNumber, String entryKey, long entryId) {
		Set<Long> tarEntryRowIds = new HashSet<>();
		// Mirror of loadSouEntryRowIds. Rows are kept when their source side is this entry, and
		// the target entry ids are collected.
		List<BFRow> BFRowList = loadTargetRowIds(entityNumber, entryKey, new Long[] { entryId });
		for (BFRow row : BFRowList) {
			BFRowId sId = row.getSId();
			if (sId.getEntryId().longValue() == entryId) {
				BFRowId tarId = row.getId();
				tarEntryRowIds.add(tarId.getEntryId());
			}
		}
		return tarEntryRowIds;
	}

	public static List<DynamicObject> push(String sourceEntity, String targetEntity, List<Long> sourceBillPks) {
		// A null rule id leaves the rule unset in PushArgs.
		return push(sourceEntity, targetEntity, null, sourceBillPks);
	}

	public static List<DynamicObject> push(String sourceEntity, String targetEntity, List<Long> sourceBillPks, String errorInfo) {
		return push(sourceEntity, targetEntity, null, sourceBillPks, errorInfo);
	}

	public static List<DynamicObject> push(String sourceEntity, String targetEntity, List<Long> sourceBillPks, boolean isHasRight, String appid) {
		return push(sourceEntity, targetEntity, null, sourceBillPks, isHasRight, appid);
	}

	// The whole-bill push with the rights flag fixed to true. A failed conversion throws
	// KDBizException carrying the service message and the per-bill reports. On success the target
	// objects are built from the result using the target entity's metadata.
	public static List<DynamicObject> push(String sourceEntity, String targetEntity, String ruleId, List<Long> sourceBillPks) {
		ConvertOperationResult result = getConvertOperationResult(sourceEntity, targetEntity, ruleId, sourceBillPks);
		if (!result.isSuccess()) {// 下推失败
			throw new KDBizException(new ErrorCode("botp", result.getMessage()), result.getBillReports());
		}
		// Passed to loadTargetDataObjects so that referenced data on the produced target objects
		// is loaded through BusinessDataServiceHelper.loadRefence.
		IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
			@Override
			public void fillReferenceData(Object[] dynamicObjects, IDataEntityType dType) {
				BusinessDataServiceHelper.loadRefence(dynamicObjects, dType);
			}
		};
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(targetEntity);
		return result.loadTargetDataObjects(refDataProvider, mainType);
	}

	// Builds one selected row per source primary key with no entry id, so each bill is pushed
	// whole. The rule id and app id are set only when non-null. The rights flag comes from the
	// caller instead of being fixed to true.
	private static ConvertOperationResult getConvertOperationResult(String sourceEntity, String targetEntity, String ruleId, List<Long> sourceBillPks,
			boolean isHasRight, String appid) {
		logger.info("------BOTPHelper.push()------ ruleid = " + ruleId + ", srcEntity = " + sourceEntity + ", trgEntity = " + targetEntity);
		// The list only starts with capacity 64; any number of primary keys can be added.
		List<ListSelectedRow> selectedRows = new ArrayList<>(64);
		for (Long pk : sourceBillPks) {
			ListSelectedRow row = new ListSelectedRow();
			row.setPrimaryKeyValue(pk);
			selectedRows.add(row);
		}
		PushArgs args = new PushArgs();
		// 源单标识
		args.setSourceEntityNumber(sourceEntity);
		// 目标单标识
		args.setTargetEntityNumber(targetEntity);
		// 下推使用的转换规则ID

		if (ruleId != null) {
			args.setRuleId(ruleId);
		}
		args.addCustomParam("bos_max_push_rows", ArApHelper.getMaxPushRows()); // 下推目标单据上限
		// 用户是否有新建目标单的权限
		args.setHasRight(isHasRight);
		// 应用ID
		if (appid != null) {
			args.setAppId(appid);
		}
		// 指定需要下推的行
		args.setSelectedRows(selectedRows);
		// 执行下推
		return ConvertServiceHelper.push(args);
	}

	// Same flow as the four-argument push above, but the caller decides whether the user holds the
	// right to create target bills and which application id is sent.
	public static List<DynamicObject> push(String sourceEntity, String targetEntity, String ruleId, List<Long> sourceBillPks, boolean isHasRight,
			String appid) {
		ConvertOperationResult result = getConvertOperationResult(sourceEntity, targetEntity, ruleId, sourceBillPks, isHasRight, appid);
		if (!result.isSuccess()) {// 下推失败
			throw new KDBizException(new ErrorCode("botp", result.getMessage()), result.getBillReports());
		}
		IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
			@Override
			public void fillReferenceData(Object[] dynamicObjects, IDataEntityType dType) {
				BusinessDataServiceHelper.loadRefence(dynamicObjects, dType);
			}
		};
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(targetEntity);
		return result.loadTargetDataObjects(refDataProvider, mainType);
	}

	// Same as the four-argument push, except that the error message is prefixed. For example,
	// errorInfo "Generate failed" and service message "no rule" give "Generate failed : no rule".
	public static List<DynamicObject> push(String sourceEntity, String targetEntity, String ruleId, List<Long> sourceBillPks, String errorInfo) {
		ConvertOperationResult result = getConvertOperationResult(sourceEntity, targetEntity, ruleId, sourceBillPks);
		if (!result.isSuccess()) {// 下推失败
			throw new KDBizException(new ErrorCode("botp", errorInfo + " : " + result.getMessage()), result.getBillReports());
		}
		IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
			@Override
			public void fillReferenceData(Object[] dynamicObjects, IDataEntityType dType) {
				BusinessDataServiceHelper.loadRefence(dynamicObjects, dType);
			}
		};
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(targetEntity);
		return result.loadTargetDataObjects(refDataProvider, mainType);
	}

	// 此方法已废弃
	@Deprecated
	public static Map<String, Object> push4Result(String sourceEntity, String targetEntity, String ruleId, Map<Long, List<Long>> srcMap) {
		// Result map contract: key "convertResult" holds the raw result only when the whole push
		// failed or any single bill report failed. Key "trgBills" is always filled with whatever
		// target objects the result can load, even after a failure.
		Map<String, Object> map = new HashMap<>();
		ConvertOperationResult result = getConvertOperationResult(sourceEntity, targetEntity, ruleId, srcMap);
		boolean fail = false;
		// One failing bill report is enough to mark the push as failed, even when the overall
		// result says success.
		for (SourceBillReport billReport : result.getBillReports()) {
			if (!billReport.isSuccess()) {// 下推失败
				fail = true;
				break;
			}
		}
		if (!result.isSuccess() || fail) {
			map.put("convertResult", result);
		}
		IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
			@Override
			public void fillReferenceData(Object[] dynamicObjects, IDataEntityType dType) {
				BusinessDataServiceHelper.loadRefence(dynamicObjects, dType);
			}
		};
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(targetEntity);
		map.put("trgBills", result.loadTargetDataObjects(refDataProvider, mainType));
		return map;
	}

	@Deprecated
	private static ConvertOperationResult getConvertOperationResult(String sourceEntity, String targetEntity, String ruleId, Map<Long, List<Long>> srcMap) {
		// srcMap maps a source bill id to the entry ids to push. An empty entry list pushes the
		// whole bill. For example, {10=[], 20=[201,202]} becomes three rows: (10), (20,201) and
		// (20,202).
		List<ListSelectedRow> selectedRows = new ArrayList<>(64);
		// 分录下推
		for (Entry<Long, List<Long>> mEntry : srcMap.entrySet()) {
			Long pk = mEntry.getKey();
			List<Long> lst = mEntry.getValue();
			// Only an empty list adds a bill-level row. A non-empty list adds entry rows only, and
			// this loop then runs once per entry.
			if (lst.isEmpty()) {
				ListSelectedRow row = new ListSelectedRow();
				row.setPrimaryKeyValue(pk);
				selectedRows.add(row);
			}
			for (Long entryPk : lst) {
				ListSelectedRow row = new ListSelectedRow();
				row.setPrimaryKeyValue(pk);
				// 设置分录的键值
				row.setEntryPrimaryKeyValue(entryPk);
				selectedRows.add(row);
			}
		}
		PushArgs args = new PushArgs();
		// 源单标识
		args.setSourceEntityNumber(sourceEntity);
		// 目标单标识
		args.setTargetEntityNumber(targetEntity);
		// 下推使用的转换规则ID
		if (ruleId != null) {
			args.setRuleId(ruleId);
		}
		args.setHasRight(true);
		// 指定需要下推的行
		args.setSelectedRows(selectedRows);
		args.addCustomParam("bos_max_push_rows", ArApHelper.getMaxPushRows());
		// 执行下推
		return ConvertServiceHelper.push(args);
	}

	/**
	 * 整单下推，返回下推结果与目标单据
	 * 
	 * @param sourceEntity
	 * @param targetEntity
	 * @param ruleId
	 * @param sourceBillPks
	 * @return
	 */
	public static Map<String, Object> push4Result(String sourceEntity, String targetEntity, String ruleId, List<Long> sourceBillPks) {
		// Whole-bill push that does not throw. The caller must check for "convertResult" in the
		// returned map to detect failure, and still receives "trgBills".
		Map<String, Object> map = new HashMap<>();
		ConvertOperationResult result = getConvertOperationResult(sourceEntity, targetEntity, ruleId, sourceBillPks);
		boolean fail = false;
		for (SourceBillReport billReport : result.getBillReports()) {
			if (!billReport.isSuccess()) {// 下推失败
				fail = true;
				break;
			}
		}
		if (!result.isSuccess() || fail) {
			map.put("convertResult", result);
		}
		IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
			@Override
			public void fillReferenceData(Object[] dynamicObjects, IDataEntityType dType) {
				BusinessDataServiceHelper.loadRefence(dynamicObjects, dType);
			}
		};
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(targetEntity);
		map.put("trgBills", result.loadTargetDataObjects(refDataProvider, mainType));
		return map;
	}

	// Same contract as the overload above. In addition, every pair in paramMap is sent as a custom
	// push parameter.
	public static Map<String, Object> push4Result(String sourceEntity, String targetEntity, String ruleId, List<Long> sourceBillPks, Map<String, String> paramMap) {
		Map<String, Object> map = new HashMap<>();
		ConvertOperationResult result = getConvertOperationResult(sourceEntity, targetEntity, ruleId, sourceBillPks, paramMap);
		boolean fail = false;
		for (SourceBillReport billReport : result.getBillReports()) {
			if (!billReport.isSuccess()) {// 下推失败
				fail = true;
				break;
			}
		}
		if (!result.isSuccess() || fail) {
			map.put("convertResult", result);
		}
		IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
			@Override
			public void fillReferenceData(Object[] dynamicObjects, IDataEntityType dType) {
				BusinessDataServiceHelper.loadRefence(dynamicObjects, dType);
			}
		};
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(targetEntity);
		map.put("trgBills", result.loadTargetDataObjects(refDataProvider, mainType));
		return map;
	}

	// Joins the text of the failed bill reports. The "; " separator is left out only when the
	// failed report is the last one in the whole list. For example, [fail A, ok B, fail C] gives
	// "A; C", while [fail A, ok B] gives "A; ". Successful reports add nothing, so an all-success
	// result gives an empty string.
	public static String getConvertReport(ConvertOperationResult result) {
		StringBuilder sb = new StringBuilder();
		int row = 0;
		for (SourceBillReport billReport : result.getBillReports()) {
			row++;
			if (!billReport.isSuccess()) {// 下推失败
				if (row != result.getBillReports().size()) {
					sb.append(billReport).append("; ");
				} else {
					sb.append(billReport);
				}
			}
		}
		return sb.toString();
	}

	// Whole-bill request builder used by most push overloads: one row per primary key, rights flag
	// always true, and the max-rows parameter added before the rights flag.
	private static ConvertOperationResult getConvertOperationResult(String sourceEntity, String targetEntity, String ruleId, List<Long> sourceBillPks) {
		logger.info("------BOTPHelper.push()------ ruleid = " + ruleId + ", srcEntity = " + sourceEntity + ", trgEntity = " + targetEntity);
		List<ListSelectedRow> selectedRows = new ArrayList<>(64);
		for (Long pk : sourceBillPks) {
			ListSelectedRow row = new ListSelectedRow();
			row.setPrimaryKeyValue(pk);
			selectedRows.add(row);
		}
		PushArgs args = new PushArgs();
		// 源单标识
		args.setSourceEntityNumber(sourceEntity);
		// 目标单标识
		args.setTargetEntityNumber(targetEntity);
		// 下推使用的转换规则ID
		if (ruleId != null) {
			args.setRuleId(ruleId);
		}
		args.addCustomParam("bos_max_push_rows", ArApHelper.getMaxPushRows());
		args.setHasRight(true);
		// 指定需要下推的行
		args.setSelectedRows(selectedRows);
		// 执行下推
		return ConvertServiceHelper.push(args);
	}

	// paramMap must be non-null because isEmpty is called on it directly. Caller parameters are
	// added first and the max-rows parameter last.
	private static ConvertOperationResult getConvertOperationResult(String sourceEntity, String targetEntity, String ruleId, List<Long> sourceBillPks,
			Map<String, String> paramMap) {
		logger.info("------BOTPHelper.push()------ ruleid = " + ruleId + ", srcEntity = " + sourceEntity + ", trgEntity = " + targetEntity);
		List<ListSelectedRow> selectedRows = new ArrayList<>(64);
		for (Long pk : sourceBillPks) {
			ListSelectedRow row = new ListSelectedRow();
			row.setPrimaryKeyValue(pk);
			selectedRows.add(row);
		}
		PushArgs args = new PushArgs();
		// 源单标识
		args.setSourceEntityNumber(sourceEntity);
		// 目标单标识
		args.setTargetEntityNumber(targetEntity);
		// 下推使用的转换规则ID
		if (ruleId != null) {
			args.setRuleId(ruleId);
		}
		args.setHasRight(true);
		// 指定需要下推的行
		args.setSelectedRows(selectedRows);
		if (!paramMap.isEmpty()) {
			Set<Entry<String, String>> entries = paramMap.entrySet();
			for (Entry<String, String> entry : entries) {
				args.addCustomParam(entry.getKey(), entry.getValue());
			}
		}
		// Added after the caller's parameters, so a caller entry with the same key comes earlier
		// in the sequence of addCustomParam calls.
		args.addCustomParam("bos_max_push_rows", ArApHelper.getMaxPushRows());
		// 执行下推
		return ConvertServiceHelper.push(args);
	}

	// Single-bill push that also assigns a new bill number to each target by default.
	public static DynamicObject[] push(String sourceEntity, String targetEntity, String ruleId, DynamicObject info) {
		return push(sourceEntity, targetEntity, ruleId, info, true);
	}

	public static DynamicObject[] push(String sourceEntity, String targetEntity, String ruleId, DynamicObject info, String errorInfo) {
		return push(sourceEntity, targetEntity, ruleId, info, true, errorInfo);
	}

	/**
	 * 下推
	 * 
	 * @param sourceEntity
	 * @param targetEntity
	 * @param info
	 * @return
	 */
	public static DynamicObject[] push(String sourceEntity, String targetEntity, String ruleId, DynamicObject info, boolean autoGenBillno) {
		// Pushes the one bill by its "id" value, then walks the produced targets in order. With
		// autoGenBillno each target asks the code-rule service for a number built from the target
		// entity, the target object and its org id.
		List<DynamicObject> dynamicresults = push(sourceEntity, targetEntity, ruleId, Collections.singletonList(info.getLong("id")));
		DynamicObject[] dataEntities = new DynamicObject[dynamicresults.size()];
		for (int i = 0; i < dynamicresults.size(); i++) {
			DynamicObject destBill = dynamicresults.get(i);
			dataEntities[i] = destBill;
			// 生成新的billno
			if (autoGenBillno) {
				// Each target bill needs an "org" value, because its primary key is read to pick
				// the numbering context.
				String billno = CodeRuleServiceHelper.getNumber(targetEntity, destBill, destBill.getDynamicObject("org").getPkValue().toString());
				// An empty number means no usable code rule for the target entity. The whole call
				// fails, and no array is returned even if earlier targets already got numbers.
				if (StringUtils.isEmpty(billno)) {
					ErrorCode ec = new ErrorCode("billNo", ResManager.loadKDString("下游单据没有编码规则，单据无法生成。", "BOTPHelper_0", "fi-arapcommon", new Object[0]));
					throw new KDBizException(ec, new Object[0]);
				} else {
					dataEntities[i].set("billno", billno);
				}
			}
		}
		return dataEntities;
	}

	// Same numbering loop as the overload above, but the push error message carries the errorInfo
	// prefix.
	public static DynamicObject[] push(String sourceEntity, String targetEntity, String ruleId, DynamicObject info, boolean autoGenBillno,
			String errorInfo) {
		List<DynamicObject> dynamicresults = push(sourceEntity, targetEntity, ruleId, Collections.singletonList(info.getLong("id")), errorInfo);
		DynamicObject[] dataEntities = new DynamicObject[dynamicresults.size()];
		for (int i = 0; i < dynamicresults.size(); i++) {
			DynamicObject destBill = dynamicresults.get(i);
			dataEntities[i] = destBill;
			// 生成新的billno
			if (autoGenBillno) {
				String billno = CodeRuleServiceHelper.getNumber(targetEntity, destBill, destBill.getDynamicObject("org").getPkValue().toString());
				if (StringUtils.isEmpty(billno)) {
					ErrorCode ec = new ErrorCode("billNo", ResManager.loadKDString("下游单据没有编码规则，单据无法生成。", "BOTPHelper_0", "fi-arapcommon", new Object[0]));
					throw new KDBizException(ec, new Object[0]);
				} else {
					dataEntities[i].set("billno", billno);
				}
			}
		}
		return dataEntities;
	}

	// Finds the conversion rule from the rule list before pushing, so the caller names only the
	// two entities.
	public static DynamicObject[] push(String sourceEntity, String targetEntity, DynamicObject info) {
		String ruleId = getBotpRuled(sourceEntity, targetEntity);
		return push(sourceEntity, targetEntity, ruleId, info);
	}

	public static DynamicObject[] push(String sourceEntity, String targetEntity, DynamicObject info, String errorInfo) {
		String ruleId = getBotpRuled(sourceEntity, targetEntity);
		return push(sourceEntity, targetEntity, ruleId, info, errorInfo);
	}

	// Loads enabled rules linking the source entity to the target entity. None means KDException.
	// Several means the first flagged defrule, falling back to the first loaded. For example, [r1
	// no default, r2 default] picks r2, and [r1, r2] with neither default picks r1.
	private static String getBotpRuled(String sourceEntity, String targetEntity) {
		QFilter[] filter = { new QFilter("sourceentitynumber", "=", sourceEntity), new QFilter("targetentitynumber", "=", targetEntity),
				new QFilter("enabled", "=", '1') };
		DynamicObject[] rules = BusinessDataServiceHelper.load("botp_crlist", "id,defrule", filter);
		if (rules.length < 1) {
			ErrorCode ec = new ErrorCode("getBotp", ResManager.loadKDString("没有符合条件的转换规则。", "BOTPHelper_1", "fi-arapcommon", new Object[0]));
			throw new KDException(ec, new Object[0]);
		}
		// Only reached with two or more rules. A single rule is returned below whatever its
		// defrule flag.
		if (rules.length > 1) {
			for (DynamicObject rule : rules) {
				if (rule.getBoolean("defrule")) {
					return rule.getString("id");
				}
			}
		}
		return rules[0].getString("id");
	}

	// The target entity name comes from the destination object's own metadata, so the caller
	// supplies only the source entity and its ids; every source id is related to the one
	// destination id.
	public static void saveApRation4Unite(DynamicObject destInfo, String srcEntityKey, List<Long> srcIdList) {
		String targetBillType = destInfo.getDataEntityType().getName();
		BillRelationBuilder billRelationBuilder = new BillRelationBuilder(srcEntityKey, targetBillType);
		billRelationBuilder.saveRelation(srcIdList, destInfo.getLong("id"));
	}

	/**
	 * 根据pk值删除上游，下游单据相关单据关系
	 * 
	 * @param pk
	 * @param entityKeys,参看元数据中实体表示ID
	 */
	@Deprecated
	public static void deleteRation(Object Pk, String... entityKeys) {
		// Gathers both directions for the bill. Rows where it is the target come from
		// getSoubill("getSoub"), and rows where it is the source come from gettargetBill. In every
		// relation map, "id" holds the target bill id and "sourceBillId" the source bill id.
		List<Map<String, Object>> target = gettargetBill((Long) Pk);// 获取有哪些表相对关系
		// Each relation needs two metadata queries below, one for the target table and one for the
		// source table.
		List<BizBFRow> list = getSoubill((Long) Pk, "getSoub");
		List<Map<String, Object>> source = new ArrayList<>(64);
		Map<String, Object> relation = null;
		for (int i = 0; i < list.size(); i++) {
			relation = new HashMap<>();
			relation.put("id", list.get(i).getTbillId());
			relation.put("entity", getEntiKeyById(list.get(i).gettTableId()));// 当前表示ID关联的关系表示
			relation.put("sourceEntity", getEntiKeyById(list.get(i).getsTableId()));// 当前表示ID关联的源单表示
			relation.put("sourceBillId", list.get(i).getsBillid());// 当前表示ID关联的源单ID
			source.add(relation);
		}

		List<Map<String, Object>> relations = new ArrayList<>();
		if (target != null)
			relations.addAll(target);
		if (source != null)
			relations.addAll(source);
		// No entity keys deletes every gathered relation. Otherwise a relation is deleted when its
		// target or source entity equals a key, once per matching key.
		if (entityKeys.length == 0) {
			for (int j = 0; j < relations.size(); j++) {
				deleteRation_NewMethod(relations.get(j));
			}
		} else {
			for (int i = 0; i < entityKeys.length; i++) {
				for (int j = 0; j < relations.size(); j++) {
					String entityKey = (String) relations.get(j).get("entity");
					String sourceEntityKey = (String) relations.get(j).get("sourceEntity");
					if (entityKey.equals(entityKeys[i]) || sourceEntityKey.equals(entityKeys[i])) {
						deleteRation_NewMethod(relations.get(j));
					}
				}
			}
		}

	}

	/**
	 * 根据源单ID 获取所有的下游单据的关系表示
	 * 
	 * @param id
	 * @return
	 */
	public static List<Map<String, Object>> gettargetBill(Long id) {
		// Returns the relations where the id is the source bill, or null rather than an empty list
		// when there are none. Callers must null-check, as deleteRation does.
		List<BizBFRow> list = getSoubill(id, "getTag");
		List<Map<String, Object>> result = new ArrayList<>(64);
		Map<String, Object> relation = null;
		for (int i = 0; i < list.size(); i++) {
			relation = new HashMap<>();
			relation.put("id", list.get(i).getTbillId());
			relation.put("entity", getEntiKeyById(list.get(i).gettTableId()));// 当前表示ID关联的关系表示
			relation.put("sourceEntity", getEntiKeyById(list.get(i).getsTableId()));// 当前表示ID关联的源单表示
			relation.put("sourceBillId", list.get(i).getsBillid());// 当前表示ID关联的源单ID
			result.add(relation);
		}
		// null signals no downstream relation.
		if (result.size() > 0) {
			return result;
		} else {
			return null;
		}
	}

	/**
	 * 根据单据ID 查询上游，下游单据相关信息
	 * 
	 * @param id
	 * @param operste
	 *            getSoub 上游，getTag 下游
	 * @return
	 */
	private static List<BizBFRow> getSoubill(Long id, String operste) {
		// Only "getSoub" selects rows where the id is the target bill. Any other value selects
		// rows where it is the source bill.
		String sql = null;
		List<SqlParameter> params = new ArrayList<>();
		if ("getSoub".equals(operste)) {
			sql = "select FID,FSTABLEID,FSBILLID,FTTABLEID,FTBILLID from T_BOTP_BillTracker  WHERE FTBILLID= ?";
			params.add(new SqlParameter(":FTBILLID", -5, id));
		} else {

			sql = "select FID,FSTABLEID,FSBILLID,FTTABLEID,FTBILLID from T_BOTP_BillTracker  WHERE FSBILLID= ?";
			params.add(new SqlParameter(":FSBILLID", -5, id));
		}

		// Column values are passed to BizBFRow in the order id, source bill, source table, target
		// table, target bill. This differs from the SELECT column order, so keep both in step when
		// editing either.
		ResultSetHandler<List<BizBFRow>> action = new ResultSetHandler<List<BizBFRow>>() {

			@Override
			public List<BizBFRow> handle(ResultSet rs) throws Exception {
				List<BizBFRow> rowIds = new ArrayList<>(64);
				while (rs.next()) {
					Long id = rs.getLong("FID");
					Long sTableId = rs.getLong("FSTABLEID");
					Long sBillId = rs.getLong("FSBILLID");
					Long tTableId = rs.getLong("FTTABLEID");
					Long tBillId = rs.getLong("FTBILLID");
					BizBFRow rowId = new BizBFRow(id, sBillId, sTableId, tTableId, tBillId);
					rowIds.add(rowId);
				}
				return rowIds;
			}

		};
		// The tracker table is read on the basedata route. The link and tracker tables of the
		// entity are written on the route used in deleteArRation.
		return DB.query(DBRoute.basedata, sql, params.toArray(new SqlParameter[params.size()]), action);
	}

	/**
	 * 删除上游，下游单据相关关系：先删除追踪表(tc)与关联表(lk)中的关系，再在新事务中删除T_BOTP_BillTracker中的关系
	 * 
	 * @param map
	 */
	@Deprecated
	private static void deleteRation_NewMethod(Map<String, Object> map) {
		// Deletes one relation map in two steps. First the entity's tracker (tc) and first link
		// (lk) rows are deleted in the caller's transaction. Then the T_BOTP_BillTracker row is
		// deleted inside a new transaction. A link set without items throws KDException before
		// anything is deleted.
		String entityKey = (String) map.get("entity");
		LinkSetElement linkSet = EntityMetadataCache.getLinkSet(entityKey);
		String tc = linkSet.getTrackerTable();
		String lk = null;
		List<LinkSetItemElement> items = linkSet.getItems();
		if (items != null && items.size() > 0) {
			// Only the first link-set item's table is used; any further link tables of the entity
			// are not touched here.
			lk = items.get(0).getTableName();
			deleteArRation(map, tc, lk);
			// requiresNew separates the T_BOTP_BillTracker delete from the caller's transaction.
			// The finally block closes the handle on every path, and a close failure after an
			// error is attached as a suppressed exception instead of hiding the error.
			TXHandle h = TX.requiresNew();
			Throwable e = null;
			try {
				deleteRation(map);
			} catch (Throwable e1) {
				e = e1;
				throw e1;
			} finally {
				if (h != null) {
					if (e != null) {
						try {
							h.close();
						} catch (Throwable e1) {
							e.addSuppressed(e1);
						}
					} else {
						h.close();
					}
				}
			}
		} else {
			throw new KDException(new ErrorCode("APBOTPERROR", ResManager.loadKDString("没有定义“lk表”，请在设计页面配置。", "BOTPHelper_2", "fi-arapcommon", new Object[0])));
		}
	}

	// 删除上游单据相关关联关系时，获取相关关系表的表名。
	public static Map<String, String> getRationTable(String entityKey) {
		// Returns a map with keys "tc" (tracker table) and "lk" (first link-set item table), ready
		// for deleteRation(List, tc, lk). A link set with no items throws KDException.
		LinkSetElement linkSet = EntityMetadataCache.getLinkSet(entityKey);
		String tc = linkSet.getTrackerTable();
		String lk = null;
		List<LinkSetItemElement> items = linkSet.getItems();
		if (items != null && items.size() > 0) {
			lk = items.get(0).getTableName();
			Map<String, String> map = new HashMap<>();
			map.put("tc", tc);
			map.put("lk", lk);
			return map;
		} else {
			throw new KDException(new ErrorCode("APBOTPERROR", ResManager.loadKDString("没有定义“lk表”，请在设计页面配置。", "BOTPHelper_2", "fi-arapcommon", new Object[0])));
		}
	}

	@Deprecated
	public static void deleteRation(List<Map<String, Object>> relations, String tc, String lk) {
		for (Map<String, Object> map : relations) {
			deleteArRation(map, tc, lk);
			TXHandle h = TX.requiresNew();
			Throwable e = null;
			try {
				deleteRation(map);
			} catch (Throwable e1) {
				e = e1;
				throw e1;
			} finally {
				if (h != null) {
					if (e != null) {
						try {
							h.close();
						} catch (Throwable e1) {
							e.addSuppressed(e1);
						}
					} else {
						h.close();
					}
				}
			}
		}
	}

	/**
	 * 删除追踪表(tc)与关联表(lk)中单据相关关联关系信息。
	 * 
	 * @param map
	 */
	@Deprecated
	public static void deleteArRation(Map<String, Object> map, String tc, String lk) {

		// The relation map must hold Long values under "sourceBillId" and "id"; "id" is the target
		// bill id.
		Long FSBillId = (Long) map.get("sourceBillId");
		Long FTBILLID = (Long) map.get("id");

		List<SqlParameter> params_tc = new ArrayList<>();
		// Table names are concatenated into the statement text while both ids are bound
		// parameters. The tracker table is matched on source and target bill ids.
		String sBuilder_tc = "delete from  " + tc + " where FSBillId= ?" + " and FTBillId= ?";
		params_tc.add(new SqlParameter(":FSBillId", -5, FSBillId));
		params_tc.add(new SqlParameter(":FTBillId", -5, FTBILLID));
		DB.execute(DBRouteConst.CAS, sBuilder_tc, params_tc.toArray(new SqlParameter[params_tc.size()]));

		List<SqlParameter> params_lk = new ArrayList<>();
		// In the link table the target bill id lives in FId, not FTBillId, so the same map value
		// is bound under a different column.
		String sBuilder_lk = "delete from  " + lk + " where FSBillId= ?" + " and FId= ?";
		params_lk.add(new SqlParameter(":FSBillId", -5, FSBillId));
		params_lk.add(new SqlParameter(":FId", -5, FTBILLID));
		DB.execute(DBRouteConst.CAS, sBuilder_lk, params_lk.toArray(new SqlParameter[params_lk.size()]));
	}

	@Deprecated
	public static Long getTableIdByEntityKey(String entityKey) {
		// Reads the first T_META_EntityInfo row for the entity key from the meta route and returns
		// its FTableId.
		String querySql = "SELECT FId,FEntityKey,FTableId FROM T_META_EntityInfo WHERE FEntityKey = ?";
		SqlParameter[] parameters = { new SqlParameter(":FEntityKey", 12, entityKey) };
		TableDefine tableDefine = DB.query(DBRoute.meta, querySql, parameters, new ResultSetHandler<TableDefine>() {
			@Override
			public TableDefine handle(ResultSet rs) throws Exception {
				TableDefine tableDefine = null;
				if (rs.next()) {
					tableDefine = new TableDefine();
					tableDefine.setEntityNumber(rs.getString("FId"));
					tableDefine.setEntityKey(rs.getString("FEntityKey"));
					tableDefine.setTableId((rs.getLong("FTableId")));
				}
				return tableDefine;
			}
		});
		// The query must match a row, because the handler returns null when there is none and
		// getTableId is then called on it.
		return tableDefine.getTableId();
	}

	/**
	 * 删除T_BOTP_BillTracker表中单据相关关联关系信息。
	 * 
	 * @param map
	 */
	@Deprecated
	public static void deleteRation(Map<String, Object> map) {
		// Removes only the T_BOTP_BillTracker row for the source/target pair on the basedata
		// route. It runs in whatever transaction is current, which is why its callers wrap it in
		// requiresNew.
		Long FSBillId = (Long) map.get("sourceBillId");
		Long FTBILLID = (Long) map.get("id");

		List<SqlParameter> params = new ArrayList<>();
		String sBuilder = "delete from T_BOTP_BillTracker where FSBillId= ? and FTBillId= ?";
		params.add(new SqlParameter(":FSBillId", -5, FSBillId));
		params.add(new SqlParameter(":FTBillId", -5, FTBILLID));
		DB.execute(DBRoute.basedata, sBuilder, params.toArray(new SqlParameter[params.size()]));
	}

	// Maps a table id back to the FId column of T_META_EntityInfo. The handler stores FId as the
	// entity number and returns it; FEntityKey is read but not returned. The table id must exist
	// in the meta data, since a missing row leaves tableDefine null.
	public static String getEntiKeyById(Long tableId) {
		SqlParameter[] parameters = new SqlParameter[1];

		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("SELECT FId, FEntityKey, FTableId ");
		sBuilder.append("FROM T_META_EntityInfo ");
		sBuilder.append("WHERE FTableId = ? ");

		parameters[0] = new SqlParameter(":FTableId", -5, tableId);

		ResultSetHandler<TableDefine> action = new ResultSetHandler<TableDefine>() {
			@Override
			public TableDefine handle(ResultSet rs) throws Exception {
				TableDefine tableDefine = null;
				if (rs.next()) {
					tableDefine = new TableDefine();
					tableDefine.setEntityNumber(rs.getString("FId"));
					tableDefine.setEntityKey(rs.getString("FEntityKey"));
					tableDefine.setTableId(tableId);
				}
				return tableDefine;
			}
		};

		TableDefine tableDefine = DB.query(DBRoute.meta, sBuilder.toString(), parameters, action);
		return tableDefine.getEntityNumber();
	}

	@Deprecated
	public static Map<Long, Long> getSourceEntryIdsMap(String entityName, String entryKey, Long[] entryIds, long targetBillId) {
		List<BFRowLinkUpNode> bfRows;

		bfRows = BFTrackerServiceHelper.loadLinkUpNodes(entityName, entryKey, entryIds);

		Map<Long, Long> entryIdMap = new HashMap<>(16);
		for (BFRowLinkUpNode bfRowLinkUpNode : bfRows) {
			// A later tree starting from the same entry id overwrites the earlier mapping.
			BFRowLinkUpNode targetNode = getTargetNode(bfRowLinkUpNode, targetBillId);
			if (targetNode == null) {
				continue;
			}
			entryIdMap.put(bfRowLinkUpNode.getRowId().getEntryId(), targetNode.getRowId().getEntryId());
		}

		return entryIdMap;
	}

	/**
	 * 根据target billId，查找root billId 对应的目标billId 的结构
	 * 
	 * @param currentNode
	 * @param targetBillId
	 * @return
	 */
	private static BFRowLinkUpNode getTargetNode(BFRowLinkUpNode currentNode, long targetBillId) {
		// Pre-order search. The current node wins if its bill matches, including the starting node
		// itself; otherwise its source nodes are searched in map order and the first hit is
		// returned, or null when none matches.
		long currentNodeBillId = currentNode.getRowId().getBillId();
		if (targetBillId == currentNodeBillId) {
			return currentNode;
		}
		Map<BFRowId, BFRowLinkUpNode> map = currentNode.getSNodes();
		Set<Entry<BFRowId, BFRowLinkUpNode>> values = map.entrySet();
		for (Entry<BFRowId, BFRowLinkUpNode> row : values) {
			BFRowLinkUpNode subNode = getTargetNode(row.getValue(), targetBillId);
			if (subNode != null) {
				return subNode;
			}
		}
		return null;
	}

	/**
	 * 根据上游实体标识取得最近的上游单据ID
	 *
	 * @param upEntityNumber
	 * @param ids
	 *            当前实体的单据ID集合
	 * @return key 当前单据ID, value上游实体的单据ID集合
	 */
	@Deprecated
	public static Map<Long, List<Long>> loadNearUpBillIds(String entityNumber, String upEntityNumber, Long[] ids) {
		// Resolves the upstream entity's main table id once, loads bill-level link-up trees (empty
		// entry key) for all ids, then collects for each id the nearest upstream bills in that
		// table. Ids with no upstream bill are left out of the map.
		Map<Long, List<Long>> resultMap = new HashMap<Long, List<Long>>(ids.length);
		TableDefine tableDefine = EntityMetadataCache.loadTableDefine(upEntityNumber, upEntityNumber);
		Long upTableId = tableDefine.getTableId();
		List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(entityNumber, "", ids);
		// Empty trees return the empty map without resolving any per-id data.
		if (bfRowLinkUpNodes == null || bfRowLinkUpNodes.size() < 1) {
			return resultMap;
		}
		for (Long id : ids) {
			// The loaded nodes are not grouped by bill, so each id filters the whole list again.
			List<BFRowLinkUpNode> nodes = bfRowLinkUpNodes.stream().filter(bfRowLinkUpNode -> {
				return bfRowLinkUpNode.getRowId().getBillId().compareTo(id) == 0;
			}).collect(Collectors.toList());

			List<Long> srcPks = new ArrayList<Long>(10);
			for (BFRowLinkUpNode node : nodes) {
				// Bill ids are appended without de-duplication. Two entry rows pushed from the
				// same upstream bill put that bill id twice in the list.
				List<BFRowLinkUpNode> sourceNodes = findSourceNodes(node, upTableId, id);
				List<Long> pkList = sourceNodes.stream().map(srcNode -> {
					return srcNode.getRowId().getBillId();
				}).collect(Collectors.toList());
				srcPks.addAll(pkList);
			}
			if (!srcPks.isEmpty()) {
				resultMap.put(id, srcPks);
			}
		}
		return resultMap;
	}

	/**
	 * 递归查询上游单据 切 数据主键变化的节点
	 * 
	 * @param node
	 * @param sMainTableId
	 * @param id
	 * @return
	 */
	private static List<BFRowLinkUpNode> findSourceNodes(BFRowLinkUpNode node, Long sMainTableId, Long id) {
		// A node matches when it lies in the requested main table and belongs to a different bill
		// than the starting one. Matching stops the descent, so only the nearest occurrence on
		// each path is returned. For example, the chain start(1) → A(100) → A(50) in table A
		// returns only bill 100.
		List<BFRowLinkUpNode> nodes = new ArrayList<>(10);
		if (node.getRowId().getMainTableId().compareTo(sMainTableId) == 0 && node.getRowId().getBillId().compareTo(id) != 0) {
			nodes.add(node);
		} else {
			for (BFRowLinkUpNode sNode : node.getSNodes().values()) {
				nodes.addAll(findSourceNodes(sNode, sMainTableId, id));
			}
		}
		return nodes;
	}

	@Deprecated
	public static Set<Long> loadNearUpBillIdSet(String entityNumber, String upEntityNumber, Long[] ids) {
		// Flattens the per-bill lists into one set, removing duplicate upstream ids across bills.
		Set<Long> souIdSet = new HashSet<Long>(8);
		Map<Long, List<Long>> result = loadNearUpBillIds(entityNumber, upEntityNumber, ids);
		if (!result.isEmpty()) {
			for (Entry<Long, List<Long>> entry : result.entrySet()) {
				List<Long> souIds = entry.getValue();
				souIdSet.addAll(souIds);
			}
		}
		return souIdSet;
	}

	/**
	 * 根据上游实体标识取得最近的上游单据ID
	 *
	 * @param upEntityNumber
	 * @param id
	 *            当前实体的单据ID
	 * @return 上游单据ID集合
	 */
	@Deprecated
	public static List<Long> loadNearUpBillIds(String entityNumber, String upEntityNumber, Long id) {
		// Returns null, not an empty list, when the bill has no upstream bill of that entity.
		Long[] ids = { id };
		Map<Long, List<Long>> longListMap = loadNearUpBillIds(entityNumber, upEntityNumber, ids);
		return longListMap.get(id);
	}

	/**
	 * 根据上游实体标识取得最近的上游关联行
	 *
	 * @param upEntityNumber
	 * @param id
	 *            当前实体的单据ID
	 * @return 上游实体关联的BFRow集合
	 */
	@Deprecated
	public static List<BFRow> loadNearUpBillBFRows(String entityNumber, String upEntityNumber, Long id) {
		// 加载当前单据的上游关联行
		List<BFRow> bfRows = loadSourceRowIds(entityNumber, "", new Long[] { id });

		// Loads the source rows once, then resolves the chain in memory starting from this bill
		// with a fresh accumulator.
		return loadNearUpBillIds(bfRows, upEntityNumber, id, new ArrayList<BFRow>(10));
	}

	/**
	 * 找到目标中单据上游 实体标识，递归调用
	 * 
	 * @param bfRows
	 * @param upEntityNumber
	 * @param id
	 * @param upRows
	 * @return
	 */
	@Deprecated
	private static List<BFRow> loadNearUpBillIds(List<BFRow> bfRows, String upEntityNumber, Long id, List<BFRow> upRows) {
		// Takes the rows whose target is bill id. A row whose source belongs to upEntityNumber is
		// kept. Any other row is followed by re-entering with its source bill id over the same row
		// list. For example, rows (T1←S5 in X) and (S5←U7 in Up), starting at 1, skip the first
		// row, move to 5 and keep the second row. Only rows already in bfRows are followed; no new
		// tracker calls are made.
		List<BFRow> tmpBFRows = new ArrayList<BFRow>(bfRows.size());
		for (BFRow bfRow : bfRows) {
			if (!bfRow.getId().getBillId().equals(id)) {
				continue;
			}
			tmpBFRows.add(bfRow);
		}
		// When no row targets this id, a new empty list comes back instead of upRows. Recursive
		// calls ignore the return value, so only the top-level call sees this.
		if (tmpBFRows.size() < 1) {
			return tmpBFRows;
		}
		for (BFRow tmpBFRow : tmpBFRows) {
			// One metadata lookup per matching row to learn the source table's entity number.
			TableDefine tableDefine = EntityMetadataCache.loadTableDefine(tmpBFRow.getSId().getTableId());
			if (!tableDefine.getEntityNumber().equals(upEntityNumber)) {
				loadNearUpBillIds(bfRows, upEntityNumber, tmpBFRow.getSId().getBillId(), upRows);
			} else {
				upRows.add(tmpBFRow);
			}
		}
		return upRows;
	}

	/**
	 * 根据上游实体标识取得最近的上游单据ID
	 *
	 * @param entityNumber
	 * @param upEntityNumbers
	 * @param ids
	 * @return key 上游实体标识, value 上游单据ID集合
	 */
	@Deprecated
	public static Map<String, Set<Long>> loadNearUpBillsIdMap(String entityNumber, String[] upEntityNumbers, Long[] ids) {
		// Empty inputs return an empty map. Otherwise the source rows for all ids are loaded once
		// and reused for every upstream entity. Entities for which no id reaches an upstream bill
		// are left out.
		Map<String, Set<Long>> resultMap = new HashMap<String, Set<Long>>(8);
		if (ObjectUtils.isEmpty(entityNumber) || ObjectUtils.isEmpty(upEntityNumbers) || ObjectUtils.isEmpty(ids)) {
			return resultMap;
		}
		// Entry key "" asks the tracker for bill-level rows.
		List<BFRow> bfRows = loadSourceRowIds(entityNumber, "", ids);
		if (bfRows == null || bfRows.size() < 1) {
			return resultMap;
		}
		for (String upEntityNumber : upEntityNumbers) {
			Set<Long> souIdset = new HashSet<Long>(8);
			for (Long id : ids) {
				List<BFRow> filterBFRows = loadNearUpBillIds(bfRows, upEntityNumber, id, new ArrayList<BFRow>(10));
				if (filterBFRows == null || filterBFRows.size() < 1) {
					continue;
				}
				List<BFRowId> bfRowIds = filterBFRows.stream().filter(bfrow -> {
					return bfrow.getSId() != null;
				}).map(BFRow::getSId).collect(Collectors.toList());
				if (bfRowIds == null || bfRowIds.size() < 1) {
					continue;
				}
				List<Long> resultIds = bfRowIds.stream().filter(bfrow -> {
					return bfrow.getBillId() != null;
				}).map(BFRowId::getBillId).collect(Collectors.toList());
				if (resultIds == null || resultIds.size() < 1) {
					continue;
				}
				souIdset.addAll(resultIds);
			}
			if (!souIdset.isEmpty()) {
				resultMap.put(upEntityNumber, souIdset);
			}
		}
		return resultMap;
	}

	/**
	 * 从源单单据ID取得目标单单据ID 集合
	 * 
	 * @param sourceEntity
	 *            源单实体标识
	 * @param targetEntity
	 *            目标单实体标识
	 * @param sourceIds
	 *            源单单据ID集合
	 * @return
	 */
	@Deprecated
	public static Map<Long, List<Long>> loadTargetBillIds(String sourceEntity, String targetEntity, List<Long> sourceIds) {
		// Makes one tracker call per source id rather than one batched call. Ids without bills of
		// the target entity are skipped, so they are absent from the result.
		Map<Long, List<Long>> result = new HashMap<Long, List<Long>>(16);
		for (Long sourceId : sourceIds) {
			Map<String, HashSet<Long>> sourceBillResult = BFTrackerServiceHelper.findTargetBills(sourceEntity, new Long[] { sourceId });
			if (EmptyUtils.isEmpty(sourceBillResult.get(targetEntity))) {
				continue;
			}
			HashSet<Long> billIds = sourceBillResult.get(targetEntity);
			result.put(sourceId, new ArrayList<Long>(billIds));
		}
		return result;
	}

	/**
	 * 取得源单直接下游中目标实体的单据ID集合
	 * 
	 * @param sourceEntity
	 *            源单实体标识
	 * @param targetEntity
	 *            目标单实体标识
	 * @param sourceIds
	 *            源单单据ID集合
	 * @return
	 */
	@Deprecated
	public static Map<Long, Set<Long>> loadDirtTargetBillIds(String sourceEntity, String targetEntity, List<Long> sourceIds) {
		// Filters the per-entity grouping of direct downstream bills down to one target entity,
		// dropping source ids whose set is empty.
		Map<Long, Map<String, Set<Long>>> dirtTargetBillMap = findDirtTargetBillMap(sourceEntity, sourceIds.toArray(new Long[0]));
		Map<Long, Set<Long>> result = new HashMap<Long, Set<Long>>(16);
		for (Entry<Long, Map<String, Set<Long>>> entry : dirtTargetBillMap.entrySet()) {
			Map<String, Set<Long>> value = entry.getValue();
			Set<Long> subValue = value.get(targetEntity);
			if (EmptyUtils.isNotEmpty(subValue)) {
				result.put(entry.getKey(), subValue);
			}
		}
		return result;
	}

	/**
	 * 取得源单直接下游单据，按目标实体分组
	 *
	 * @param sourceEntityNumber
	 *            the source entity number
	 * @param sourceBillIds
	 *            the source bill id
	 * @return the map
	 */

	@Deprecated
	public static Map<Long, Map<String, Set<Long>>> findDirtTargetBillMap(String sourceEntityNumber, Long[] sourceBillIds) {
		// Groups each source bill's direct downstream bill ids by target entity number. Bills with
		// no downstream rows are left out, and empty or missing input returns an empty map.
		Map<Long, Map<String, Set<Long>>> result = new HashMap<Long, Map<String, Set<Long>>>(8);
		if (StringUtils.isEmpty(sourceEntityNumber) || ObjectUtils.isEmpty(sourceBillIds)) {
			return result;
		}

		Map<Long, List<BFRow>> directTargetBills = BFTrackerServiceHelper.findDirtTargetBills(sourceEntityNumber, sourceBillIds);
		if (directTargetBills.isEmpty()) {
			return result;
		}
		// Caches table definitions by main table id across all source bills, so each downstream
		// table is resolved only once per call.
		Map<Long, TableDefine> tableDefineMap = new HashMap<>(8);
		for (Long sourceBillId : sourceBillIds) {
			Map<String, Set<Long>> tarBillMap = new HashMap<String, Set<Long>>(8);
			List<BFRow> BFRowList = directTargetBills.get(sourceBillId);
			if (BFRowList == null) {
				continue;
			}
			for (BFRow row : BFRowList) {
				BFRowId bfRowId = row.getId();
				Long mainTableId = bfRowId.getMainTableId();
				TableDefine tableDefine = tableDefineMap.get(mainTableId);
				if (tableDefine == null) {
					tableDefine = ConvertMetaServiceHelper.loadTableDefine(mainTableId);
					tableDefineMap.put(mainTableId, tableDefine);
				}
				Long billId = bfRowId.getBillId();
				String tarBillEntity = tableDefine.getEntityNumber();
				Set<Long> tarBillIds = tarBillMap.get(tarBillEntity);
				// Both branches end at the same put, which covers both the new set and the
				// existing one.
				if (tarBillIds != null) {
					tarBillIds.add(billId);
				} else {
					tarBillIds = new HashSet<Long>(8);
					tarBillIds.add(billId);
				}
				tarBillMap.put(tarBillEntity, tarBillIds);
			}
			if (!tarBillMap.isEmpty()) {
				result.put(sourceBillId, tarBillMap);
			}
		}
		return result;
	}

	/**
	 * 根据单据体ID取得下游所有实体的单据ID，集合。 需要注意的就是，并不是直接下游，所有的下游都在其中
	 * 
	 * @param sourceEntityName
	 *            来源实体标识
	 * @param sourceEntryName
	 *            来源单据体标识
	 * @param sourceEntryIds
	 *            来源单据体Ids
	 * @return
	 */
	@Deprecated
	public static Map<Long, Map<String, Set<Long>>> loadAllTargetRowIdsMap(String sourceEntityName, String sourceEntryName, Long[] sourceEntryIds) {
		// For each source entry id, gathers every downstream entry at any depth, grouped by entity
		// number. If several loaded nodes share the entry id, each builds a fresh map and replaces
		// the previous one, so the map from the last such node is kept.
		Map<Long, Map<String, Set<Long>>> result = new HashMap<Long, Map<String, Set<Long>>>(16);
		List<BFRowLinkDownNode> bfRowLinkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes(sourceEntityName, sourceEntryName, sourceEntryIds);
		if (bfRowLinkDownNodes == null || bfRowLinkDownNodes.size() < 1) {
			return result;
		}

		for (Long entryId : sourceEntryIds) {
			// Nodes are matched on entry id only, regardless of which bill they belong to.
			List<BFRowLinkDownNode> nodes = bfRowLinkDownNodes.stream().filter(bfRowLinkUpNode -> {
				return bfRowLinkUpNode.getRowId().getEntryId().compareTo(entryId) == 0;
			}).collect(Collectors.toList());

			for (BFRowLinkDownNode node : nodes) {
				Map<String, Set<Long>> resultMap = new HashMap<String, Set<Long>>();
				findTargetNodesByEntry(node, entryId, resultMap);
				// Entry ids without a matching node never get a key in the result.
				result.put(entryId, resultMap);
			}
		}
		return result;
	}

	/**
	 * 根据单据体ID取得下游所有的单据体
	 * 
	 * @param node
	 *            当前结构
	 * @param entryId
	 *            源单单据体ID
	 * @param resultMap
	 *            下游实体单据体ID集合
	 */
	private static void findTargetNodesByEntry(BFRowLinkDownNode node, Long entryId, Map<String, Set<Long>> resultMap) {
		// Every node whose entry id differs from the starting entry is recorded under its table's
		// entity number. Unlike findSourceNodes, recursion continues below recorded nodes, so
		// every level is included. Each recorded node costs one metadata lookup, with no cache.
		if (node.getRowId().getEntryId().compareTo(entryId) != 0) {
			TableDefine tableDefine = ConvertMetaServiceHelper.loadTableDefine(node.getRowId().getMainTableId());
			String targetEntityName = tableDefine.getEntityNumber();
			Set<Long> exitsSet = resultMap.get(targetEntityName);
			if (exitsSet == null) {
				exitsSet = new HashSet<Long>();
				resultMap.put(targetEntityName, exitsSet);
			}
			exitsSet.add(node.getRowId().getEntryId());
		}

		// The recursion also runs from the root, so the starting entry itself is never recorded
		// but its descendants are.
		for (BFRowLinkDownNode tNode : node.getTNodes().values()) {
			findTargetNodesByEntry(tNode, entryId, resultMap);
		}
	}

	/**
	 * 根据单据体ID取得下游Target实体的单据体对于的单据ID集合
	 * 
	 * @param sourceEntityName
	 *            来源实体标识
	 * @param sourceEntryName
	 *            来源单据体标识
	 * @param sourceEntryIds
	 *            来源单据体Ids
	 * @param targetEntityName
	 *            目标实体标识
	 * @return
	 */
	@Deprecated
	public static Map<Long, Set<Long>> loadTargetRowIdsMap(String sourceEntityName, String sourceEntryName, Long[] sourceEntryIds, String targetEntityName) {

		// Takes the full downstream map and keeps only the chosen entity's entry ids. The empty
		// default set makes entries with no such target skip cleanly.
		Map<Long, Set<Long>> result = new HashMap<Long, Set<Long>>(16);
		Map<Long, Map<String, Set<Long>>> allTargetRowIdsMap = loadAllTargetRowIdsMap(sourceEntityName, sourceEntryName, sourceEntryIds);
		for (Entry<Long, Map<String, Set<Long>>> entry : allTargetRowIdsMap.entrySet()) {
			Set<Long> specifiedTargetEntryIds = entry.getValue().getOrDefault(targetEntityName, new HashSet<Long>(16));
			if (EmptyUtils.isEmpty(specifiedTargetEntryIds)) {
				continue;
			}
			result.put(entry.getKey(), specifiedTargetEntryIds);
		}
		return result;
	}

	/**
	 * 根据单据体ID取得所有上游的所有的单据ID集合
	 * 
	 * @param targetEntityName
	 *            目标实体标识
	 * @param targetEntryName
	 *            目标单据体标识
	 * @param targetEntryIds
	 *            目标单据体Ids
	 * @return
	 */
	@Deprecated
	public static Map<Long, Map<String, Set<Long>>> loadAllSourceRowIdsMap(String targetEntityName, String targetEntryName, Long[] targetEntryIds) {
		// Upward mirror of loadAllTargetRowIdsMap. When several nodes share an entry id, the map
		// from the last one replaces the earlier ones.
		Map<Long, Map<String, Set<Long>>> result = new HashMap<Long, Map<String, Set<Long>>>(16);
		List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(targetEntityName, targetEntryName, targetEntryIds);
		if (bfRowLinkUpNodes == null || bfRowLinkUpNodes.size() < 1) {
			return result;
		}

		for (Long entryId : targetEntryIds) {
			List<BFRowLinkUpNode> nodes = bfRowLinkUpNodes.stream().filter(bfRowLinkUpNode -> {
				return bfRowLinkUpNode.getRowId().getEntryId().compareTo(entryId) == 0;
			}).collect(Collectors.toList());

			for (BFRowLinkUpNode node : nodes) {
				Map<String, Set<Long>> resultMap = new HashMap<String, Set<Long>>();
				findSourceNodesByEntry(node, entryId, resultMap);
				result.put(entryId, resultMap);
			}
		}
		return result;
	}

	/**
	 * 根据单据体ID取得上游所有的单据体
	 * 
	 * @param node
	 *            当前结构
	 * @param entryId
	 *            目标单据体
	 * @param resultMap
	 *            上游实体单据体ID集合
	 */
	private static void findSourceNodesByEntry(BFRowLinkUpNode node, Long entryId, Map<String, Set<Long>> resultMap) {
		// Records every upstream entry at any depth under its entity number, excluding only nodes
		// that share the starting entry id.
		if (node.getRowId().getEntryId().compareTo(entryId) != 0) {
			TableDefine tableDefine = ConvertMetaServiceHelper.loadTableDefine(node.getRowId().getMainTableId());
			String sourceEntityName = tableDefine.getEntityNumber();
			Set<Long> exitsSet = resultMap.get(sourceEntityName);
			if (exitsSet == null) {
				exitsSet = new HashSet<Long>();
				resultMap.put(sourceEntityName, exitsSet);
			}
			exitsSet.add(node.getRowId().getEntryId());
		}

		for (BFRowLinkUpNode sNode : node.getSNodes().values()) {
			findSourceNodesByEntry(sNode, entryId, resultMap);
		}
	}

	/**
	 * 根据单据体ID取得Source实体的单据体对于的单据ID集合
	 * 
	 * @param targetEntityName
	 *            目标实体标识
	 * @param targetEntryName
	 *            目标单据体标识
	 * @param targetEntryIds
	 *            目标单据体Ids
	 * @param sourceEntityName
	 *            源单实体标识
	 * @return
	 */
	@Deprecated
	public static Map<Long, Set<Long>> loadSourceRowIdsMap(String targetEntityName, String targetEntryName, Long[] targetEntryIds, String sourceEntityName) {

		// Keeps only the named source entity's entry ids from the full upstream map; entries
		// without any are dropped.
		Map<Long, Set<Long>> result = new HashMap<Long, Set<Long>>(16);
		Map<Long, Map<String, Set<Long>>> allSourceRowIdsMap = loadAllSourceRowIdsMap(targetEntityName, targetEntryName, targetEntryIds);

		for (Entry<Long, Map<String, Set<Long>>> entry : allSourceRowIdsMap.entrySet()) {
			Set<Long> specifiedSourceEntryIds = entry.getValue().getOrDefault(sourceEntityName, new HashSet<Long>(16));
			if (EmptyUtils.isEmpty(specifiedSourceEntryIds)) {
				continue;
			}
			result.put(entry.getKey(), specifiedSourceEntryIds);
		}
		return result;
	}

	/**
	 * 根据目标Id，目标分录Id和源单实体标识取得一对一的关系Map 目标分录Id，对应源单对应的分录关系Map
	 * 
	 * @param tarEntityNumber
	 *            目标单实体标识
	 * @param tarIds
	 *            目标单单据ID集合
	 * @param tarEntryIds
	 *            目标单分录ID集合
	 * @param sourceEntity
	 *            源单置标识
	 * @return
	 */
	@Deprecated
	public static Map<BFRowId, BFRowId> loadTarToSrcBFRowMapByTarEntry(String tarEntityNumber, Long[] tarIds, Long[] tarEntryIds, String sourceEntity) {
		// Loads bill-level link-up trees for the target bills. For each target entry it finds the
		// first node for that entry and its nearest entries in the source entity's main table.
		// Only the first such source row is kept, so an entry fed by several source rows maps to
		// one of them.
		Map<BFRowId, BFRowId> result = new HashMap<BFRowId, BFRowId>(16);
		List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(tarEntityNumber, "", tarIds);
		if (bfRowLinkUpNodes == null || bfRowLinkUpNodes.size() < 1) {
			return result;
		}
		TableDefine tableDefine = EntityMetadataCache.loadTableDefine(sourceEntity, sourceEntity);
		Long upTableId = tableDefine.getTableId();
		for (Long entryId : tarEntryIds) {

			// findFirst picks one node even if the tracker returned several for the same entry id.
			Optional<BFRowLinkUpNode> entryNodeOptional = bfRowLinkUpNodes.stream().filter(bfRowLinkUpNode -> {
				return bfRowLinkUpNode.getRowId().getEntryId().compareTo(entryId) == 0;
			}).findFirst();

			if (!entryNodeOptional.isPresent()) {
				continue;
			}
			BFRowLinkUpNode entryNode = entryNodeOptional.get();
			List<BFRowLinkUpNode> sourceNodes = findSourceEntryNodes(entryNode, upTableId, entryId);
			if (ObjectUtils.isEmpty(sourceNodes)) {
				continue;
			}
			// The key is the target node's own row id, so it carries the table and bill ids, not
			// just the entry id.
			result.put(entryNode.getRowId(), sourceNodes.get(0).getRowId());
		}
		return result;
	}

	/**
	 * 递归查询上游节点，除自己外，数据库主键变化的节点
	 * 
	 * @param node
	 * @param sMainTableId
	 * @param entryId
	 * @return
	 */
	private static List<BFRowLinkUpNode> findSourceEntryNodes(BFRowLinkUpNode node, Long sMainTableId, Long entryId) {
		// Same nearest-match rule as findSourceNodes, but compared on entry id. A node in the
		// requested table whose entry differs from the start is taken, and its own sources are not
		// searched.
		List<BFRowLinkUpNode> nodes = new ArrayList<>(10);
		if (node.getRowId().getMainTableId().compareTo(sMainTableId) == 0 && node.getRowId().getEntryId().compareTo(entryId) != 0) {
			nodes.add(node);
		} else {
			for (BFRowLinkUpNode sNode : node.getSNodes().values()) {
				nodes.addAll(findSourceEntryNodes(sNode, sMainTableId, entryId));
			}
		}
		return nodes;
	}

	/**
	 * 从源单单据ID 取得下游目标单单据ID 集合
	 * 
	 * @param entityNumber
	 *            源单实体标识
	 * @param tarEntityNumber
	 *            目标单实体标识
	 * @param ids
	 *            源单单据ID集合
	 * @return key： 源单单据ID value：目标单单据ID集合
	 */
	@Deprecated
	public static Map<Long, List<Long>> loadNearTarBillIds(String entityNumber, String tarEntityNumber, Long[] ids) {
		// Downward mirror of loadNearUpBillIds. The variable named upTableId holds the target
		// entity's main table id here, and the nearest downstream bills of that table are
		// collected per source bill.
		Map<Long, List<Long>> resultMap = new HashMap<Long, List<Long>>(ids.length);
		TableDefine tableDefine = EntityMetadataCache.loadTableDefine(tarEntityNumber, tarEntityNumber);
		Long upTableId = tableDefine.getTableId();
		List<BFRowLinkDownNode> bfRowLinkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes(entityNumber, "", ids);
		if (bfRowLinkDownNodes == null || bfRowLinkDownNodes.size() < 1) {
			return resultMap;
		}
		for (Long id : ids) {
			List<BFRowLinkDownNode> nodes = bfRowLinkDownNodes.stream().filter(bfRowLinkUpNode -> {
				return bfRowLinkUpNode.getRowId().getBillId().compareTo(id) == 0;
			}).collect(Collectors.toList());
			List<Long> srcPks = new ArrayList<Long>(10);
			for (BFRowLinkDownNode node : nodes) {
				// Calls the link-down overload of findSourceNodes, which walks target nodes rather
				// than source nodes.
				List<BFRowLinkDownNode> sourceNodes = findSourceNodes(node, upTableId, id);
				List<Long> pkList = sourceNodes.stream().map(srcNode -> {
					return srcNode.getRowId().getBillId();
				}).collect(Collectors.toList());
				srcPks.addAll(pkList);
			}
			if (!srcPks.isEmpty()) {
				resultMap.put(id, srcPks);
			}
		}
		return resultMap;
	}

	/**
	 * 递归查询下游节点，主表为指定表且单据主键变化的节点
	 * 
	 * @param node
	 * @param sMainTableId
	 * @param id
	 * @return
	 */
	private static List<BFRowLinkDownNode> findSourceNodes(BFRowLinkDownNode node, Long sMainTableId, Long id) {
		// Walks target nodes. A node in the requested table from a different bill is taken, and
		// its own targets are not searched further, so only the nearest downstream bill on each
		// path is returned.
		List<BFRowLinkDownNode> nodes = new ArrayList<>(10);
		if (node.getRowId().getMainTableId().compareTo(sMainTableId) == 0 && node.getRowId().getBillId().compareTo(id) != 0) {
			nodes.add(node);
		} else {
			for (BFRowLinkDownNode sNode : node.getTNodes().values()) {
				nodes.addAll(findSourceNodes(sNode, sMainTableId, id));
			}
		}
		return nodes;
	}

	/**
	 * 根据目标单单据ID删除其与上游单据的关联关系
	 * 
	 * @param Pk
	 *            目标单单据ID
	 * @param tarEntityKey
	 *            目标实体标识
	 */
	@Deprecated
	public static void deleteRelation(Object Pk, String tarEntityKey) {
		// Every tracker row where Pk is the target bill is removed through the three-argument
		// deleteRelation, one row at a time, each with its own new transaction for the tracker
		// delete.
		List<BizBFRow> list = getSoubill((Long) Pk, "getSoub");// 删除某个单据对应的关系
		for (int i = 0; i < list.size(); i++) {
			Long tarBillId = list.get(i).getTbillId();// 目标单单据ID
			Long srcBillId = list.get(i).getsBillid();// 即源单单据ID
			deleteRelation(tarEntityKey, tarBillId, srcBillId);
		}
	}

	/**
	 * 根据目标单单据ID，源单单据ID和目标实体标识。 统一删除T_BOTP_BillTracker 以及关联表单据相关关系信息。
	 * 
	 * @param tarEntityKey
	 *            目标实体标识
	 * @param tarBillId
	 *            目标单ID
	 * @param srcBillId
	 *            源单ID
	 */
	public static void deleteRelation(String tarEntityKey, Long tarBillId, Long srcBillId) {
		// 删除T_BOTP_BillTracker表相关关联关系数据
		TXHandle h = TX.requiresNew();
		// Removes one source/target pair. The T_BOTP_BillTracker row is deleted in a new
		// transaction of its own. The target entity's tracker, write-back snapshot and every
		// link-item table are deleted on the target's DB route under a sharding hint. The finally
		// blocks close the transaction handle and the hint on every path, attaching close failures
		// as suppressed exceptions.
		Throwable e = null;
		try {
			List<SqlParameter> params = new ArrayList<>();
			String sBuilder = "delete from T_BOTP_BillTracker where FSBillId= ? and FTBillId= ?";
			params.add(new SqlParameter(":FSBillId", -5, srcBillId));
			params.add(new SqlParameter(":FTBillId", -5, tarBillId));
			DB.execute(DBRoute.basedata, sBuilder, params.toArray(new SqlParameter[0]));
		} catch (Throwable e1) {
			e = e1;
			throw e1;
		} finally {
			if (h != null) {
				if (e != null) {
					try {
						h.close();
					} catch (Throwable e1) {
						e.addSuppressed(e1);
					}
				} else {
					h.close();
				}
			}
		}
		// 删除目标单关联表中的关联关系数据
		MainEntityType mt = EntityMetadataCache.getDataEntityType(tarEntityKey);
		// The hint is keyed on the target entity's alias, and the DB route comes from the entity's
		// route key, so the statements below reach the storage holding the target bill.
		String hintTable = mt.getAlias();
		MainEntityType targetEntityType = MetadataServiceHelper.getDataEntityType(tarEntityKey);
		String dbRouteKey = targetEntityType.getDBRouteKey();
		DBRoute tarDbRoute = DBRoute.of(dbRouteKey);
		LinkSetElement linkSet = EntityMetadataCache.getLinkSet(tarEntityKey);
		// The hint limits fid to the target bill id; it is set before the deletes and closed in
		// the finally block, so it never outlives this method.
		ShardingHintContext ctx = ShardingHintContext.createAndSet(hintTable, new HintCondition[] { new HintCondition("fid", FilterType.eq, tarBillId) });
		Throwable e1 = null;
		try {
			// 删除追踪表中单关联据关系
			String tcTableName = linkSet.getTrackerTable();
			// In the tracker table the target bill is matched on FTBillId.
			List<SqlParameter> paramTc = new ArrayList<>(2);
			String tcDeleteSql = "delete from " + tcTableName + " where FSBillId= ?" + " and FTBillId= ?";
			paramTc.add(new SqlParameter(":FSBillId", -5, srcBillId));
			paramTc.add(new SqlParameter(":FTBillId", -5, tarBillId));
			DB.execute(tarDbRoute, tcDeleteSql, paramTc.toArray(new SqlParameter[0]));
			// 删除镜像表中单据数据
			String wbTableName = linkSet.getWbSnapTable();
			// The snapshot table uses FId for the target bill, like the link tables.
			List<SqlParameter> paramWb = new ArrayList<>(2);
			String wbDeleteSql = "delete from " + wbTableName + " where FSBillId= ?" + " and FId= ?";
			paramWb.add(new SqlParameter(":FSBillId", -5, srcBillId));
			paramWb.add(new SqlParameter(":FId", -5, tarBillId));
			DB.execute(tarDbRoute, wbDeleteSql, paramWb.toArray(new SqlParameter[0]));
			// 删除lk表中单据数据
			List<LinkSetItemElement> lkLinkSet = linkSet.getItems();
			// Unlike deleteRation_NewMethod, every link-set item table is cleared, not just the
			// first.
			for (LinkSetItemElement lkLink : lkLinkSet) {
				String lkTableName = lkLink.getTableName();
				List<SqlParameter> paramLk = new ArrayList<>(2);
				String lkDeleteSql = "delete from " + lkTableName + " where FSBillId= ?" + " and FId= ?";
				paramLk.add(new SqlParameter(":FSBillId", -5, srcBillId));
				paramLk.add(new SqlParameter(":FId", -5, tarBillId));
				dbExecute(tarDbRoute, lkDeleteSql, paramLk);
			}
		} catch (Throwable e2) {
			e1 = e2;
			throw e2;
		} finally {
			if (ctx != null) {
				if (e1 != null) {
					try {
						ctx.close();
					} catch (Throwable e2) {
						e1.addSuppressed(e2);
					}
				} else {
					ctx.close();
				}
			}
		}

	}

	// Thin wrapper that converts the parameter list to an array for DB.execute.
	private static void dbExecute(DBRoute dbRoute, String lkDeleteSql, List<SqlParameter> paramLk) {
		DB.execute(dbRoute, lkDeleteSql, paramLk.toArray(new SqlParameter[0]));
	}

	/**
	 * 取得目标单直接上游中指定实体的单据ID集合
	 * 
	 * @param targetEntityName
	 * @param directSourceEntityName
	 * @param targetFinBillIds
	 * @return
	 */
	@Deprecated
	public static Map<Long, Set<Long>> findDirectSourceBillMap(String targetEntityName, String directSourceEntityName, Set<Long> targetFinBillIds) {
		// For each target bill, keeps only the direct source rows whose main table belongs to the
		// given entity and collects their bill ids. Target bills left with none are dropped.
		Map<Long, Set<Long>> result = new HashMap<Long, Set<Long>>(16);
		Map<Long, List<BFRow>> dirtSourceBills = BFTrackerServiceHelper.findDirtSourceBills(targetEntityName, targetFinBillIds.toArray(new Long[0]));
		TableDefine tableDefine = EntityMetadataCache.loadTableDefine(directSourceEntityName, directSourceEntityName);
		Long sourceTableId = tableDefine.getTableId();
		for (Entry<Long, List<BFRow>> entry : dirtSourceBills.entrySet()) {
			List<BFRow> bfRows = entry.getValue();
			Set<Long> sourceBillIds = bfRows.stream().filter(row -> {
				return row.getSId().getMainTableId().equals(sourceTableId);
			}).map(row -> {
				return row.getSId().getBillId();
			}).collect(Collectors.toSet());
			if (EmptyUtils.isEmpty(sourceBillIds)) {
				continue;
			}
			result.put(entry.getKey(), sourceBillIds);
		}
		return result;
	}

	// 下推 增加 表体ID参数返回下游单据集合
	public static List<DynamicObject> push4Result(String sourceEntity, String sourceEntryEntity, String targetEntity, String ruleId, Map<Long, List<Long>> srcMap) {
		// Entry-level push with no extra custom parameters.
		return push4Result(sourceEntity, sourceEntryEntity, targetEntity, ruleId, srcMap, null);
	}

	public static List<DynamicObject> push4Result(String sourceEntity, String sourceEntryEntity, String targetEntity, String ruleId, Map<Long, List<Long>> srcMap,
			Map<String, String> paramMap) {
		// Unlike the whole-bill push4Result, any failure throws. The message is the joined
		// failed-bill reports, or the overall service message when that join is empty. On success
		// the loaded target objects are returned directly.
		ConvertOperationResult result = getConvertOperationResult(sourceEntity, sourceEntryEntity, targetEntity, ruleId, srcMap, paramMap);
		boolean fail = false;
		for (SourceBillReport billReport : result.getBillReports()) {
			if (!billReport.isSuccess()) {// 下推失败
				fail = true;
				break;
			}
		}
		if (!result.isSuccess() || fail) {
			String convertReport = getConvertReport(result);
			if (ObjectUtils.isEmpty(convertReport)) {
				convertReport = result.getMessage();
			}
			ErrorCode ec = new ErrorCode("botp", convertReport);
			throw new KDBizException(ec);
		}
		IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
			@Override
			public void fillReferenceData(Object[] dynamicObjects, IDataEntityType dType) {
				BusinessDataServiceHelper.loadRefence(dynamicObjects, dType);
			}
		};
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(targetEntity);
		return result.loadTargetDataObjects(refDataProvider, mainType);
	}

	private static ConvertOperationResult getConvertOperationResult(String sourceEntity, String sourceEntryEntity, String targetEntity, String ruleId,
			Map<Long, List<Long>> srcMap, Map<String, String> paramMap) {
		// One selected row per entry id, each tagged with the source entry entity key. A bill with
		// an empty entry list adds no row here, whereas the other map-based builder pushes such a
		// bill whole. For example, {10=[], 20=[201]} yields only (20,201).
		List<ListSelectedRow> selectedRows = new ArrayList<>(64);
		// 分录下推，每个分录ID一行
		for (Entry<Long, List<Long>> mEntry : srcMap.entrySet()) {
			List<Long> lst = mEntry.getValue();
			for (Long entryPk : lst) {
				ListSelectedRow row = new ListSelectedRow();
				Long pk = mEntry.getKey();
				row.setPrimaryKeyValue(pk);
				row.setEntryPrimaryKeyValue(entryPk);
				row.setEntryEntityKey(sourceEntryEntity);
				selectedRows.add(row);
			}
		}
		PushArgs args = new PushArgs();
		// 源单标识
		args.setSourceEntityNumber(sourceEntity);
		// 目标单标识
		args.setTargetEntityNumber(targetEntity);
		// 下推使用的转换规则ID
		if (ruleId != null) {
			args.setRuleId(ruleId);
		}
		args.setHasRight(true);
		// 指定需要下推的行
		args.setSelectedRows(selectedRows);
		// Tolerates a null paramMap, which the one-argument overload passes.
		if (!ObjectUtils.isEmpty(paramMap)) {
			Set<Entry<String, String>> entries = paramMap.entrySet();
			for (Entry<String, String> entry : entries) {
				args.addCustomParam(entry.getKey(), entry.getValue());
			}
		}
		args.addCustomParam("bos_max_push_rows", ArApHelper.getMaxPushRows());
		// 执行下推
		return ConvertServiceHelper.push(args);
	}

	@Deprecated
	public static Map<Long, List<Long>> loadTargetBillIdsMap(String entityNumber, Long[] ids, String targetEntity) {
		// For each source bill, collects target bill ids at any depth in the target entity's
		// table. The nodes list is created once per bill and shared by every tree, so it
		// accumulates. Each put replaces the entry with the longer list, leaving the last put
		// holding all matches, duplicates included.
		Map<Long, List<Long>> result = new HashMap<Long, List<Long>>(16);
		List<BFRowLinkDownNode> bfRowLinkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes(entityNumber, "", ids);
		if (bfRowLinkDownNodes == null || bfRowLinkDownNodes.size() < 1) {
			return result;
		}
		TableDefine tableDefine = EntityMetadataCache.loadTableDefine(targetEntity, targetEntity);
		Long downTableId = tableDefine.getTableId();
		for (Long id : ids) {
			List<BFRowLinkDownNode> entryNodeOptional = bfRowLinkDownNodes.stream().filter(bfRowLinkDownNode -> {
				return bfRowLinkDownNode.getRowId().getBillId().compareTo(id) == 0;
			}).collect(Collectors.toList());
			List<BFRowLinkDownNode> nodes = new ArrayList<>(10);
			for (BFRowLinkDownNode node : entryNodeOptional) {
				List<BFRowLinkDownNode> targetNodes = findTargetNodes(node, downTableId, nodes);
				if (ObjectUtils.isEmpty(targetNodes)) {
					continue;
				}
				if (targetNodes.size() > 0) {
					List<Long> targetBillIds = targetNodes.stream().map(v -> {
						return v.getRowId().getBillId();
					}).collect(Collectors.toList());
					result.put(id, targetBillIds);
				}
			}
		}
		return result;
	}

	// Adds every descendant lying in the given main table and keeps descending below matches too.
	// Chained bills of the same entity are all collected. The list passed in is filled and
	// returned, so callers can share one list across several roots.
	public static List<BFRowLinkDownNode> findTargetNodes(BFRowLinkDownNode node, Long sMainTableId, List<BFRowLinkDownNode> nodes) {
		Map<BFRowId, BFRowLinkDownNode> tNodes = node.getTNodes();
		if (tNodes == null || tNodes.size() == 0) {
			return nodes;
		}
		for (Entry<BFRowId, BFRowLinkDownNode> entry : tNodes.entrySet()) {
			BFRowLinkDownNode targetNode = entry.getValue();
			if (targetNode.getRowId().getMainTableId().compareTo(sMainTableId) == 0) {
				nodes.add(targetNode);
				if (targetNode.getTNodes() != null && targetNode.getTNodes().size() > 0) {
					findTargetNodes(targetNode, sMainTableId, nodes);
				}
			} else {
				findTargetNodes(targetNode, sMainTableId, nodes);
			}
		}
		return nodes;
	}

	@Deprecated
	public static List<BFRowLinkDownNode> findAllTargetNodes(BFRowLinkDownNode node, List<BFRowLinkDownNode> nodes) {
		Map<BFRowId, BFRowLinkDownNode> tNodes = node.getTNodes();
		if (tNodes == null || tNodes.size() == 0) {
			return nodes;
		}
		for (Entry<BFRowId, BFRowLinkDownNode> entry : tNodes.entrySet()) {
			BFRowLinkDownNode targetNode = entry.getValue();
			nodes.add(targetNode);
			findAllTargetNodes(targetNode, nodes);
		}
		return nodes;
	}

	/**
	 * 收集所有下游单据的 实体名称
	 * 
	 * @param srcEntityNumber
	 *            源单实体标识
	 * @param srcBillIds
	 *            指定源单单据ID
	 * @return key: 源单单据ID value: 下游单据实体标识集合
	 */
	@Deprecated
	public static Map<Long, Set<String>> findAllTargetBillEntityNum(String srcEntityNumber, Long[] srcBillIds) {
		// srcBillIds must be non-null because its length is read. For each bill it gathers every
		// downstream node and resolves each node's own table id, not its main table id, to an
		// entity number. Bills without a tree are left out.
		Map<Long, Set<String>> map = new HashMap<Long, Set<String>>(8);
		if (StringUtils.isEmpty(srcEntityNumber) || srcBillIds.length == 0) {
			return map;
		}
		Map<Long, BFRowLinkDownNode> nodesMap = BFTrackerServiceHelper.loadBillLinkDownNodes(srcEntityNumber, srcBillIds, false);
		if (nodesMap == null || nodesMap.isEmpty()) {
			return map;
		}
		for (Long srcId : srcBillIds) {
			Set<String> entityNumberSet = new HashSet<String>(8);
			List<BFRowLinkDownNode> listRow = new ArrayList<BFRowLinkDownNode>(8);
			BFRowLinkDownNode node = nodesMap.get(srcId);
			if (node == null) {
				continue;
			}
			findAllTargetNodes(node, listRow);
			for (BFRowLinkDownNode bfRow : listRow) {
				Long tarTableId = bfRow.getRowId().getTableId();
				TableDefine tarTableDefine = EntityMetadataCache.loadTableDefine(tarTableId);
				entityNumberSet.add(tarTableDefine.getEntityNumber());
			}
			map.put(srcId, entityNumberSet);
		}
		return map;
	}

	/**
	 * 判断转换规则中是否为指定目标字段配置了映射
	 *
	 * @param rule
	 * @param onlySourceField
	 *            true：只认可源单字段映射 false：也认可公式映射
	 * @param fieldKey
	 *            目标字段标识
	 * @return
	 */
	public static boolean ruleIsSetting(ConvertRuleElement rule, boolean onlySourceField, String fieldKey) {
		// Only the first field map whose target key matches is judged. A SourceField map with a
		// source key counts. When onlySourceField is false, any other map type with a formula also
		// counts. For example, a matching formula map gives true with false and false with true.
		// No matching target key gives false.
		boolean isSetting = false;
		if (rule == null || ObjectUtils.isEmpty(fieldKey)) {
			return isSetting;
		}
		List<FieldMapItem> fieldMaps = rule.getFieldMapPolicy().getFieldMaps();
		for (FieldMapItem field : fieldMaps) {
			if (!fieldKey.equals(field.getTargetFieldKey())) {
				continue;
			}
			// 只判断第一个匹配目标字段的映射
			if ("SourceField".equals(field.getConvertType()) && !ObjectUtils.isEmpty(field.getSourceFieldKey())) {
				// A source-field mapping counts in both modes.
				isSetting = true;
				break;
			}
			// Formula-type mappings count only when the caller accepts more than plain source
			// fields.
			if (!onlySourceField && !"SourceField".equals(field.getConvertType()) && !ObjectUtils.isEmpty(field.getFormula())) {
				isSetting = true;
			}
			break;
		}
		return isSetting;
	}

	/**
	 * 判断分录是非可以下推
	 * 
	 * @param rule
	 */
	public static void checkGroupByModeStrategy(ConvertRuleElement rule) {
		// Rule ids listed under this config key skip the check. Entries are compared exactly as
		// split on commas, so spaces around them become part of the id.
		String noCheckRuleIds = StdConfig.get("noCheckGroupByModeRuleId");
		if (noCheckRuleIds != null) {
			// Rebuilt on every call from the current config value.
			Set<String> noCheckRuleIdSet = Arrays.stream(noCheckRuleIds.split(",")).collect(Collectors.toSet());
			if (noCheckRuleIdSet.contains(rule.getId())) {
				return;
			}
		}
		// 获取单据体行合并策略
		int groupByMode2 = rule.getGroupByPolicy().getGroupByMode2().getValue();
		// 根据字段合并
		String groupByField2 = rule.getGroupByPolicy().getGroupByField2();
		// Passes for any mode other than 0 and 2, and for mode 2 with a field set. It throws for
		// mode 0, and for mode 2 with no field.
		if (0 != groupByMode2 && (2 != groupByMode2 || ObjectUtils.isEmpty(groupByField2))) {
			return;
		}
		throw new KDBizException(
				ResManager.loadKDString("不允许分录行合并下推，请修改转换规则>分单合并>单据体行合并策略。", "BOTPHelper_3", "fi-arapcommon", new Object[0]));
	}

	/**
	 * 判断是否为下推并保存的场景
	 * 
	 * @param rule
	 * @param bill
	 * @return
	 */
	public static boolean isPushAndSave(ConvertRuleElement rule, DynamicObject bill) {
		// True as soon as the rule saves automatically. Otherwise a non-zero "id" is taken as
		// proof the bill has been saved, so a bill with id 0 that is not auto-saved gives false.
		return
		// 数据是否直接持久化
		rule.isAutoSave()
				// 单据ID非0表示单据已保存
				|| bill.getLong("id") != 0;
	}

	// Stops at the first node on each path whose entry id differs from the start, recording its
	// entry id under "entryid" and its bill id under "id". Only the nearest upstream rows are
	// collected, whatever their entity. The two sets are created together so both keys appear once
	// anything is found.
	private static void findDirSourceNodesByEntry(BFRowLinkUpNode node, Long entryId, Map<String, Set<Long>> resultMap) {
		if (node.getRowId().getEntryId().compareTo(entryId) != 0) {
			Set<Long> exitsEntrySet = resultMap.get("entryid");
			Set<Long> exitsHeadSet = resultMap.get("id");
			if (exitsEntrySet == null) {
				exitsEntrySet = new HashSet<Long>(8);
				resultMap.put("entryid", exitsEntrySet);
			}
			if (exitsHeadSet == null) {
				exitsHeadSet = new HashSet<Long>(8);
				resultMap.put("id", exitsHeadSet);
			}
			exitsEntrySet.add(node.getRowId().getEntryId());
			exitsHeadSet.add(node.getRowId().getBillId());
			return;
		}

		for (BFRowLinkUpNode sNode : node.getSNodes().values()) {
			findDirSourceNodesByEntry(sNode, entryId, resultMap);
		}
	}

	// Loads link-up trees filtered by both bill and entry ids, and records only the nearest
	// upstream rows. Each entry maps to a two-key map ("entryid", "id") instead of the per-entity
	// map of the three-argument overload. With several nodes per entry id, the last one's map
	// replaces the earlier ones.
	public static Map<Long, Map<String, Set<Long>>> loadAllSourceRowIdsMap(String targetEntityName, String targetEntryName, Long[] billIds,
			Long[] targetEntryIds) {
		Map<Long, Map<String, Set<Long>>> result = new HashMap<Long, Map<String, Set<Long>>>(16);
		List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(targetEntityName, targetEntryName, billIds, targetEntryIds,
				OperateOption.create());
		if (bfRowLinkUpNodes == null || bfRowLinkUpNodes.size() < 1) {
			return result;
		}

		for (Long entryId : targetEntryIds) {
			List<BFRowLinkUpNode> nodes = bfRowLinkUpNodes.stream().filter(bfRowLinkUpNode -> {
				return bfRowLinkUpNode.getRowId().getEntryId().compareTo(entryId) == 0;
			}).collect(Collectors.toList());

			for (BFRowLinkUpNode node : nodes) {
				Map<String, Set<Long>> resultMap = new HashMap<String, Set<Long>>();
				findDirSourceNodesByEntry(node, entryId, resultMap);
				result.put(entryId, resultMap);
			}
		}
		return result;
	}

	/**
	 * 获取上游单据主键和分录主键
	 * 
	 * @param entityNumber
	 * @param entryKey
	 * @param ids
	 * @param entryIds
	 * @param sourceEntity
	 * @return
	 */
	public static Map<Long, Long> loadSourceRowIdsMap(String entityNumber, String entryKey, Long[] ids, Long[] entryIds, String sourceEntity) {
		// Reduces each nearest source row id to just its entry id, keyed by the current entry id.
		Map<Long, Long> result = new HashMap<Long, Long>(16);
		Map<Long, BFRowId> BFRowIdResult = loadNearSrcBFRowIdMap(entityNumber, entryKey, ids, entryIds, sourceEntity);
		for (Entry<Long, BFRowId> bfRowIdEntry : BFRowIdResult.entrySet()) {
			result.put(bfRowIdEntry.getKey(), bfRowIdEntry.getValue().getEntryId());
		}
		return result;
	}

	/**
	 * 获取源单单据主体和单据主键
	 * 
	 * @param entityNumber
	 * @param entryKey
	 * @param ids
	 * @param entryIds
	 * @param sourceEntity
	 * @return
	 */
	public static Map<Long, BFRowId> loadNearSrcBFRowIdMap(String entityNumber, String entryKey, Long[] ids, Long[] entryIds, String sourceEntity) {
		// Without an entry key or entry ids the trees are loaded at bill level, and the entry ids
		// to resolve are taken from the loaded nodes, de-duplicated. Otherwise only the given
		// entries are loaded and resolved. Each entry keeps the first nearest row in the source
		// entity's main table.
		Map<Long, BFRowId> result = new HashMap<Long, BFRowId>(16);
		List<BFRowLinkUpNode> bfRowLinkUpNodes;
		if (ObjectUtils.isEmpty(entryKey) || ObjectUtils.isEmpty(entryIds)) {
			bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(entityNumber, "", ids);
		} else {
			bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(entityNumber, entryKey, ids, entryIds, OperateOption.create());
		}
		if (ObjectUtils.isEmpty(bfRowLinkUpNodes)) {
			return result;
		}
		TableDefine tableDefine = EntityMetadataCache.loadTableDefine(sourceEntity, sourceEntity);
		Long upTableId = tableDefine.getTableId();
		// Checks only whether entryIds is empty. With an entry key but no entry ids, the
		// bill-level nodes still supply the entry ids.
		Long[] nodeEntryIds = ObjectUtils.isEmpty(entryIds)
				? bfRowLinkUpNodes.stream().map(node -> node.getRowId().getEntryId()).distinct().toArray(Long[]::new)
				: entryIds;
		for (Long entryId : nodeEntryIds) {
			Optional<BFRowLinkUpNode> entryNodeOptional = bfRowLinkUpNodes.stream().filter(bfRowLinkUpNode -> {
				return bfRowLinkUpNode.getRowId().getEntryId().compareTo(entryId) == 0;
			}).findFirst();
			if (!entryNodeOptional.isPresent()) {
				continue;
			}
			BFRowLinkUpNode entryNode = entryNodeOptional.get();
			List<BFRowLinkUpNode> sourceNodes = findSourceEntryNodes(entryNode, upTableId, entryId);
			if (ObjectUtils.isEmpty(sourceNodes)) {
				continue;
			}
			result.put(entryId, sourceNodes.get(0).getRowId());
		}
		return result;
	}

	/**
	 * 根据实体标识、单据ID及分录ID取得最近的上游单据ID
	 *
	 * @param entityNumber
	 *            当前实体标识
	 * @param entryKey
	 *            分录标识
	 * @param billIds
	 *            当前单据ID集合
	 * @param entryIds
	 *            当前分录ID集合
	 * @param upEntityNumber
	 *            上游实体标识
	 * @return key当前单据ID, value上游单据ID集合
	 */
	public static Map<Long, List<Long>> loadNearUpBillIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds, String upEntityNumber) {
		// Same nearest-upstream search as the three-argument overload, but the trees are loaded
		// for the given entries only, so upstream bills reached solely through other entries are
		// not found.
		Map<Long, List<Long>> resultMap = new HashMap<Long, List<Long>>(billIds.length);
		TableDefine tableDefine = EntityMetadataCache.loadTableDefine(upEntityNumber, upEntityNumber);
		Long upTableId = tableDefine.getTableId();
		List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(entityNumber, entryKey, billIds, entryIds, OperateOption.create());
		if (bfRowLinkUpNodes == null || bfRowLinkUpNodes.size() < 1) {
			return resultMap;
		}
		for (Long id : billIds) {
			List<BFRowLinkUpNode> nodes = bfRowLinkUpNodes.stream().filter(bfRowLinkUpNode -> {
				return bfRowLinkUpNode.getRowId().getBillId().compareTo(id) == 0;
			}).collect(Collectors.toList());
			List<Long> srcPks = new ArrayList<Long>(10);
			for (BFRowLinkUpNode node : nodes) {
				List<BFRowLinkUpNode> sourceNodes = findSourceNodes(node, upTableId, id);
				List<Long> pkList = sourceNodes.stream().map(srcNode -> {
					return srcNode.getRowId().getBillId();
				}).collect(Collectors.toList());
				srcPks.addAll(pkList);
			}
			if (!srcPks.isEmpty()) {
				resultMap.put(id, srcPks);
			}
		}
		return resultMap;
	}

	/**
	 * 根据实体标识、单据ID及分录ID取得最近的下游单据ID
	 * 
	 * @param entityNumber
	 *            当前实体标识
	 * @param entryKey
	 *            分录标识
	 * @param ids
	 *            当前单据ID集合
	 * @param entryIds
	 *            当前分录ID集合
	 * @param tarEntityNumber
	 *            下游实体标识
	 * @return key当前单据ID, value下游单据ID集合
	 */
	public static Map<Long, List<Long>> loadNearTarBillIds(String entityNumber, String entryKey, Long[] ids, Long[] entryIds, String tarEntityNumber) {
		// Downward mirror of the method above. The variable named upTableId holds the target
		// entity's main table id, and only trees of the given entries are searched.
		Map<Long, List<Long>> resultMap = new HashMap<Long, List<Long>>(ids.length);
		TableDefine tableDefine = EntityMetadataCache.loadTableDefine(tarEntityNumber, tarEntityNumber);
		Long upTableId = tableDefine.getTableId();
		List<BFRowLinkDownNode> bfRowLinkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes(entityNumber, entryKey, ids, entryIds, OperateOption.create());
		if (bfRowLinkDownNodes == null || bfRowLinkDownNodes.size() < 1) {
			return resultMap;
		}
		for (Long id : ids) {
			List<BFRowLinkDownNode> nodes = bfRowLinkDownNodes.stream().filter(bfRowLinkUpNode -> {
				return bfRowLinkUpNode.getRowId().getBillId().compareTo(id) == 0;
			}).collect(Collectors.toList());
			List<Long> srcPks = new ArrayList<Long>(10);
			for (BFRowLinkDownNode node : nodes) {
				List<BFRowLinkDownNode> sourceNodes = findSourceNodes(node, upTableId, id);
				List<Long> pkList = sourceNodes.stream().map(srcNode -> {
					return srcNode.getRowId().getBillId();
				}).collect(Collectors.toList());
				srcPks.addAll(pkList);
			}
			if (!srcPks.isEmpty()) {
				resultMap.put(id, srcPks);
			}
		}
		return resultMap;
	}

	/**
	 * 获取目标单单据主体和单据主键
	 * 
	 * @param entityNumber
	 * @param entryKey
	 * @param ids
	 * @param entryIds
	 * @param tarEntityNumber
	 * @return
	 */
	public static Map<Long, List<BFRowId>> loadTarBFRowIdMap(String entityNumber, String entryKey, Long[] ids, Long[] entryIds, String tarEntityNumber) {
		// Both ids and entryIds must be non-empty, or the empty map comes back. Per entry it
		// collects target rows at any depth in the target entity's table into one shared list per
		// entry. Each put rebuilds the value from that growing list, so the last put holds every
		// match.
		Map<Long, List<BFRowId>> resultMap = new HashMap<Long, List<BFRowId>>(ids.length);
		if (ObjectUtils.isEmpty(ids) || ObjectUtils.isEmpty(entryIds)) {
			return resultMap;
		}
		List<BFRowLinkDownNode> bfRowLinkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes(entityNumber, entryKey, ids, entryIds, OperateOption.create());
		if (ObjectUtils.isEmpty(bfRowLinkDownNodes)) {
			return resultMap;
		}
		TableDefine tableDefine = EntityMetadataCache.loadTableDefine(tarEntityNumber, tarEntityNumber);
		Long tarTableId = tableDefine.getTableId();
		for (Long entryId : entryIds) {
			List<BFRowLinkDownNode> entryNodeOptional = bfRowLinkDownNodes.stream().filter(bfRowLinkDownNode -> {
				return bfRowLinkDownNode.getRowId().getEntryId().compareTo(entryId) == 0;
			}).collect(Collectors.toList());
			List<BFRowLinkDownNode> nodes = new ArrayList<>(10);
			for (BFRowLinkDownNode node : entryNodeOptional) {
				List<BFRowLinkDownNode> targetNodes = findTargetNodes(node, tarTableId, nodes);
				if (ObjectUtils.isEmpty(targetNodes)) {
					continue;
				}
				List<BFRowId> targetNodeList = targetNodes.stream().map(targetNode -> {
					return targetNode.getRowId();
				}).collect(Collectors.toList());
				resultMap.put(entryId, targetNodeList);
			}
		}
		return resultMap;
	}

	/**
	 * 获取直接下游单据
	 * 
	 * @param entityNumber
	 *            源单单据标识
	 * @param ids
	 *            源单单据ID
	 * @param tarEntityNumber
	 *            目标单单据标识
	 * @return key 源单单据ID, value 直接下游目标单单据ID集合
	 */
	public static Map<Long, List<Long>> loadDirtTarBillIds(String entityNumber, Long[] ids, String tarEntityNumber) {
		// The option variable is passed to the tracker query before filtering. Rows are kept when
		// their target main table is the target entity's, and grouped by source bill id. Ids are
		// appended to a list, so a target bill linked from several source rows appears more than
		// once.
		Map<Long, List<Long>> resultMap = new HashMap<Long, List<Long>>(ids.length);
		OperateOption option = OperateOption.create();
		option.setVariableValue("botp_track_only_dirt_link", "true");
		List<BFRow> directBfRows = BFTrackerServiceHelper.loadTargetRowIds(entityNumber, ids, option);
		TableDefine tableDefine = EntityMetadataCache.loadTableDefine(tarEntityNumber, tarEntityNumber);
		Long tarTableId = tableDefine.getTableId();
		for (BFRow bfRow : directBfRows) {
			BFRowId sId = bfRow.getSId();
			BFRowId rowId = bfRow.getId();
			if (rowId.getMainTableId().equals(tarTableId)) {
				Long key = sId.getBillId();
				Long value = rowId.getBillId();
				// getOrDefault plus put creates the list on the first hit for a source bill and
				// reuses it afterwards.
				List<Long> targetIds = resultMap.getOrDefault(key, new ArrayList<Long>(8));
				targetIds.add(value);
				resultMap.put(key, targetIds);
			}

		}
		return resultMap;
	}

	/**
	 * 直接下游 单据ID集合
	 * 
	 * @param entityNumber
	 *            源单单据标识
	 * @param ids
	 *            源单单据ID
	 * @param tarEntityNumber
	 *            目标单单据标识
	 */
	public static Set<Long> loadDirtTargetBillIds(String entityNumber, Long[] ids, String tarEntityNumber) {
		// Same query and table filter as loadDirtTarBillIds, but the target bill ids of all source
		// bills are merged into one set, which removes duplicates.
		OperateOption option = OperateOption.create();
		option.setVariableValue("botp_track_only_dirt_link", "true");
		List<BFRow> bfRows = BFTrackerServiceHelper.loadTargetRowIds(entityNumber, ids, option);
		TableDefine tableDefine = EntityMetadataCache.loadTableDefine(tarEntityNumber, tarEntityNumber);
		Long tableId = tableDefine.getTableId();
		return bfRows.stream().filter(bfRow -> bfRow.getId().getMainTableId().compareTo(tableId) == 0).map(bfRow -> bfRow.getId().getBillId())
				.collect(Collectors.toSet());
	}
}
