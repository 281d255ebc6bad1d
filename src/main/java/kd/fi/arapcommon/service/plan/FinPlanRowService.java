/*
 * Builds settlement plan rows, each an amount and a due date, for receivable and payable bills
 * from the bill's condition. It first picks a base date, then lets a PlanRowDataCalculator bean
 * split the amount and turns its maps into PlanRow objects. The base date comes from the
 * ConditionSetting whose alias matches the condition's calculate time. That date is read from the
 * bill itself, from its direct source bills, or from bills found by tracing the conversion chain,
 * with the business date as the fallback. A business bill, a bill with no condition, or an empty
 * calculator result gets one default row holding the full amount and the bill's due date.
 */
package kd.fi.arapcommon.service.plan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.arapcommon.dev.BeanFactory;

/**
 * 单据计划数据计算服务
 * 
 * 通过单据id,单据标识,付款条件,底层单(据)关联等数据完成对计划的数据
 */
@Deprecated
public class FinPlanRowService {

	/**
	 * 条件缓存
	 */
	private final Map<Long, String> conditionCache = new HashMap<>(2);

	/**
	 * 获取结算计划列表
	 */
	@Deprecated
	public List<PlanRow> calculatePlanRows(DynamicObject bill) {
		// Business bills always get the single default row and are never split by condition.
		String entityKey = bill.getDataEntityType().getName();
		if ("ar_busbill".equals(entityKey) || "ap_busbill".equals(entityKey)) {
			// 业务单据的结算计划不能由该方法获取
			return createDefaultPlanRows(bill);
		}
		DynamicObject condition = getCondition(bill);
		if (condition == null) {
			return createDefaultPlanRows(bill);
		}
		// 缺少条件账期日,【计算时间】字段处为空,可取单据【日期】该账期计算的基准日
		Date basicDate = getBasicDate(bill);
		// Two decimal places are used unless the bill's currency supplies its own amount
		// precision.
		int precision = 2;
		DynamicObject currency = bill.getDynamicObject("currency");
		if (!ObjectUtils.isEmpty(currency)) {
			precision = currency.getInt("amtprecision");
		}
		List<PlanRow> planRows = getPlanData(getCondition(bill), basicDate, getAmount(bill), precision);
		if (planRows.isEmpty()) {
			return createDefaultPlanRows(bill);
		}
		return planRows;
	}

	/**
	 * 根据账期日重新获取结算计划行的日期
	 */
	public List<PlanRow> calculatePlanRows(DynamicObject bill, Date termsDate) {
		String entityKey = bill.getDataEntityType().getName();
		if ("ar_busbill".equals(entityKey) || "ap_busbill".equals(entityKey)) {
			// 业务单据的结算计划不能由该方法获取
			return createDefaultPlanRows(bill);
		}
		DynamicObject condition = getCondition(bill);
		if (condition == null) {
			return createDefaultPlanRows(bill);
		}
		int precision = 2;
		DynamicObject currency = bill.getDynamicObject("currency");
		if (!ObjectUtils.isEmpty(currency)) {
			precision = currency.getInt("amtprecision");
		}
		// termsDate replaces the derived base date, e.g. a value obtained earlier from
		// getTermsDate. A null condition or an empty calculator result still falls back to the
		// default row.
		List<PlanRow> planRows = getPlanData(condition, termsDate, getAmount(bill), precision);
		if (planRows.isEmpty()) {
			return createDefaultPlanRows(bill);
		}
		return planRows;
	}

	public Date getTermsDate(DynamicObject bill) {
		return getBasicDate(bill);
	}

