/*
 * Runs a settlement scheme. For each organization in the scheme's org entries and each rule in its
 * rule entries, it loads candidate main and assistant bills grouped by a string key, then settles
 * them batch by batch through a template service that a subclass supplies, recording counts and
 * errors in a settle log. A scheme-level mutex blocks concurrent runs of the same scheme. Each
 * org/rule pair gets its own new transaction, and each main/assistant batch pair gets a further
 * new transaction inside it. doProcess reports failures as a message followed by "#" and the
 * settled record count, which schemeSettle splits back into log fields; it also reads the per-org
 * parameters that schemeSettle stores in isSubmitSettleMaps, so schemeSettle must fill that map
 * first on the same instance.
 */
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryEntityDto;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleLogExecStatusEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.MutexLockHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.LoadBillForSettleSchemeHelper;
import kd.fi.arapcommon.service.helper.SettleLogHelper;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * @Description 通用结算方案执行服务类
 */
public abstract class SchemeSettleService implements ISchemeSettleService {

	protected static final Log logger = LogFactory.getLog(SchemeSettleService.class);

	/**
	 * Batch size used when the config key schemesettle.batchsize is absent; it limits how many
	 * entries are loaded and settled per transaction.
	 */
	private static final int SETTLE_BATCH_SIZE = 10000;

	/**
	 * Index constants into the entryName varargs of resolveArAndApDateMap: index 0 holds the
	 * detail entry key, index 1 the plan entry key.
	 */
	private static final Integer entryName_ONE = 1;
	private static final Integer entryName_ZERO = 0;

	/**
	 * Org id to submit-settle parameter value. Each schemeSettle call replaces the whole map, and
	 * getIsSubmitSettleParam reads it, so the value is shared state across calls on this instance.
	 */
	private Map<Long, Object> isSubmitSettleMaps = new HashMap<>();

	/**
	 * 执行方案
	 * 单据筛选用的是方案中配置的单据和分录的过滤条件
	 *
	 * @param scheme 结算方案
	 */
	@Override
	public void schemeSettle(DynamicObject scheme) throws KDBizException {
		// 防止同一方案同时被两个人执行，加互斥锁
		Set<Long> idSet = new HashSet<>(1);
		idSet.add(scheme.getLong("id"));
		// The lock is keyed by scheme entity name, scheme id and operation "settle". The finally
		// block at the end releases it, so any exception thrown after this point still frees the
		// scheme.
		MutexLockHelper.requireMutex(scheme.getDataEntityType().getName(), idSet, "settle",
				ResManager.loadKDString("当前方案正在执行智能结算，请稍后重试。", "SchemeSettleService_0",
						"fi-arapcommon", new Object[0]));
		try {
		//1.获取方案明细以及其他参数
		DynamicObjectCollection ruleEntrys = scheme.getDynamicObjectCollection("ruleentry");
		DynamicObjectCollection orgEntrys = scheme.getDynamicObjectCollection("orgentry");
		String schemeEntity = scheme.getDataEntityType().getName();
		// Only ar_settlescheme selects the AR parameter key; every other scheme entity reads the
		// AP key.
		boolean isAr = "ar_settlescheme".equals(schemeEntity);
		String paramKey = isAr ? "ar_016" : "ap_016";
		List<Long> orgids = orgEntrys.stream().map(e -> e.getLong("org.id")).collect(Collectors.toList());
		// Fetched once for all orgs of the scheme; keyed by org id and read per rule in
		// getIsSubmitSettleParam.
		isSubmitSettleMaps
				= SystemParameterHelper.batchGetAppParameter(isAr, orgids, paramKey);
		// 2. 生成结算日志表头
		DynamicObject settleLog = SettleLogHelper.newSettleLog4Scheme(scheme, getSettleLogEntity());

		//3.分别执行每个业务组织下每条规则的自动结算，每条规则是一个事务
		for (DynamicObject orgEntry : orgEntrys) {

			for (DynamicObject rule : ruleEntrys) {
				DynamicObject entryLog = null;
				// Each org/rule pair runs in its own new transaction, so a failure marks only that
				// pair for rollback and the loop moves on to the next rule.
				try (TXHandle tx = TX.requiresNew("schemesettle")) {
					try {
						DynamicObject org = orgEntry.getDynamicObject("org");
						long orgId = org.getLong("id");
						// 生成一条日志明细
						entryLog = SettleLogHelper.newLogEntry(settleLog, rule.getString("settlerelation"), orgId);
						// 执行结算
						doProcess(rule, orgId, entryLog);
					} catch (Throwable exc) {
						// 发生异常了 在异常处理中set true
						tx.markRollback();
						settleLog.set("isexception", Boolean.TRUE);
						// getMessage can be null, so the exception's toString is used instead to
						// keep the split below safe.
						String message = exc.getMessage() != null ? exc.getMessage() : exc.toString();
						// doProcess throws "<messages>#<settlerecordcount>", so index 0 holds the
						// text and index 1 the count; for example "lock failed\n#12" gives ["lock
						// failed\n", "12"].
						String[] errorMsgArray = message.split("#");
						// 把错误信息放到日志里 方便定位
						if (entryLog != null) {
							if (errorMsgArray.length > 1) {
								entryLog.set("settlerecordcount", errorMsgArray[1]);
							}
							entryLog.set("e_isexception", Boolean.TRUE);
							String errorMsg = errorMsgArray[0];
							// 缩短一下日志里保存的字符串
							entryLog.set("exceptioninfo", errorMsg.substring(0, Math.min(errorMsg.length() - 1, 250)));
							entryLog.set("exceptioninfo_tag", message);
						}
					} finally {
						// 每条规则执行完更新一次日志表头信息
						SettleLogHelper.saveSettleLog4Scheme(settleLog);
					}
				}
			}
		}
		// 更新日志方案执行状态、结束时间
		DynamicObjectCollection entryEntity = settleLog.getDynamicObjectCollection("entryentity");
		// The run is FAILED if any entry row was flagged in the catch above, and DONE otherwise.
		boolean exceptions = entryEntity.stream().anyMatch(row -> row.getBoolean("e_isexception"));
		if (exceptions) {
			settleLog.set("executestatus", SettleLogExecStatusEnum.FAILED.getValue());
		} else {
			settleLog.set("executestatus", SettleLogExecStatusEnum.DONE.getValue());
		}
		settleLog.set("endtime", new Date());
		SettleLogHelper.saveSettleLog4Scheme(settleLog);

		} finally {
			// 方案的互斥锁释放
			MutexLockHelper.batchRelease(scheme.getDataEntityType().getName(), idSet, "settle");
		}

	}

