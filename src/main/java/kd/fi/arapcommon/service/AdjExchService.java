/*
 * Creates, validates and cancels exchange-adjustment records for one side of the ledger. The side
 * is receivable when the service is built with "ar" and payable otherwise, and each side has its
 * own record entity and an "AR"/"AP" bizsystem marker. Opening records come from the init form
 * model, one per participating organization. Period records are created when an organization
 * closes or reopens a period. Before saving, validateAdjExchRecord looks up the record for the
 * same organization, period and side, and cancelling runs cancelAdjValidate for messages before
 * cancelAdj removes bills, journals and the record.
 */
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.PeriodHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.service.adjustexch.AdjustExchHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 创建调汇记录
 */
public class AdjExchService {

	/**
	 * 日志
	 */
	protected static Log logger = LogFactory.getLog(AdjExchService.class);

	/**
	 * 应用名称
	 */
	private String appName;

	/**
	 * 期初
	 */
	private String beforePeriod = String.format(ResManager.loadKDString("期初", "AdjExchService_0", "fi-arapcommon"));


	/**
	 * 应付是否参与期初调汇参数
	 */
	public static final String AP_PARAMKEY = "ap_031";

	/**
	 * 应收是否参与期初调汇参数
	 */
	public static final String AR_PARAMKEY = "ar_031";

	/**
	 * Leaves appName null, so isAr returns false and every method works on the payable entities.
	 */
	public AdjExchService() {

	}

	public AdjExchService(String appName) {
		this.appName = appName;
	}

	/**
	 * 应收
	 */
	private boolean isAr()
    {
        // Exact, case-sensitive match; any other value, including null, selects the payable side.
        return "ar".equals(appName);
    }

	/**
	 * 生成期初调汇单（更新）
	 *
	 * @return 不参与调汇的组织名称
	 */
	public StringBuffer insertAdjExchRecord(IDataModel m) {
		// 获取组织
		DynamicObjectCollection orgInfos = (DynamicObjectCollection) m.getValue("orgs");
		// 调汇单集合
		List<DynamicObject> adjExchRecords = new LinkedList<>();
		// Collects the names of organizations that do not take part in opening adjustment, each
		// followed by a newline, and returns them to the caller.
		StringBuffer tips = new StringBuffer();
		List<Long> orgIds = new ArrayList<>(8);
		for (DynamicObject orgBaseData : orgInfos) {
			DynamicObject org = orgBaseData.getDynamicObject("fbasedataid");
			Long orgId = (Long) org.getPkValue();
			orgIds.add(orgId);
		}
		// One batch parameter lookup for all selected organizations instead of one query per
		// organization in the loop below.
		Map<Long, Boolean> orgAndParamMap = getIsParticipateInAdjExchMap(orgIds);
		Set<Long> oldDataIds = new HashSet<>(orgInfos.size());
		for (DynamicObject orgBaseData : orgInfos) {
			DynamicObject org = orgBaseData.getDynamicObject("fbasedataid");
			Long orgId = (Long) org.getPkValue();
			// A null value, for an organization absent from the parameter map, counts as not
			// participating, so the organization's name goes into tips.
			Boolean IsParticipateInAdjExch = orgAndParamMap.get(orgId);
			// 判断是否参与调汇
			if (IsParticipateInAdjExch != null && IsParticipateInAdjExch) {
				// Opening records set no period, so validateAdjExchRecord is called with isPeriod
				// true and searches with period id 0.
				DynamicObject adjExchRecord = BusinessDataServiceHelper.newDynamicObject(isAr() ? "ar_adjustexch" : "ap_adjustexch");
				adjExchRecord.set("org", org);
				// 期初本位币
				adjExchRecord.set("basecurrency", isAr() ? m.getValue("currency") : m.getValue("standardcurrency"));
				// 汇率表
				adjExchRecord.set("exratetable", m.getValue("exratetable"));
				// 是否已调汇
				adjExchRecord.set("isadjexch", false);
				// 列表显示期间
				adjExchRecord.set("isperiod", true);
				// The list shows the localized opening label instead of a period name.
				adjExchRecord.set("listperiod", beforePeriod);
				// 调汇日期
				DynamicObject startperiod = (DynamicObject) m.getValue("startperiod");
				if (startperiod != null) {
					// Derived from the begin date of the start period; when the model has no start
					// period the adjustment date stays unset.
					Date adjExchDate = DateUtils.getLastDay(startperiod.getDate("begindate"), 1);
					adjExchRecord.set("adjexchdate", adjExchDate);
				}
				if (isAr()) {
					adjExchRecord.set("bizsystem", "AR");
				} else {
					adjExchRecord.set("bizsystem", "AP");
				}
				// True only when a record with the same currency and rate table exists, and then
				// nothing new is queued; a mismatched existing record has its id put into
				// oldDataIds and a replacement is queued.
				Boolean isExist = validateAdjExchRecord(adjExchRecord, true, oldDataIds);
				if (!isExist) {
					adjExchRecords.add(adjExchRecord);
				}
			} else {
				tips.append(org.getString("name"));
				tips.append('\n');
			}
		}
		// Mismatched opening records are deleted, with the ishasright option set, before the new
		// ones are saved.
		if (EmptyUtils.isNotEmpty(oldDataIds)) {
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", "true");
			OperationResult deleteResult = OperationServiceHelper.executeOperate("delete",
					isAr() ? "ar_adjustexch" : "ap_adjustexch", (Object[]) oldDataIds.toArray(new Long[0]), option);
			if (!deleteResult.isSuccess()) {
				logger.info("------insertAdjExchRecord:operationResult.Message------" + deleteResult.getMessage());
				OperationHelper.assertResult(deleteResult);
			}
		}
		// Runs even when no record was queued.
		SaveServiceHelper.save(adjExchRecords.toArray(new DynamicObject[0]));
		return tips;
	}