	/**
	 * 获取账期计算的基准日: 单据没有付款/收款条件时取“到期日”; 条件的【计算时间】为空或无对应设置时取单据“业务日期”;
	 * 否则按【计算时间】从本单或上游单据取对应日期, 取不到时取单据“业务日期”
	 */
	public Date getBasicDate(DynamicObject bill) {
		String arapBillKey = bill.getDataEntityType().getName();
		DynamicObject payCondition = getCondition(bill);
		if (payCondition == null) {
			return getDueDate(bill);
		}
		// A null setting means one of three things: the condition could not be loaded, it has no
		// calculate time, or its alias has no table entry for this condition type.
		ConditionSetting setting = getCaculateDateSetting(payCondition);
		if (setting == null) {
			return getBizDate(bill);
		}
		String sourceBillType = getSourceBillType(bill);
		// When the configured bill type is this bill itself, e.g. an ap_finapbill under alias D,
		// the bill's own business date is the base date.
		if (arapBillKey.equals(setting.getEntityKey())) {
			// 该结算计划是从自己的条件里面来的
			return getBizDate(bill);
		} else {
			// Ids are gathered from every entry row, so one bill can point at several source
			// bills.
			Set<Long> sourceBillIds = getSourceBillIds(bill);
			if (sourceBillType != null) {
				if (sourceBillType.equals(setting.getEntityKey())) {
					// 如果是直接关联单据
					QFilter filter = new QFilter("id", "in", sourceBillIds);
					// Sorting the date field in descending order makes the latest date among all
					// matching source bills the base date.
					DynamicObjectCollection srcBills = QueryServiceHelper.query(sourceBillType, setting.getDateProp(),
							filter.toArray(), setting.getDateProp() + " desc");
					if (!srcBills.isEmpty()) {
						return srcBills.get(0).getDate(setting.getDateProp());
					}
				} else {
					// 如果不是,需要根据单据转换链路来追溯
					Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(sourceBillType,
							sourceBillIds.toArray(new Long[] {}));
					HashSet<Long> sourcePks = sourceBills.get(setting.getEntityKey());
					if (sourcePks != null) {
						QFilter filter = new QFilter("id", "in", sourcePks);
						DynamicObjectCollection srcBills = QueryServiceHelper.query(setting.getEntityKey(),
								setting.getDateProp(), filter.toArray(), setting.getDateProp() + " desc");
						if (!srcBills.isEmpty()) {
							return srcBills.get(0).getDate(setting.getDateProp());
						}
					}
				}
			}
		}
		// Reached when the bill has no source bill type, or when no source bill with a date is
		// found.
		return getBizDate(bill);
	}

	/**
	 * 创建默认的计划
	 */
	private List<PlanRow> createDefaultPlanRows(DynamicObject bill) {
		PlanRow planRow = new PlanRow();
		BigDecimal totalAmount = getAmount(bill);
		// A null amount becomes zero, so the single default row always carries an amount.
		planRow.setPlanAmt(totalAmount == null ? BigDecimal.ZERO : totalAmount);
		planRow.setDueDate(getDueDate(bill));
		return Collections.singletonList(planRow);
	}

	// ------------------------- 获取基本的单据属性以及关联关系信息 ----------------------------
	/**
	 * 获取单据的应收或应付金额
	 */
	protected BigDecimal getAmount(DynamicObject bill) {
		String entityKey = bill.getDataEntityType().getName();
		// The match is by substring: any type name containing ap_finapbill or ap_busbill uses the
		// price-tax total, and every other bill is treated as receivable.
		if (entityKey.contains("ap_finapbill") || entityKey.contains("ap_busbill")) {
			// 应付的取价税合计
			return bill.getBigDecimal("pricetaxtotal");
		} else {
			// 应收取应收金额
			return bill.getBigDecimal("recamount");
		}
	}

	/**
	 * 获取单据的付款/收款条件
	 */
	protected DynamicObject getCondition(DynamicObject bill) {
		return bill.getDynamicObject("paycond");
	}

	/**
	 * 获取单据的到期日
	 */
	protected Date getDueDate(DynamicObject bill) {
		return bill.getDate("duedate");
	}

	/**
	 * 获取单据的业务日期
	 */
	protected Date getBizDate(DynamicObject bill) {
		return bill.getDate("bizdate");
	}

	/**
	 * 获取来源单据标识
	 */
	protected String getSourceBillType(DynamicObject bill) {
		return bill.getString("sourcebilltype");
	}

	/**
	 * 获取来源单据id
	 */
	protected long getSourceBillId(DynamicObject bill) {
		Object sourceBillId = bill.get("sourcebillid");
		// A non-empty string id is parsed, so a non-numeric string throws NumberFormatException,
		// and an empty string becomes 0. Any value that is not a string is cast to Long as it is.
		if (sourceBillId instanceof String) {
			if (!ObjectUtils.isEmpty(sourceBillId)) {
				sourceBillId = Long.valueOf((String) sourceBillId);
			} else {
				sourceBillId = 0L;
			}
		}
		return (Long) sourceBillId;
	}

	/**
	 * 获取来源单据id(有可能有多个)
	 */
	private Set<Long> getSourceBillIds(DynamicObject bill) {
		Set<Long> srcBillIds = new HashSet<>(10);
		String entityKey = bill.getDataEntityType().getName();
		// Payable bills read e_sourcebillid from detailentry, and all other bills read e_srcid
		// from entry. The set drops duplicates, so several rows from one source bill yield one id.
		if (entityKey.contains("ap_finapbill")) {
			// 应付单
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
			for (DynamicObject row : entry) {
				srcBillIds.add(row.getLong("e_sourcebillid"));
			}
		} else {
			// 应收单
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
			for (DynamicObject row : entry) {
				srcBillIds.add(row.getLong("e_srcid"));
			}
		}
		return srcBillIds;
	}