	/**
	 * 执行结算算法，成功、失败记录都写在该日志里
	 *
	 * @param schemeRule 方案明细行
	 * @param orgId      业务组织
	 * @param entryLog   结算日志明细行
	 */
	protected void doProcess(DynamicObject schemeRule, long orgId, DynamicObject entryLog) {
		// 获取方案中配置的规则，生成结算vo
		String timeOrder = schemeRule.getString("timeorder");
		String settleRelation = schemeRule.getString("settlerelation");
		String matchFieldInfo = schemeRule.getString("matchfieldinfo");
		String asstbill = schemeRule.getString("asstbill");
		String mainFilter = schemeRule.getString("mainfilter_tag");
		String asstFilter = schemeRule.getString("asstfilter_tag");
		// 单据排序日期字段，未配置时默认取业务日期
		String mainDateSrc = StringUtils.isEmpty(schemeRule.getString("maindatesrc")) ? "bizdate" : schemeRule.getString("maindatesrc");
		String asstDateSrc = StringUtils.isEmpty(schemeRule.getString("asstdatesrc")) ? "bizdate" : schemeRule.getString("asstdatesrc");

		// 加载单据查询所需字段
		Set<String> mainMatchFields = new HashSet<>(64);
		Set<String> asstMatchFields = new HashSet<>(64);

		List<Map<String, Object>> fieldEntrys = new ArrayList<>(1);
		if (StringUtils.isNotEmpty(matchFieldInfo)) {
			// matchFieldInfo is a JSON list of maps; each map pairs a "mainfield" with an
			// "asstfield". Both names are added to the select sets, and the list itself is later
			// handed to the scheme VO.
			fieldEntrys = SerializationUtils.fromJsonString(matchFieldInfo, List.class);
			for (Map<String, Object> entry : fieldEntrys) {
				String mainField = (String) entry.get("mainfield");
				mainMatchFields.add(mainField);

				String asstField = (String) entry.get("asstfield");
				asstMatchFields.add(asstField);
			}
		}
		// 查询按照哪个日期进行排序
		mainMatchFields.add(mainDateSrc);
		asstMatchFields.add(asstDateSrc);

		String mainExtraSelector = String.join(",", mainMatchFields);
		String asstExtraSelector = String.join(",", asstMatchFields);


		String mainNumber = LoadBillForSettleSchemeHelper.getMainNumber(settleRelation, SettleTypeEnum.MATCH.getValue());
		// The assistant entity number depends on more rule settings than the main one, including
		// the assistant bill choice, time order, org and filter.
		String asstNumber = LoadBillForSettleSchemeHelper.getAsstNumber(settleRelation, SettleTypeEnum.MATCH.getValue(), timeOrder, orgId, asstExtraSelector, asstFilter, asstbill);

		// Feeds both filter builds below, so it affects which bills are loaded on each side.
		boolean isSubmitSettle = getIsSubmitSettleParam(orgId, settleRelation);

		// 构造主、子单据的过滤条件
		QFilter mainQFilter = LoadBillForSettleSchemeHelper.buildQFilter(mainNumber, timeOrder, orgId, mainExtraSelector, mainFilter, isSubmitSettle);
		QFilter asstQFilter = LoadBillForSettleSchemeHelper.buildQFilter(asstNumber, timeOrder, orgId, asstExtraSelector, asstFilter, asstbill, isSubmitSettle);

		String mainSelector = LoadBillForSettleSchemeHelper.buildSelector(mainNumber, timeOrder, orgId, mainExtraSelector, mainFilter);
		String asstSelector = LoadBillForSettleSchemeHelper.buildSelector(asstNumber, timeOrder, orgId, asstExtraSelector, asstFilter, asstbill);

		boolean isLoadPartner = isLoadPartner(settleRelation);

		// Both sides are grouped by the same string key; only keys present on both sides are
		// settled below.
		Map<String, List<LoadBillForSettleSchemeHelper.EntryInfo>> billMainMap = LoadBillForSettleSchemeHelper.getBillMapByAsstactId(mainNumber, mainQFilter, isLoadPartner, timeOrder);
		Map<String, List<LoadBillForSettleSchemeHelper.EntryInfo>> billAsstMap = LoadBillForSettleSchemeHelper.getBillMapByAsstactId(asstNumber, asstQFilter, isLoadPartner, timeOrder);

		// 收集各批次结算的错误信息
		StringBuilder errorMsg = new StringBuilder();
		// If either side has no bills, nothing is settled and errorMsg stays empty, so the method
		// returns without throwing.
		if (billMainMap.size() > 0 && billAsstMap.size() > 0) {

			AbstractSettleTemplate service = getSettleService(settleRelation);
			SettleServiceProxy proxy = new SettleServiceProxy();
			// All template calls below go through this proxy, which is built with entryLog.
			AbstractSettleTemplate serviceProxy = (AbstractSettleTemplate) proxy.createObj(service, entryLog);

			// 构造结算方案VO
			SettleSchemeVO schemeVO = new SettleSchemeVO();
			schemeVO.setSettle(true);
			schemeVO.setSchemeSettle(true);
			schemeVO.setSettleRelation(settleRelation);
			schemeVO.setMatchFieldMap(fieldEntrys);
			// 按主单据类型获取结算参数
			boolean isRecAndPay = "ar_finarbill".equals(mainNumber) || "cas_recbill".equals(mainNumber);
			// 默认为实体结算
			int settleParam = 1;
			if (isRecAndPay) {// 应收侧取应收结算参数，应付侧取应付结算参数
				settleParam = ArApHelper.getArSettleParam(orgId);
			} else if ("ap_finapbill".equals(mainNumber) || "cas_paybill".equals(mainNumber)) {
				settleParam = ArApHelper.getApSettleParam(orgId);
			}
			schemeVO.setSettleEntryParam(settleParam);
			// 应收应付互相结算时，子单据按自身类型获取结算参数
			int asstSettleParam = settleParam;//先默认也是主结算参数相同
			// Only the AR/AP cross relations give the assistant side its own parameter, taken from
			// its own bill type. In every other relation the assistant side reuses the main
			// parameter and no assistant parameter is set on the VO.
			if (SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation)) {
				if ("ar_finarbill".equals(asstNumber)) {
					asstSettleParam = ArApHelper.getArSettleParam(orgId);
				} else if ("ap_finapbill".equals(asstNumber)) {
					asstSettleParam = ArApHelper.getApSettleParam(orgId);
				}
				schemeVO.setAsstSettleEntryParam(asstSettleParam);
			}

			// 单据从数据库加载和结算的单据批次从参数中获取，默认10000
			int settleBatchSize = getSettleBatchSize();
			Set<Object> mainIds = new HashSet<>(settleBatchSize);
			List<Object> mainEntryIds =  new ArrayList<>(settleBatchSize);
			Set<Object> asstIds = new HashSet<>(settleBatchSize);
			List<Object> asstEntryIds =  new ArrayList<>(settleBatchSize);
			// Scratch set for counting distinct bill ids per key group; it is cleared after each
			// side is counted.
			Set<Long> logCount = new HashSet<>();

			for (Map.Entry<String, List<LoadBillForSettleSchemeHelper.EntryInfo>> next : billMainMap.entrySet()) {
				String key = next.getKey();
				List<LoadBillForSettleSchemeHelper.EntryInfo> mainEntryInfos = next.getValue(); // 所有主单据的单据id以及分录id
				if (billAsstMap.get(key) != null) {// 只处理有子数据的
					for (LoadBillForSettleSchemeHelper.EntryInfo entryInfo : mainEntryInfos) {
						// Bills are counted distinctly while entries are counted in full; for
						// example, main entries with bill ids 5, 5 and 7 add 2 to maincount and 3
						// to mainentrycount.
						if (!logCount.contains(entryInfo.getId())){
							logCount.add(entryInfo.getId());
						}
					}
					entryLog.set("maincount", entryLog.getInt("maincount") + logCount.size());
					entryLog.set("mainentrycount", entryLog.getInt("mainentrycount") + mainEntryInfos.size());
					logCount.clear();
					// 所有子单据的分录集合
					List<LoadBillForSettleSchemeHelper.EntryInfo> asstEntryInfos = billAsstMap.get(key); // 所有子单据的单据id以及分录id
					for (LoadBillForSettleSchemeHelper.EntryInfo entryInfo : asstEntryInfos) {
						if (!logCount.contains(entryInfo.getId())){
							logCount.add(entryInfo.getId());
						}
					}
					entryLog.set("asstcount", entryLog.getInt("asstcount") + logCount.size());
					entryLog.set("asstentrycount", entryLog.getInt("asstentrycount") + asstEntryInfos.size());
					logCount.clear();
					// 按照批次大小分批结算
					int batchSize = mainEntryInfos.size();
					for (int i = 0; i < batchSize; i += settleBatchSize) {
						// 分批加载数据
						List<LoadBillForSettleSchemeHelper.EntryInfo> entryInfos = mainEntryInfos.subList(i, Math.min(batchSize, i + settleBatchSize));

						// 加载一批主单据id
						for (LoadBillForSettleSchemeHelper.EntryInfo entryInfo : entryInfos) {
							mainIds.add(entryInfo.getId());
							mainEntryIds.add(entryInfo.getEntryId());
						}

						// 加载一批子单据id
						int asstBatchSize = asstEntryInfos.size();
						// Every main slice is paired with every assistant slice; for example, 3
						// main slices and 2 assistant slices give 6 batch transactions. mainIds
						// stays filled across the inner loop, while asstIds is rebuilt for each
						// assistant slice.
						for (int j = 0; j < asstBatchSize; j += settleBatchSize) {
							List<LoadBillForSettleSchemeHelper.EntryInfo> asstEntryInfoSub = asstEntryInfos.subList(j, Math.min(asstBatchSize, j + settleBatchSize));
							for (LoadBillForSettleSchemeHelper.EntryInfo asstEntryInfo : asstEntryInfoSub) {
								asstIds.add(asstEntryInfo.getId());
								asstEntryIds.add(asstEntryInfo.getEntryId());
							}
							// 每批一个独立事务
							try (TXHandle tx = TX.requiresNew("schemebatchsettle")) {
								try {
									// 对本批主、子单据加互斥锁
									Set<Long> mainIdSet = mainIds.stream().map(v -> (Long) v).collect(Collectors.toSet());
									Set<Long> asstIdSet = asstIds.stream().map(v -> (Long) v).collect(Collectors.toSet());
									CommonSettleServiceHelper.settleAddMutexCtrlInTX(mainIdSet, mainNumber, asstIdSet, asstNumber, false);
									// 加载本批主、子单据
									DynamicObject[] mainBills = LoadBillForSettleSchemeHelper.getBill(mainNumber, mainSelector, mainIds,mainEntryIds);
									DynamicObject[] asstBills = LoadBillForSettleSchemeHelper.getBill(asstNumber, asstSelector, asstIds,asstEntryIds);
									// vo结构中的 Map<Long, Map<String, Object>> mainFieldValueMap是根据本方案需要的字段获取结算单据中的字段值
									schemeVO.setMainFieldValueMap(getMatchFieldMap(mainBills, mainMatchFields, schemeVO, true));
									schemeVO.setAsstFieldValueMap(getMatchFieldMap(asstBills, asstMatchFields, schemeVO, false));
									// 以锁定金额覆盖应收应付单分录的已结算、未结算金额
									processBillAmt(mainBills, asstBills, settleRelation);
									// 模板设置结算方案
									serviceProxy.setScheme(schemeVO);

									// setScheme is called first, so the VOs are built with this
									// batch's field-value maps and parameters.
									List<BillSettleVO> mainListVO = serviceProxy.getMainListVO(mainBills);
									List<BillSettleVO> asstListVO = serviceProxy.getAsstListVO(asstBills);

									// 根据排序日期重新排序
									sortMainOrAsstVO(mainListVO, mainBills, settleParam, mainDateSrc, timeOrder);
									sortMainOrAsstVO(asstListVO, asstBills, asstSettleParam, asstDateSrc, timeOrder);

									//调用模板结算方法
									serviceProxy.settleByVO(mainListVO, asstListVO, schemeVO, SettleTypeEnum.MATCH.getValue());

									//gc
									mainBills = null;
									asstBills = null;
								} catch (Throwable e) {
									// 回滚本批次并记录错误信息
									tx.markRollback();
									String message = e.getMessage() != null ? e.getMessage() : e.toString();
									// Messages are de-duplicated by substring check, so a batch
									// error repeated across many pairs appears only once.
									if (!errorMsg.toString().contains(message)){
										errorMsg.append(message).append('\n');
									}
								}
							}
							// The assistant id buffers are emptied after each assistant slice so
							// the next slice starts empty; the main buffers are emptied only after
							// all assistant slices for this main slice.
							asstIds.clear();
							asstEntryIds.clear();
						}
						mainIds.clear();
						mainEntryIds.clear();
					}
				}
			}
		}