	/**
	 * 校验调汇记录是否已存在
	 * 已存在但本位币或汇率表不同的记录加入oldDataIds
	 *
	 * @param adjExchRecord 调汇记录
	 * @return 是否存在本位币和汇率表相同的调汇记录
	 */
	public Boolean validateAdjExchRecord(DynamicObject adjExchRecord, boolean isPeriod, Set<Long> oldDataIds) {
		// Stays false when no record exists or when the currency or rate table differ.
		Boolean key = false;
		DynamicObject org = adjExchRecord.getDynamicObject("org");
		Long periodId = 0L;
		// Period records must carry a period; opening records are matched against period id 0.
		if (!isPeriod) {
			periodId = (Long) adjExchRecord.getDynamicObject("period").getPkValue();
		}
		QFilter filter = new QFilter("org", "=", org.get("id"));
		QFilter periodfilter = new QFilter("period", "=", periodId);
		QFilter bizsystemfilter = new QFilter("bizsystem", "=", isAr() ? "AR" : "AP");
		DynamicObject validateData = BusinessDataServiceHelper.loadSingle(isAr() ? "ar_adjustexch" : "ap_adjustexch",
				"id,basecurrency,exratetable,isadjexch", new QFilter[]{filter, periodfilter, bizsystemfilter});
		if (EmptyUtils.isEmpty(validateData)) {
			return key;
		}

		// An existing record that is already adjusted blocks regeneration with a business
		// exception naming the organization, before any comparison is made.
		if (validateData.getBoolean("isadjexch")) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("组织：%s已调汇，请取消调汇后重试。", "AdjExchService_1", "fi-arapcommon", new Object[]{org.getString("name")})));
		}

		// Compares primary keys as strings, so both records need a base currency and a rate table.
		// Example: existing currency key 1 and table 5 against new 1 and 5 gives true; table 6
		// gives false and queues the old id.
		if (validateData.getDynamicObject("basecurrency").getPkValue().toString()
				.equals(adjExchRecord.getDynamicObject("basecurrency").getPkValue().toString()) && validateData
				.getDynamicObject("exratetable").getPkValue().toString()
				.equals(adjExchRecord.getDynamicObject("exratetable").getPkValue().toString())) {
			key = true;
		}
		if (!key) {
			oldDataIds.add(validateData.getLong("id"));
		}
		return key;
	}

	/**
	 * 生成调汇单(期间)
	 * 调汇单据唯一性：含期间调汇的期初调汇和start调汇
	 *
	 * @param isInitClose 单据是否关账
	 */
	public void insertAdjExchRecord(DynamicObject info, Boolean isInitClose) {
		// A one-element array so the same value can be passed straight to SaveServiceHelper.save.
		DynamicObject[] adjExchRecord = new DynamicObject[1];
		adjExchRecord[0] = BusinessDataServiceHelper.newDynamicObject(isAr() ? "ar_adjustexch" : "ap_adjustexch");
		adjExchRecord[0].set("org", info.getDynamicObject("org"));
		// 期初本位币
		adjExchRecord[0].set("basecurrency", info.getDynamicObject("standardcurrency"));
		// 汇率表
		adjExchRecord[0].set("exratetable", info.getDynamicObject("exratetable"));
		// 是否调汇
		adjExchRecord[0].set("isadjexch", false);
		// 列表显示期间
		adjExchRecord[0].set("isperiod", false);
		// 关账调汇
		if (isInitClose) {
			// On closing, the record is for the current period of the init data.
			adjExchRecord[0].set("period", info.getDynamicObject("curperiod"));
		}
		// 反关账调汇
		else {
			// On reopening, the record belongs to the period after the current one, looked up from
			// its id.
			adjExchRecord[0].set("period", PeriodHelper.getNextPeriod((Long) info.getDynamicObject("curperiod").getPkValue()));
		}
		adjExchRecord[0].set("listperiod", adjExchRecord[0].getDynamicObject("period").getString("name"));
		if (isAr()) {
			adjExchRecord[0].set("bizsystem", "AR");
		} else {
			adjExchRecord[0].set("bizsystem", "AP");
		}
		// The set of mismatched ids is created here and not read afterwards, so only the presence
		// of a matching record decides whether to save.
		if (!validateAdjExchRecord(adjExchRecord[0], false, new HashSet<>(8))) {
			SaveServiceHelper.save(adjExchRecord);
		}
	}


	/**
	 * 校验是否能取消调汇(包括期初调汇单、start调汇单),反关账不校验期初
	 *
	 * @param org    组织
	 * @param period 期间
	 */
	public List<String> cancelAdjValidate(DynamicObject org, DynamicObject period) {
		return cancelAdjValidate(org, period, false);
	}

	/**
	 * 校验是否能取消调汇(包括期初调汇单、start调汇单),反关账不校验期初
	 *
	 * @param org    组织
	 * @param period 期间
	 * @param isAntiInit true:反期初，false:其他
	 */
	public List<String> cancelAdjValidate(DynamicObject org, DynamicObject period, boolean isAntiInit) {
		List<String> errorMessageList = new ArrayList<>(8);
		// A null period stands for the opening record and is logged as "0L".
		logger.info("校验的组织：%s，期间id:%s, 期间名：%s", org.getString("name"),
				EmptyUtils.isEmpty(period) ? "0L" : period.get("id"), EmptyUtils.isEmpty(period) ? "0L" : period.getString("name"));
		QFilter filter = new QFilter("org", "=", org.get("id"));
		QFilter periodfilter = new QFilter("period", "=", EmptyUtils.isEmpty(period) ? 0L : period.get("id"));
		QFilter bizSystemfilter = new QFilter("bizsystem", "=", isAr() ? "AR" : "AP");
		DynamicObject adjExchRecord = BusinessDataServiceHelper.loadSingle(isAr() ? "ar_adjustexch" : "ap_adjustexch",
				"listperiod,isadjexch", new QFilter[]{filter, periodfilter, bizSystemfilter});
		//如果不存在调汇单，返回空的list
		if (EmptyUtils.isEmpty(adjExchRecord)) {
			// An empty list means cancelling is allowed; it is returned both when no record exists
			// and, below, when the record is not yet adjusted.
			return errorMessageList;
		}
		Boolean isAdjExch = adjExchRecord.getBoolean("isadjexch");
		//如果没有调汇，返回空的list
		if (!isAdjExch) {
			return errorMessageList;
		}

		QFilter isAdjExchFilter = new QFilter("isadjexch", "=", true);

		// The organization's init data supplies the current period used by the checks below.
		DynamicObject initData = BusinessDataServiceHelper.loadSingle(isAr() ? "ar_init" : "ap_init", getSelectors(), filter.toArray());

		// Finds the adjusted record with the highest period for this organization and side, by
		// sorting descending with a limit of one.
		DynamicObject[] lastPeriod = BusinessDataServiceHelper.load(isAr() ? "ar_adjustexch":"ap_adjustexch", "org,period",
				new QFilter[] {filter,isAdjExchFilter,bizSystemfilter}, "period desc", 1);
		if(EmptyUtils.isEmpty(lastPeriod)){
			return errorMessageList;
		}
		DynamicObject lastPeriodDO = lastPeriod[0].getDynamicObject("period");

		// 调汇期间为期初
		if(EmptyUtils.isEmpty(period)) {
			if(isAntiInit) {
				// When reversing init, cancelling the opening record is refused only if the latest
				// adjusted period exists and is not the init's current period.
				if(EmptyUtils.isNotEmpty(lastPeriodDO) && !PeriodHelper.identical(lastPeriodDO,
						initData.getDynamicObject("curperiod"))){
					errorMessageList.add(String.format(ResManager.loadKDString("存在其他期间调汇单时，不能取消期初调汇；", "AdjExchService_2", "fi-arapcommon")));
				}
			}// 关期初取消期 有期间调汇单一定大于期间调汇
			else if(EmptyUtils.isNotEmpty(lastPeriodDO)) {
				// Outside init reversal, any latest adjusted record with a period blocks
				// cancelling the opening record.
				errorMessageList.add(String.format(ResManager.loadKDString("存在其他期间调汇单时，不能取消期初调汇；", "AdjExchService_2", "fi-arapcommon")));
			}
		}// 调汇期间不为 期初
		else {
			// 如果调汇期间不能小于等于当前期间
			Boolean isAfterCurrentPeriod = PeriodHelper.before(period, initData.getDynamicObject("curperiod"));
			// PeriodHelper.before checks whether the given period comes before the init's current
			// period; if so, the closed-period message is added.
			if (isAfterCurrentPeriod) {
				errorMessageList.add(String.format(ResManager.loadKDString("已结账期间下的调汇单不可取消。", "AdjExchService_3", "fi-arapcommon")));
			}

			// Cancelling must start from the latest adjusted period; for example, with adjusted
			// periods 3 and 4, asking to cancel 3 adds this message.
			if(!PeriodHelper.identical(period, lastPeriodDO)){
				errorMessageList.add(String.format(ResManager.loadKDString("取消调汇要按期间从后往前依次取消；", "AdjExchService_4", "fi-arapcommon")));
			}
		}

		// Independent of the checks above: adjustment bills of the same organization, side and
		// period (0 for opening) that already have vouchers add one more message, and all messages
		// are collected rather than stopping at the first.
		QFilter orgFilter = new QFilter("org", "=", org.getPkValue()).and(new QFilter("bizsystem", "=", isAr() ?"AR":"AP"));
		QFilter dateFilter = new QFilter("period", "=", EmptyUtils.isEmpty(period) ? 0L : period.getPkValue());
		QFilter isVoucherFilter = new QFilter("isvoucher", "=", true);

		boolean isVoucherAdjExchBillTap = QueryServiceHelper.exists(isAr() ? "ar_adjustexchbill" : "ap_adjexchbill", new QFilter[]{
				orgFilter, dateFilter, isVoucherFilter});

		if (isVoucherAdjExchBillTap) {
			errorMessageList.add(String.format(ResManager.loadKDString("存在已生成凭证的调汇单，请删除后重试。", "AdjExchService_5", "fi-arapcommon")));
		}
		return errorMessageList;
	}


	/**
	 * 组织是否相调汇参数
	 *
	 * @param orgIds 需要查询的组织的orgIds
	 */
	public Map<Long, Boolean> getIsParticipateInAdjExchMap(List<Long> orgIds) {
		// The flag chooses between receivable and payable parameters, together with the key ar_031
		// or ap_031.
		Map<Long, Object> appParameter = SystemParameterHelper.batchGetAppParameter(isAr(), orgIds, isAr() ? AR_PARAMKEY : AP_PARAMKEY);
		Map<Long, Boolean> isParticipateInAdjExchMap = new HashMap<>(appParameter.size());
		for (Map.Entry<Long, Object> entryMap : appParameter.entrySet()) {
			// Each parameter value is cast to Boolean; organizations missing from the returned
			// parameter map are missing here too.
			isParticipateInAdjExchMap.put(entryMap.getKey(), (Boolean) entryMap.getValue());
		}
		return isParticipateInAdjExchMap;
	}

	/**
	 * 组织是否相调汇参数
	 * 每次调用单独查询一次，循环中宜使用批量方法
	 */
	public Boolean getIsParticipateInAdjExch(Long orgId) {
		// One query per call; for many organizations the batch method above avoids repeated
		// lookups.
		return isAr() ? (Boolean) SystemParameterHelper.getARAppParameter(orgId, AdjExchService.AR_PARAMKEY) :
				(Boolean) SystemParameterHelper.getAPAppParameter(orgId, AdjExchService.AP_PARAMKEY);
	}

	/**
	 * 取消调汇单
	 *
	 * @param org         组织
	 * @param period      期间
	 * @param isAdjExch true:保留调汇记录并将调汇标识改为否，false:删除调汇记录
	 */
	public void cancelAdj(DynamicObject org, DynamicObject period, Boolean isAdjExch) {
		logger.info("删除的组织：%s，期间id：%s，期间名称：%s，是否删调汇记录：%s", org.getString("name"), EmptyUtils.isEmpty(period) ? "0L" : period.getPkValue(),
				EmptyUtils.isEmpty(period) ? "0L" : period.getString("name"), isAdjExch);
		QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
		QFilter bizFilter = new QFilter("bizsystem", "=", isAr() ? "AR" : "AP");
		QFilter periodFilter = new QFilter("period", "=", EmptyUtils.isEmpty(period) ? 0L : period.getPkValue());
		// All adjustment bills of the organization, side and period are removed first, whether the
		// record is later deleted or reset.
		DynamicObject[] adjExchBill = BusinessDataServiceHelper.load(isAr() ? "ar_adjustexchbill" : "ap_adjexchbill",
				"id", new QFilter[]{orgFilter, bizFilter, periodFilter});
		if (EmptyUtils.isNotEmpty(adjExchBill)) {
			Long[] adjExchBillIds = Arrays.stream(adjExchBill).map(bill -> bill.getLong("id")).toArray(Long[]::new);
			// The bills' journals are deleted before the bills themselves, through the bill entity
			// name for the side.
			JournalService journalService = new JournalService();
			journalService.deleteJournals(AdjustExchHelper.getAdjExchBillEntityName(isAr()), adjExchBillIds);
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", "true");
			OperationResult deleteResult = OperationServiceHelper.executeOperate("delete",
					AdjustExchHelper.getAdjExchBillEntityName(isAr()), adjExchBillIds, option);
			if (!deleteResult.isSuccess()) {
				// 调汇单删除失败
				logger.info("------adjexchbill:operationResult.Message------" + deleteResult.getMessage());
				OperationHelper.assertResult(deleteResult);
			}
		}
		DynamicObject adjExchRecord = BusinessDataServiceHelper.loadSingle(isAr() ? "ar_adjustexch" : "ap_adjustexch",
				"id,isadjexch,gainloss,adjexchmode", new QFilter[]{orgFilter, bizFilter, periodFilter});
		// When isAdjExch is false the record itself is deleted; when true it is kept and reset
		// below.
		if(!isAdjExch){
			if (EmptyUtils.isNotEmpty(adjExchRecord)) {
				OperateOption option = OperateOption.create();
				option.setVariableValue("ishasright", "true");
				OperationResult deleteResult = OperationServiceHelper.executeOperate("delete",
						isAr() ? "ar_adjustexch" : "ap_adjustexch", new Long[]{adjExchRecord.getLong("id")}, option);
				if (!deleteResult.isSuccess()) {
					// 调汇结果集有误
					logger.info("------adjustexch:deleteResult.Message------" + deleteResult.getMessage());
					OperationHelper.assertResult(deleteResult);
				}
			}
		} else {
			if (EmptyUtils.isNotEmpty(adjExchRecord)) {
				// Resetting clears the adjusted flag, sets gain/loss to zero and clears the
				// adjustment mode, so validateAdjExchRecord no longer throws for this record.
				adjExchRecord.set("isadjexch", false);
				adjExchRecord.set("gainloss", BigDecimal.ZERO);
				adjExchRecord.set("adjexchmode", null);
				SaveServiceHelper.update(adjExchRecord);
			}
		}
	}

	/**
	 * 生成调汇记录需要查询的字段
	 */
	private String getSelectors() {
		// Fields read from ar_init or ap_init in cancelAdjValidate, where only curperiod is used.
		List<String> selectors = new ArrayList<>();
		selectors.add("id");
		selectors.add("standardcurrency");
		selectors.add("exratetable");
		selectors.add("isfinishinit");
		selectors.add("startperiod");
		selectors.add("curperiod");
		return String.join(",", selectors);
	}

	/**
	 * 获取期初信息中的组织id
	 *
	 * @param infos 期初信息
	 */
	public List<Long> getOrgIds(DynamicObject[] infos) {
		// Keeps the order of infos, duplicates included; each info must have an org.
		List<Long> orgIds = new ArrayList<>(8);
		for (DynamicObject info : infos) {
			Long orgId = (Long) info.getDynamicObject("org").getPkValue();
			orgIds.add(orgId);
		}
		return orgIds;
	}

}