	/**
	 * 获得付款计划
	 */
	public List<PlanRow> getPlanData(DynamicObject condition, Date basicDate, BigDecimal totalAmount, int precision) {
		PlanRowDataCalculator planRowDataCalculator = BeanFactory.getBean(PlanRowDataCalculator.class);
		// The calculator returns one map per plan row, read here through the keys amount and date.
		// A null list yields an empty result, which callers replace with the default row.
		List<Map<String, Object>> planData = planRowDataCalculator.getPayPlanData(condition, basicDate, totalAmount,
				precision);
		List<PlanRow> planRows = new ArrayList<>(64);
		if (planData == null) {
			return planRows;
		}
		for (Map<String, Object> rowData : planData) {
			PlanRow planRow = new PlanRow();
			planRow.setPlanAmt((BigDecimal) rowData.get("amount"));
			Date dueDate = (Date) rowData.get("date");
			// A row without a date falls due on the base date.
			dueDate = dueDate == null ? basicDate : dueDate;
			planRow.setDueDate(dueDate);
			planRows.add(planRow);
		}
		return planRows;
	}

	/**
	 * 根据付款条件的计算时间获取对应的条件计算方式设置
	 */
	private ConditionSetting getCaculateDateSetting(DynamicObject payCondition) {
		Long conditionId = payCondition.getLong("id");
		String conditionType = payCondition.getDataEntityType().getName();
		// The cache is keyed by condition id. Only a successful load with a non-null calculate
		// time is stored, so a condition without one is reloaded on every call.
		String calculateDateType = conditionCache.get(conditionId);
		if (calculateDateType == null) {
			DynamicObject condition = BusinessDataServiceHelper.loadSingleFromCache(conditionId, conditionType);
			if (condition == null) {
				return null;
			}
			calculateDateType = condition.getString("calculatetime");
			if (calculateDateType == null) {
				// 条件未设置计算时间
				return null;
			}
			conditionCache.put(conditionId, calculateDateType);
		}
		List<ConditionSetting> settings = ConditionSetting.getSettings();
		List<ConditionSetting> collect = new ArrayList<>(2);
		for (ConditionSetting setting : settings) {
			// Matching uses the condition's own entity type. For example, bd_paycondition with
			// calculate time B selects im_purreceivebill and its biztime field.
			if (setting.getConditionType().equals(conditionType) && setting.getAlias().equals(calculateDateType)) {
				collect.add(setting);
			}
		}
		return collect.isEmpty() ? null : collect.get(0);
	}

	/**
	 * 获取当前单据+应付/应收支持的条件计算类型
	 */
	public List<String> getSupportedCalculateType(DynamicObject bill) {
		// Collects the aliases for the bill's own type and every upstream type. For example, an
		// ap_finapbill whose direct source type is im_purinbill, with nothing traced further up,
		// gives C and then D.
		String sourceBillType = getSourceBillType(bill);
		Long sourceBillId = getSourceBillId(bill);
		List<String> allSource = findAllSource(sourceBillType, sourceBillId);
		String entityKey = bill.getDataEntityType().getName();
		allSource.add(entityKey);
		List<String> supportedCaculateDateType = new ArrayList<>();
		for (String ek : allSource) {
			ConditionSetting conditionSetting = ConditionSetting.getSettingByEntityKey(ek);
			if (conditionSetting != null) {
				// Aliases are not deduplicated, so a bill type that appears twice in allSource
				// adds its alias twice.
				supportedCaculateDateType.add(conditionSetting.getAlias());
			}
		}
		return supportedCaculateDateType;
	}

	/**
	 * 查找单据的所有上游单据
	 */
	private List<String> findAllSource(String sourceBillType, Long sourceBillId) {
		// With no source type or id there is nothing to trace, so only the bill's own type gets
		// checked later.
		if (ObjectUtils.isEmpty(sourceBillType) || ObjectUtils.isEmpty(sourceBillId)) {
			// 没有来源单据
			return new ArrayList<>();
		}
		Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(sourceBillType,
				new Long[] { sourceBillId });
		List<String> allSourceBillTypes = new ArrayList<>(sourceBills.keySet());
		// The direct source type is appended so that it is checked along with the traced upstream
		// types.
		allSourceBillTypes.add(sourceBillType);
		return allSourceBillTypes;
	}

}