		if (!ObjectUtils.isEmpty(errorMsg)) {
			// The settled record count from entryLog is appended after "#" so that schemeSettle
			// can split it back out into the log row.
			throw new KDBizException(errorMsg.append('#').append(entryLog.getInt("settlerecordcount")).toString());
		}
	}


	/**
	 * 获取是否提交结算参数
	 * 仅 recsettle、appaysettle 两种结算关系读取组织参数
	 */
	private boolean getIsSubmitSettleParam(long orgId, String settleRelation) {
		// The result is true only when the org's parameter is true and the relation is recsettle
		// or appaysettle; every other relation returns false.
		boolean isSubmitSettle = false;
		if ((boolean)isSubmitSettleMaps.get(orgId) && ("recsettle".equals(settleRelation) || "appaysettle".equals(settleRelation))) {
			isSubmitSettle = true;
		}
		return isSubmitSettle;
	}

	private int getSettleBatchSize() {
		String settleBatchSize = StdConfig.get("schemesettle.batchsize");
		// A configured value is parsed as an int, so a non-numeric setting throws
		// NumberFormatException.
		return settleBatchSize == null ? SETTLE_BATCH_SIZE : Integer.parseInt(settleBatchSize);
	}

	/**
	 * 根据日期进行排序
	 * @param vos 结算VO集合
	 * @param dos 结算单据集合
	 * @param settleParam 结算参数 1-实体结算 2-计划结算
	 * @param dateSrc 排序字段名
	 * @param timeOrder 排序类型，正序、倒序
	 */
	private void sortMainOrAsstVO(List<BillSettleVO> vos, DynamicObject[] dos, int settleParam, String dateSrc, String timeOrder) {
		// 分录id与排序日期的映射
		Map<Long, Date> dateMap = getDateMapOfEntryId(dos, settleParam, dateSrc);
		vos.forEach(v -> {
			Long entryId = v.getEntryId();
			// VOs whose entry id has no date in the map get the current time, so in ascending
			// order they sort after dated entries.
			v.setSortDate(dateMap.get(entryId) != null ? dateMap.get(entryId) : new Date()); //取不到日期时用当前日期
		});

		// 单据排序
		vos.sort((o1, o2) -> {
			if ("asc".equals(timeOrder)) {
				return o1.getSortDate().compareTo(o2.getSortDate());
			} else {
				return o2.getSortDate().compareTo(o1.getSortDate());
			}
		});
	}


	/**
	 * 获取分录id和排序日期的映射
	 *
	 * @param mains       主单据
	 * @param settleParam 结算参数 1-实体结算 2-计划结算
	 * @param dateSrc     排序日期字段配置 有可能是表头字段，也有可能是分录字段
	 */
	private Map<Long, Date> getDateMapOfEntryId(DynamicObject[] mains, int settleParam, String dateSrc) {
		// The first bill's entity decides the entry keys for the whole array, so the array must be
		// non-empty and of a single type.
		String entityName = mains[0].getDataEntityType().getName();
		Map<Long, Date> dateMap;
		switch (entityName) {
			case "ar_finarbill":
				// AR bills keep detail rows in "entry" and AP bills in "detailentry", and both use
				// "planentity" for plan rows. Every other type is handled as a receipt or payment
				// bill with "entry".
				dateMap = resolveArAndApDateMap(mains, settleParam, dateSrc, "entry", "planentity");
				break;
			case "ap_finapbill":
				dateMap = resolveArAndApDateMap(mains, settleParam, dateSrc, "detailentry", "planentity");
				break;
			default:
				dateMap = resolveRecAndPayDateMap(mains, dateSrc, "entry");
				break;
		}
		return dateMap;
	}

	/**
	 * 处理应收应付获取日期MAP，针对的是未结算金额不为0的才需要加载进来
	 * @param mains 主单
	 * @param settleParam 结算参数 1-实体结算 2-计划结算
	 * @param dateSrc 排序日期字段配置 有可能是表头字段，也有可能是分录字段
	 * @param entryName 加载的单据分录key
	 */
	private Map<Long, Date> resolveArAndApDateMap(DynamicObject[] mains, int settleParam, String dateSrc, String... entryName) {
		Map<Long, Date> dateMap = new HashMap<>(8);
		// A dotted source such as "entry.duedate" becomes "duedate" read from each entry row,
		// while an undotted one such as "bizdate" is read from the bill header.
		boolean isEntry = dateSrc.contains(".");
		if (isEntry){
			dateSrc = dateSrc.split("\\.")[1];
		}
		// 应收应付单分录的key 不一样
		String detailentry = entryName[entryName_ZERO];
		String planentry = entryName[entryName_ONE];

		// A parameter of 1 maps detail entry ids; any other value maps plan entry ids, matching
		// the ids the VOs carry under plan settlement.
		if (1 == settleParam) {//实体结算
			for (DynamicObject main : mains) {
				DynamicObjectCollection mainEntrys = main.getDynamicObjectCollection(detailentry);
				for (DynamicObject mainEntry : mainEntrys) {
					// 应收应付单对应的未结算金额没有根据公共属性定义字段，所以写死字段
					String unsettleamt = "e_unsettleamt";
					// AP detail rows name the unsettled amount "unsettleamt" and AR rows
					// "e_unsettleamt"; the key of the entry collection tells the two apart.
					if ("detailentry".equals(detailentry)) {
						unsettleamt = "unsettleamt";
					}
					BigDecimal unSettleAmt = mainEntry.getBigDecimal(unsettleamt);
					// Only rows with a non-zero unsettled amount get a date; the other rows fall
					// back to the current time in sortMainOrAsstVO.
					if (unSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
						dateMap.put(mainEntry.getLong("id"), isEntry ? mainEntry.getDate(dateSrc) :main.getDate(dateSrc));
					}
				}
			}
		} else {
			for (DynamicObject main : mains) {
				DynamicObjectCollection mainEntrys = main.getDynamicObjectCollection(planentry);
				for (DynamicObject planEntry : mainEntrys) {
					BigDecimal unSettleAmt = planEntry.getBigDecimal("unplansettleamt");
					if (unSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
						dateMap.put(planEntry.getLong("id"), isEntry ? planEntry.getDate(dateSrc) :main.getDate(dateSrc));
					}
				}
			}
		}
		return dateMap;
	}

	/**
	 * 处理收付款单获取日期MAP，针对的是未结算金额不为0的才需要加载进来
	 *
	 * @param mains       主单
	 * @param dateSrc     排序日期字段配置 有可能是表头字段，也有可能是分录字段
	 * @param entryName   加载的单据分录key
	 */
	private Map<Long, Date> resolveRecAndPayDateMap(DynamicObject[] mains, String dateSrc, String... entryName) {
		Map<Long, Date> dateMap = new HashMap<>(8);
		boolean isEntry = dateSrc.contains(".");
		if (isEntry){
			dateSrc = dateSrc.split("\\.")[1];
		}
		// 收付款单分录的key 是相同的
		String entry = entryName[entryName_ZERO];

		for (DynamicObject main : mains) {
			DynamicObjectCollection asstEntrys = main.getDynamicObjectCollection(entry);
			for (DynamicObject asstEntry : asstEntrys) {
				// 收付款单对应的未结算金额写死字段
				BigDecimal unSettleAmt = asstEntry.getBigDecimal("e_unsettledamt");
				if (unSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
					dateMap.put(asstEntry.getLong("id"), isEntry ? asstEntry.getDate(dateSrc) :main.getDate(dateSrc));
				}
			}
		}
		return dateMap;
	}


	/**
	 * 以锁定金额覆盖应收应付单的已结算、未结算金额
	 * @param mains 主单
	 * @param assts 从单
	 * @param settleRelation 结算关系
	 */
	protected void processBillAmt(DynamicObject[] mains, DynamicObject[] assts, String settleRelation) {
		// Each side's type is taken from its first bill, and bills of types other than AR or AP
		// are left unchanged.
		String mainEntityName = mains[0].getDataEntityType().getName();
		String asstEntityName = assts[0].getDataEntityType().getName();
		if ("ap_finapbill".equals(mainEntityName)) {
			processApBillAmt(mains);
		} else if ("ar_finarbill".equals(mainEntityName)) {
			processArBillAmt(mains);
		}
		if ("ap_finapbill".equals(asstEntityName)) {
			processApBillAmt(assts);
		} else if ("ar_finarbill".equals(asstEntityName)) {
			processArBillAmt(assts);
		}
	}


	/**
	 * 以锁定金额覆盖应付单明细分录及计划分录的已结算、未结算金额
	 *
	 * @param objs 结算单据
	 */
	protected void processApBillAmt(DynamicObject[] objs) {
		for (DynamicObject obj : objs) {
			DynamicObjectCollection entrys = obj.getDynamicObjectCollection("detailentry");
			for (DynamicObject entry : entrys) {
				// The settled amount takes the locked amount and the unsettled amount takes the
				// unlocked amount on the in-memory objects; later steps in the same batch read
				// these replaced values.
				entry.set("settledamt", entry.get("lockedamt"));
				entry.set("unsettleamt", entry.get("unlockamt"));
			}
			DynamicObjectCollection planEntrys = obj.getDynamicObjectCollection("planentity");
			for (DynamicObject entry : planEntrys) {
				entry.set("plansettledamt", entry.get("planlockedamt"));
				entry.set("unplansettleamt", entry.get("unplanlockamt"));
			}
		}
	}

	/**
	 * 以锁定金额覆盖应收单明细分录及计划分录的已结算、未结算金额
	 *
	 * @param objs 结算单据
	 */
	protected void processArBillAmt(DynamicObject[] objs) {
		for (DynamicObject obj : objs) {
			DynamicObjectCollection entrys = obj.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entrys) {
				entry.set("e_settledamt", entry.get("e_lockedamt"));
				entry.set("e_unsettleamt", entry.get("e_unlockamt"));
			}
			DynamicObjectCollection planEntrys = obj.getDynamicObjectCollection("planentity");
			for (DynamicObject entry : planEntrys) {
				entry.set("plansettledamt", entry.get("planlockedamt"));
				entry.set("unplansettleamt", entry.get("unplanlockamt"));
			}
		}
	}


	/**
	 * 是否加载反向主体
	 */
	private boolean isLoadPartner(String settleRelation) {
		boolean result = false;
		// Only the four AR/AP and receipt/payment cross relations load bills by the partner party.
		if (SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation) ||
				SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation) ||
				SettleRelationEnum.PAYRECSETTLE.getValue().equals(settleRelation) ||
				SettleRelationEnum.RECPAYSETTLE.getValue().equals(settleRelation)
		) {
			result = true;
		}
		return result;
	}


	/**
	 * 获得结算服务
	 */
	protected abstract AbstractSettleTemplate getSettleService(String settleRelation);

	/**
	 * 获取方案结算日志实体
	 */
	protected abstract String getSettleLogEntity();

	/**
	 * 获取本次结算需要匹配的字段以及相应数据
	 *
	 * @param objs        数据
	 * @param matchFields 匹配的字段
	 * @param schemeVO    方案vo用于取分录字段的取值逻辑
	 * @param isMain      是否是加载主单据的字段信息
	 */
	private Map<Long, Map<String, Object>> getMatchFieldMap(DynamicObject[] objs, Set<String> matchFields, SettleSchemeVO schemeVO, boolean isMain) {
		// Returns null only when matchFields is null; doProcess always passes non-null sets.
		Map<Long, Map<String, Object>> map = null;
		if (matchFields != null) {
			map = new HashMap<>();
			// 计划加载分录
			boolean isPlanSettle = schemeVO.getSettleEntryParam() == 2;
			String settleRelation = schemeVO.getSettleRelation();
			// 应收应付互相结算时，子单据按子单据的结算参数确定加载哪个分录
			if (!isMain && (SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation) ||
					SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation))
			) {
				// In AR/AP cross relations the assistant side chooses plan or detail entries by
				// its own parameter rather than the main one.
				isPlanSettle = schemeVO.getAsstSettleEntryParam() == 2;
			}
			for (DynamicObject obj : objs) {
				EntityType dataEntityType = (EntityType) obj.getDataEntityType();
				List<EntryEntityDto> entryEntities = EntityTypeUtil.getEntryEntities(dataEntityType);
				// The default entry key is the second entry entity in the list EntityTypeUtil
				// returns. Under plan settlement it is replaced by the first entry key containing
				// "plan".
				String entryKey = entryEntities.get(1).getKey();

				// 如果是计划结算，获取计划分录的key，实体结算的分录就是默认的第二个分录
				if (isPlanSettle) {
					for (EntryEntityDto entryDto : entryEntities) {
						if (entryDto.getKey().contains("plan")) {
							entryKey = entryDto.getKey();
							break;
						}
					}
				}

				DynamicObjectCollection entrys = obj.getDynamicObjectCollection(entryKey);

				// 对每个单据分录进行数据提取
				for (DynamicObject entry : entrys) {
					Map<String, Object> plainDataMap = new HashMap<>();
					for (String fieldName : matchFields) {
						// A field prefixed with the entry key is read from the entry row after the
						// prefix and its separator are dropped; for example, with key "entry",
						// "entry.material" reads entry.get("material"). Any other field is read
						// from the header.
						if (fieldName.startsWith(entryKey)) {
							plainDataMap.put(fieldName, entry.get(fieldName.substring(entryKey.length() + 1)));
						} else {
							plainDataMap.put(fieldName, obj.get(fieldName));
						}
					}
					// 分录id为key，将所有该单据的信息放到map中
					map.put(entry.getLong("id"), plainDataMap);
				}
			}
		}
		return map;
	}


	private boolean isSettleSelf(String settleRelation) {
		// True for the six relations that settle a bill type against itself or handle transfers.
		return SettleRelationEnum.APSELF.getValue().equals(settleRelation)
				|| SettleRelationEnum.PAYTRANS.getValue().equals(settleRelation)
				|| SettleRelationEnum.ARSELF.getValue().equals(settleRelation)
				|| SettleRelationEnum.ARTRANSFER.getValue().equals(settleRelation)
				|| SettleRelationEnum.PAYSELF.getValue().equals(settleRelation)
				|| SettleRelationEnum.RECSELF.getValue().equals(settleRelation);
	}


	/**
	 * 汇总所有单据id
	 */
	private Set<Long> getBillIdSet(Map<String, List<LoadBillForSettleSchemeHelper.EntryInfo>> billMap) {
		// Gathers the distinct bill ids across all key groups; the group keys themselves are not
		// needed for the result.
		Set<Long> billIdSet = new HashSet<>(8);
		Iterator<Map.Entry<String, List<LoadBillForSettleSchemeHelper.EntryInfo>>> it = billMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, List<LoadBillForSettleSchemeHelper.EntryInfo>> next = it.next();
			String key = next.getKey();
			List<LoadBillForSettleSchemeHelper.EntryInfo> value = next.getValue();
			for (LoadBillForSettleSchemeHelper.EntryInfo entryInfo : value) {
				billIdSet.add(entryInfo.getId());
			}
		}
		return billIdSet;
	}

}
