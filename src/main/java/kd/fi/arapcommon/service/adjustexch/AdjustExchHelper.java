/*
 * Static helpers for exchange gain/loss adjustment: they build the field lists and filters used to
 * query source bills, settlement records and write-off entries, read comma-separated options and
 * handler class names from settings mapper records, and convert between adjustment bill VOs and
 * the dynamic objects of the AR or AP adjustment bill entity. Extension fields may carry an "_ar"
 * or "_ap" suffix. screenExtendFields keeps that suffix, handleBillExtFields strips it so the
 * query selects the real column, and setEntryMap reads the stripped column but stores the value
 * under the suffixed key. The class keeps no state other than its logger.
 */
package kd.fi.arapcommon.service.adjustexch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.SettingMapperHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;
import kd.fi.arapcommon.vo.adjexch.AdjExchBillEntryVO;
import kd.fi.arapcommon.vo.adjexch.AdjExchBillVO;
import kd.fi.arapcommon.vo.adjexch.AdjustExchangeContext;
import kd.fi.arapcommon.vo.adjexch.BillFieldMappingVO;
import kd.fi.arapcommon.vo.adjexch.CalculateVO;

import org.apache.commons.lang.StringUtils;

/**
 * 汇兑损益工具类
 */
public class AdjustExchHelper {

	/**
	 * Used only by gainLossDyn2VO to log how long a conversion took.
	 */
	private static final Log logger = LogFactory.getLog(AdjustExchHelper.class);
	/**
	 * AP adjustment bill entity; getAdjExchBillEntityName returns it for every biz system other
	 * than AR.
	 */
	private static final String ADJENTITYKEY = "ap_adjexchbill";
	private static final String AR_ADJENTITYKEY = "ar_adjustexchbill";
	/**
	 * Entity queried by getBillFieldMapping for source-to-target field mapping rows.
	 */
	private static final String AP_BILLFIELDMAPPING = "ap_billfieldmapping";

	/**
	 * 筛选扩展字段
	 * 
	 * @param entryFields
	 * @param entityKey
	 * @param entryKey
	 */
	public static Set<String> screenExtendFields(Set<String> entryFields, String entityKey, String entryKey) {
		// entryKey is expected to name one of this entity's entities, because its field names are
		// read from it directly.
		MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(entityKey);
		Set<String> billEntryFields = billEntityType.getAllEntities().get(entryKey).getFields().keySet();
		Set<String> extendEntryFields = new HashSet<>(16);
		for (String entryField : entryFields) {
			if (billEntryFields.contains(entryField)) {
				extendEntryFields.add(entryKey + "." + entryField);
			} else {
				// Field names that aren't on the entry must be at least three characters long. The
				// last three characters are dropped so that, for example, "e_abc_ar" is tested as
				// "e_abc".
				boolean isContains = billEntryFields.contains(entryField.substring(0, entryField.length() - 3));
				// A suffixed field is kept only when the suffix matches the side of the bill.
				// "_ar" is kept for entity keys starting with "ar" or for cas_recbill, and "_ap"
				// for keys starting with "ap" or for cas_paybill. Any other field is dropped
				// silently.
				if (isContains && (entityKey.startsWith("ar") || "cas_recbill".equals(entityKey))
						&& entryField.endsWith("_ar")) {
					// The suffix stays in the result, for example "entry.e_abc_ar". It is stripped
					// later, when the query selector is built.
					extendEntryFields.add(entryKey + "." + entryField);
				} else if (isContains && (entityKey.startsWith("ap") || "cas_paybill".equals(entityKey))
						&& entryField.endsWith("_ap")) {
					extendEntryFields.add(entryKey + "." + entryField);
				}
			}
		}
		return extendEntryFields;
	}

	/**
	 * 选择器增加扩展字段
	 * 
	 * @param billSelector
	 * @param fields
	 */
	public static void handleBillExtFields(List<String> billSelector, Set<String> fields) {
		// A null field set leaves the selector as it is.
		if (fields == null) {
			return;
		}
		for (String field : fields) {
			// The suffix is removed so the query asks for the real column. setEntryMap later maps
			// the value back to the suffixed name.
			if (field.endsWith("_ap") || field.endsWith("_ar")) {
				field = field.substring(0, field.length() - 3);
			}
			billSelector.add(field);
		}
	}

	/**
	 * 获取源单据的数据
	 * 
	 * @param pks
	 * @param entityKey
	 * @param selector
	 * @param fields
	 * @return
	 */
	public static DataSet queryBillDataSet(Object[] pks, String entityKey, List<String> selector, Set<String> fields) {
		// This appends the extension fields to the caller's own selector list, so the list passed
		// in is changed by this call.
		handleBillExtFields(selector, fields);
		// Only audited bills among the given ids are returned, sorted by book date. The caller
		// owns the DataSet and must close it.
		DataSet dataSet = QueryServiceHelper.queryDataSet("adjustexchange", entityKey, generateSelector(selector),
				new QFilter[] { new QFilter("id", "in", pks),
						new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()) },
				"bookdate");
		return dataSet;
	}

	/**
	 * 处理单据所关联的分录主键
	 * 
	 * @param dataSet
	 * @param billEntryKeyMap
	 *            分录主键
	 * @param entryKeyStr
	 */
	public static void handleBillEntryKeyMap(DataSet dataSet, Map<Object, Set<Object>> billEntryKeyMap,
			String entryKeyStr) {
		// A null DataSet leaves the map unchanged. Otherwise every row is read and the DataSet is
		// closed here, so it cannot be iterated again afterwards.
		if (dataSet != null) {
			for (Row row : dataSet) {
				Object billKey = row.get("id");
				Object entryKey = row.get(entryKeyStr);
				// Entry keys are grouped per bill id in a set, so a repeated row adds nothing. For
				// example, rows (1,10), (1,11) and (1,10) give 1 → {10, 11}.
				Set<Object> entryKeys = billEntryKeyMap.get(billKey);
				if (entryKeys == null) {
					entryKeys = new HashSet<>(16);
					entryKeys.add(entryKey);
					billEntryKeyMap.put(billKey, entryKeys);
				} else {
					entryKeys.add(entryKey);
				}
			}
			dataSet.close();
		}
	}

	/**
	 * Builds a filter on settlement records of the context's organization that were settled on or
	 * after the period end date. isMain chooses whether the bill entity, business date and
	 * currency conditions are applied to the header fields or to the entry fields. In both cases
	 * the bill date must be before the end date and the currency must differ from the standard
	 * currency.
	 */
	public static QFilter getPeriodSettleFilter(AdjustExchangeContext context, String billEntityKey, boolean isMain) {
		QFilter filter = new QFilter("org", "=", context.getOrgId());
		filter.and(new QFilter("settledate", ">=", context.getEndDate()));
		if (isMain) {
			filter.and(new QFilter("billentity", "=", billEntityKey));
			filter.and(new QFilter("mainbizdate", "<", context.getEndDate()));
			filter.and(new QFilter("maincurrency", "<>", context.getStandardCurrencyId()));
		} else {
			filter.and(new QFilter("entry.e_billentity", "=", billEntityKey));
			filter.and(new QFilter("entry.billdate", "<", context.getEndDate()));
			filter.and(new QFilter("entry.currency", "<>", context.getStandardCurrencyId()));
		}
		return filter;
	}

	/**
	 * Selects the organization's audited bills that are flagged as period bills and whose currency
	 * is not the standard currency.
	 */
	public static QFilter getPeriodBillFilter(AdjustExchangeContext context) {
		QFilter filter = new QFilter("org", "=", context.getOrgId());
		filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
		filter.and(new QFilter("currency", "<>", context.getStandardCurrencyId()));
		filter.and(new QFilter("isperiod", "=", Boolean.TRUE));
		return filter;

	}

	/**
	 * 获取结算单选择器
	 * 
	 * @return
	 */
	public static List<String> getSettleSelector() {
		// Each call returns a new mutable list, so callers may append to it freely.
		List<String> selector = new ArrayList<>(16);
		selector.add("billentity");// 单据类型
		selector.add("settledate");// 结算日期
		selector.add("totalsettleamt");// 结算金额
		selector.add("localtotalsettleamt");// 本币结算金额
		selector.add("mainbillid");// 主单据
		selector.add("mainbillentryid");// 主单据分录
		selector.add("settlerelation");// 关联关系
		selector.add("entry.e_billentity");// 源单据类型
		selector.add("entry.settleamt");// 结算金额
		selector.add("entry.localsettleamt");// 本币结算金额
		selector.add("entry.billid");// 源单据
		selector.add("entry.billentryid");// 源单据分录
		return selector;
	}

	/**
	 * 获取核销单选择器
	 * 
	 * @return
	 */
	public static List<String> getWoffSelector() {
		// Write-off entry fields that link each entry back to its source bill and source entry.
		List<String> selector = new ArrayList<>(16);
		selector.add("entry.id");// 分录标识
		selector.add("entry.e_srcbillid");// 来源单据
		selector.add("entry.e_srcentryid");// 来源单据分录
		return selector;
	}

	/**
	 * 获取业务单据选择器
	 * 
	 * @return
	 */
	public static List<String> getBusBillSelector() {
		// Extends the base bill selector, which adds remark and department to the header, with the
		// book date, the adjust flag and the unwritten-off entry amounts.
		List<String> selector = getBaseBillSelector();
		selector.add("isadjust");// 汇兑损益标志
		selector.add("bookdate");// 记账日期
		selector.add("entry.id");// 分录id
		selector.add("entry.e_material");// 物料
		selector.add("entry.e_expenseitem");// 费用项目
		selector.add("entry.project");// 项目
		selector.add("entry.e_unwoffamt");// 源单未核销金额
		selector.add("entry.e_unwofflocamt");// 源单未核销本币金额
		return selector;
	}

	/**
	 * 获取应收单选择器
	 * 
	 * @return
	 */
	public static List<String> getFinArSelector() {
		// Same base as getBusBillSelector, but the entry amounts are the unsettled amounts and
		// there is no adjust flag.
		List<String> selector = getBaseBillSelector();
		selector.add("bookdate");// 记账日期
		selector.add("entry.id");// 分录id
		selector.add("entry.e_material");// 物料
		selector.add("entry.e_expenseitem");// 费用项目
		selector.add("entry.e_unsettleamt");// 源单未结算金额
		selector.add("entry.e_unsettlelocalamt");// 源单未结算本币金额
		selector.add("entry.project");// 项目
		return selector;
	}

	/**
	 * 获取收款单选择器
	 * 
	 * @return
	 */
	public static List<String> getRecSelector() {
		// Receipt bills have no base remark or counterparty fields, so the header list is built
		// from scratch, with payer, txt_description and quotation.
		List<String> selector = new ArrayList<>(16);
		// 头
		selector.add("id");// 单据id
		selector.add("billno");// 单据编号
		selector.add("bizdate");// 业务日期
		selector.add("exratetable");// 汇率表
		selector.add("exchangerate");// 汇率
		selector.add("currency");// 币种
		selector.add("payertype");// 付款单位类型
		selector.add("payer");// 付款单位
		selector.add("txt_description");// 备注
		selector.add("quotation");// 报价
		// 分录
		selector.add("entry.id");// 分录id
		selector.add("entry.e_material");// 物料
		selector.add("entry.e_expenseitem");// 费用项目
		selector.add("entry.e_unsettledamt");// 未结算金额
		selector.add("entry.project");// 项目
		return selector;
	}

	/**
	 * 获取付款单选择器
	 * 
	 * @return
	 */
	public static List<String> getPaySelector() {
		// Mirrors getRecSelector for payment bills, using payee fields, description and
		// payquotation.
		List<String> selector = new ArrayList<>(16);
		// 头
		selector.add("id");// 单据id
		selector.add("billno");// 单据编号
		selector.add("bizdate");// 业务日期
		selector.add("exratetable");// 汇率表
		selector.add("exchangerate");// 汇率
		selector.add("currency");// 币种
		selector.add("payeetype");// 收款单位类型
		selector.add("payee");// 收款单位
		selector.add("description");// 备注
		selector.add("payquotation");// 报价

		// 分录
		selector.add("entry.id");// 分录id
		selector.add("entry.e_material");// 物料
		selector.add("entry.e_expenseitem");// 费用项目
		selector.add("entry.e_unsettledamt");// 未结算金额
		selector.add("entry.project");// 项目
		return selector;
	}

	/**
	 * 获取收款单选择器
	 * 
	 * @return
	 */
	public static List<String> getReceivedBillSelector() {
		// Counterparty variant of the receipt selector, using asstact fields and department in
		// place of payer fields.
		List<String> selector = new ArrayList<>(17);
		// 头
		selector.add("id");// 单据id
		selector.add("billno");// 单据编号
		selector.add("bizdate");// 业务日期
		selector.add("exratetable");// 汇率表
		selector.add("exchangerate");// 汇率
		selector.add("currency");// 币种
		selector.add("asstacttype");// 收款对象类型
		selector.add("asstact");// 收款对象
		selector.add("department");// 部门
		selector.add("description");// 备注
		selector.add("quotation");// 报价
		// 分录
		selector.add("entry.id");// 分录id
		selector.add("entry.e_material");// 物料
		selector.add("entry.e_expenseitem");// 费用项目
		selector.add("entry.e_unsettledamt");// 未结算金额
		selector.add("entry.project");// 项目
		return selector;
	}

	/**
	 * 获取付款单选择器
	 * 
	 * @return
	 */
	public static List<String> getPaidBillSelector() {
		// Like getPaySelector, but with usage and department in place of description, and
		// quotation in place of payquotation.
		List<String> selector = new ArrayList<>(16);
		// 头
		selector.add("id");// 单据id
		selector.add("billno");// 单据编号
		selector.add("bizdate");// 业务日期
		selector.add("exratetable");// 汇率表
		selector.add("exchangerate");// 汇率
		selector.add("currency");// 币种
		selector.add("payeetype");// 收款单位类型
		selector.add("payee");// 收款单位
		selector.add("usage");// 用途
		selector.add("department");// 部门
		selector.add("quotation");// 报价
		// 分录
		selector.add("entry.id");// 分录id
		selector.add("entry.e_material");// 物料
		selector.add("entry.e_expenseitem");// 费用项目
		selector.add("entry.e_unsettledamt");// 未结算金额
		selector.add("entry.project");// 项目
		return selector;
	}

	/**
	 * 获取单据基础选择器
	 * 
	 * @return
	 */
	public static List<String> getBaseBillSelector() {
		// Shared header fields. Callers extend the returned list with their own header and entry
		// fields.
		List<String> selector = new ArrayList<>(16);
		selector.add("id");// 单据id
		selector.add("billno");// 单据编号
		selector.add("bizdate");// 业务日期
		selector.add("exratetable");// 汇率表
		selector.add("exchangerate");// 汇率
		selector.add("currency");// 币种
		selector.add("asstacttype");// 往来对象类型
		selector.add("asstact");// 往来对象
		selector.add("remark");// 备注
		selector.add("department");// 部门
		selector.add("quotation");// 报价
		return selector;
	}

	/**
	 * 当单据类型为汇兑损益，需要增加的字段
	 *
	 */
	public static List<String> getAdjustExchangeSelector() {
		// Adds the fields an adjustment bill carries about its source bill, including the
		// entry-level link to the source bill and source entry.
		List<String> selector = getBaseBillSelector();
		selector.add("sourcebilldate");// 源单业务日期
		selector.add("sourcebilltype");// 源单类型
		selector.add("isincludeentry");// 包含分录级汇兑损益
		selector.add("lastexchangerate");// 原汇率
		selector.add("srcbillquotation");// 源单据报价
		selector.add("entry.e_curgainloss");// 相对本币汇兑损益
		selector.add("entry.e_material");// 物料
		selector.add("entry.e_expenseitem");// 费用项目
		selector.add("entry.project");// 项目
		selector.add("entry.e_srcbillid");// 源单
		selector.add("entry.e_srcentryid");// 源单分录
		return selector;
	}

	public static List<String> getBizType(boolean isPay) {
		// The list always starts with one built-in code for the chosen side. Configured codes are
		// then appended in their configured order.
		List<String> typeList = new ArrayList<>();
		if (isPay) {
			typeList.add("202");
		} else {
			typeList.add("101");
		}
		// The setting is read as a comma-separated string. Pieces are not trimmed and duplicates
		// are not removed; for example, "A,B" adds "A" and "B" after the built-in code.
		String bizType = SettingMapperHelper.getValueFromCache("adjustexchange",
				isPay ? "paymentbiztype"
						: "receivingbiztype");
		if (!EmptyUtils.isEmpty(bizType)) {
			String[] split = bizType.split(",");
			typeList.addAll(Arrays.asList(split));
		}
		return typeList;
	}

	public static Set<String> getExtBillEntity(boolean isAr) {
		// The "ar" or "ap" setting is split on commas into a set, so repeated names collapse.
		// Nothing configured gives an empty set.
		Set<String> entityList = new HashSet<>(8);
		String bizType = SettingMapperHelper.getValueFromCache("adjustexchangeextbillentity",
				isAr ? "ar" : "ap");
		if (!EmptyUtils.isEmpty(bizType)) {
			String[] split = bizType.split(",");
			entityList.addAll(Arrays.asList(split));
		}
		return entityList;
	}

	public static List<String> getExtHandlerClassName(Set<String> serviceName) {
		List<String> classNameList = new ArrayList<>(8);
		// A null or empty key set returns an empty list without querying.
		if (serviceName == null || serviceName.isEmpty()) {
			return classNameList;
		}
		QFilter[] filters = { new QFilter("type", "=", "adjustexchange"),
				new QFilter("key", "in", serviceName) };
		// Loads settings mapper records of type adjustexchange whose key is among the given names
		// and collects their value strings. The order of the result follows the returned map, not
		// the input set.
		Map<Object, DynamicObject> classNameMap = BusinessDataServiceHelper
				.loadFromCache("ap_settingmapper", filters);
		for (Map.Entry<Object, DynamicObject> entry : classNameMap.entrySet()) {
			DynamicObject value = entry.getValue();
			if (value!=null) {
				classNameList.add(value.getString("value"));
			}
		}
		return classNameList;

	}

	/**
	 * 组装分录信息
	 * 
	 * @param row
	 * @param vo
	 */
	public static void setEntryMap(Row row, CalculateVO vo, Set<String> entryFieldSet) {
		// The VO's own entry map is filled in place, so values from the row are added to anything
		// already stored there.
		Map<String, Object> entryMap = vo.getEntryMap();
		if (entryFieldSet == null) {
			return;
		}
		for (String entryField : entryFieldSet) {
			if (entryField.endsWith("_ar") || entryField.endsWith("_ap")) {
				// The row holds the unsuffixed column, but the value is stored under the suffixed
				// name. For example, "entry.e_abc_ar" is read from "entry.e_abc" and stored under
				// "entry.e_abc_ar".
				entryMap.put(entryField, row.get(entryField.substring(0, entryField.length() - 3)));
			} else {
				entryMap.put(entryField, row.get(entryField));
			}
		}
	}

	/**
	 * 生成选择器
	 * 
	 * @param settleSelector
	 * @return
	 */
	public static String generateSelector(List<String> settleSelector) {
		// Joins the field names with commas, in list order, into the select string that the query
		// helpers expect.
		return StringUtils.join(settleSelector.toArray(), ",");
	}

	/**
	 * 实体VO转实体动态对象
	 * 
	 * @param vos
	 * @return
	 */
	public static List<DynamicObject> gainLossVO2Dyn(List<AdjExchBillVO> vos) {
		// dt holds the entry item type of the last entity used, so the metadata lookup below runs
		// only when a bill's entity differs from the previous bill's.
		List<DynamicObject> billList = new ArrayList<>(vos.size());
		DynamicObjectType dt = null;
		String dtEntityName = null;
		for (AdjExchBillVO temporaryVO : vos) {
			// A bill is skipped early when both header gain/loss amounts are zero and it has at
			// most one entry.
			if (BigDecimal.ZERO.compareTo(temporaryVO.getCurGainLoss()) == 0
					&& BigDecimal.ZERO.compareTo(temporaryVO.getGainLoss()) == 0
					&& temporaryVO.getEntries().size() <= 1) {
				continue;
			}
			DynamicObject result = BusinessDataServiceHelper
					.newDynamicObject(getAdjExchBillEntityName("AR".equals(temporaryVO.getBizSystem())));
			result.set("bizsystem", temporaryVO.getBizSystem());
			result.set("billno", temporaryVO.getBillNo());
			result.set("org", temporaryVO.getOrgId());
			// New adjustment bills are written in submitted status, not audited.
			result.set("billstatus", BillStatusEnum.SUBMIT.getValue());
			result.set("sourcebilltype", temporaryVO.getSourceBillType());
			String sourceBillId = temporaryVO.getSourceBillId();
			// A null or blank source bill id leaves the field unset. Any other value must parse as
			// a long.
			if (sourceBillId != null && sourceBillId.trim().length() != 0) {
				result.set("sourcebillid", Long.parseLong(sourceBillId));
			}
			result.set("sourcebilldate", temporaryVO.getSourceBillDate());
			result.set("bizdate", DateUtils.truncateDate(temporaryVO.getBizDate()));
			result.set("period", temporaryVO.getPeriodId());
			result.set("asstacttype", temporaryVO.getAsstactType());
			result.set("asstact", temporaryVO.getAsstactId());
			result.set("isincludeentry", temporaryVO.getIncludeEntry());
			result.set("currency", temporaryVO.getCurrencyId());
			result.set("basecurrency", temporaryVO.getBaseCurrencyId());
			result.set("exratetable", temporaryVO.getExrateTableId());
			result.set("exchangerate", temporaryVO.getExchangeRate());
			result.set("lastexchangerate", temporaryVO.getLastExchangeRate());
			result.set("balance", temporaryVO.getBalance());
			result.set("localbalance", temporaryVO.getLocalBalance());
			result.set("curlocalbalance", temporaryVO.getCurLocalBalance());
			result.set("curgainloss", temporaryVO.getCurGainLoss());
			result.set("lastgainloss", temporaryVO.getLastGainLoss());
			result.set("gainloss", temporaryVO.getGainLoss());
			result.set("quotation", temporaryVO.getQuotation());
			result.set("srcbillquotation", temporaryVO.getSrcBillQuotation());
			Map<String, Object> headExtendFieldMap = temporaryVO.getBillMap();
			// Header extension values are copied onto the fields named by their keys. They are
			// written after the standard fields, so a key equal to a standard field name replaces
			// that value.
			if (EmptyUtils.isNotEmpty(headExtendFieldMap)) {
				for (Map.Entry<String, Object> headMap : headExtendFieldMap.entrySet()) {
					String key = headMap.getKey();
					Object value = headMap.getValue();
					result.set(key, value);
				}
			}
			// The entry item type is looked up again whenever the bill's entity differs from the
			// previous one, since the entity is chosen per bill from its biz system, AR or otherwise.
			String entityName = result.getDataEntityType().getName();
			if (dt == null || !entityName.equals(dtEntityName)) {
				EntryProp prop = (EntryProp) EntityMetadataCache
						.getDataEntityType(entityName).findProperty("entry");
				dt = prop.getDynamicCollectionItemPropertyType();
				dtEntityName = entityName;
			}
			List<AdjExchBillEntryVO> entries = temporaryVO.getEntries();
			// A bill whose entry list is null is never added to the result.
			if (entries == null) {
				continue;
			}
			int invalidEntryCount = 0;
			int i = 0;
			// 给分录赋值
			entries = entries.stream()
					.sorted(Comparator.comparing(AdjExchBillEntryVO::getSrcEntryId))
					.collect(Collectors.toList());
			for (AdjExchBillEntryVO entry : entries) {
				// An entry is dropped when both of its gain/loss amounts are zero. seq counts only
				// kept entries, so source entries 30, 10 and 20 with entry 20 zero give seq 1 for
				// entry 10 and seq 2 for entry 30.
				if (BigDecimal.ZERO.compareTo(entry.getCurGainLoss()) == 0
						&& BigDecimal.ZERO.compareTo(entry.getGainLoss()) == 0) {
					invalidEntryCount++;
					continue;
				}
				i++;
				DynamicObject entriesResult = new DynamicObject(dt);
				entriesResult.set("seq", i);
				entriesResult.set("e_material", entry.getMaterialId());
				entriesResult.set("e_expenseitem", entry.getExpenseItemId());
				entriesResult.set("project", entry.getProjectId());
				entriesResult.set("e_srcbillid", entry.getSrcBillId());
				entriesResult.set("e_srcentryid", entry.getSrcEntryId());
				entriesResult.set("e_balance", entry.getBalance());
				entriesResult.set("e_localbalance", entry.getLocalBalance());
				entriesResult.set("e_curlocalbalance", entry.getCurLocalBalance());
				entriesResult.set("e_curgainloss", entry.getCurGainLoss());
				entriesResult.set("e_lastgainloss", entry.getLastGainLoss());
				entriesResult.set("e_gainloss", entry.getGainLoss());
				// 取分录中的扩展字段
				Map<String, Object> entryMap = entry.getEntryMap();
				if (!entryMap.isEmpty()) {
					for (Map.Entry<String, Object> mapEntry : entryMap.entrySet()) {
						String key = mapEntry.getKey();
						// Only the part after the first dot is used as the field name, so
						// "entry.e_abc_ar" sets "e_abc_ar" on the entry.
						if (key.contains(".")) {
							key = key.split("\\.")[1];
						}
						Object value = mapEntry.getValue();
						entriesResult.set(key, value);
					}
				}
				result.getDynamicObjectCollection("entry").add(entriesResult);
			}

			// The bill is dropped when every entry was zero. An empty entry list also matches this
			// test (0 == 0), so a bill with no entries is never returned.
			if (invalidEntryCount == entries.size()) {
				continue;
			}
			// Magnitude is checked only for bills that are kept. An oversized amount throws and
			// stops the whole conversion.
			validateBigDecimalPrecision(result);
			billList.add(result);
		}
		return billList;
	}

	/**
	 * 校验bigdecimal类型的金额字段精度是否超过数据库能容纳的值
	 * 
	 * @param bill
	 */
	public static void validateBigDecimalPrecision(DynamicObject bill) {
		// Checks amount properties on the header and on each entry collection directly under it.
		// Entries nested deeper are not visited.
		IDataEntityType dataEntityType = bill.getDataEntityType();
		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		// 校验表头及分录上的金额字段精度
		for (IDataEntityProperty prop : properties) {
			if (prop instanceof AmountProp) {
				Object value = prop.getValueFast(bill);
				check(prop, value);
			} else if (prop instanceof EntryProp) {
				// Each amount property of the entry type is checked against every row in the
				// collection.
				DynamicObjectCollection entry = bill.getDynamicObjectCollection(prop.getName());
				DataEntityPropertyCollection entryProperties = ((EntryProp) prop)._collectionItemPropertyType
						.getProperties();
				for (IDataEntityProperty entryProp : entryProperties) {
					if (entryProp instanceof AmountProp) {
						for (DynamicObject dynamicObject : entry) {
							Object value = entryProp.getValueFast(dynamicObject);
							check(entryProp, value);
						}
					}
				}
			}
		}
	}

	private static void check(IDataEntityProperty prop, Object value) {
		// Null and non-BigDecimal values pass without a check.
		if (!(value instanceof BigDecimal)) {
			return;
		}
		int precision = ((DecimalProp) prop).getPrecision();
		int scale = ((DecimalProp) prop).getScale();
		int truncPrecison = precision - scale;
		// When the property declares no positive precision or no positive scale, no limit is
		// applied.
		if (precision <= 0 || scale <= 0) {
			return;
		}
		int realPrecision = ((BigDecimal) value).precision();
		int realScale = ((BigDecimal) value).scale();
		// Integer digits are precision minus scale. For example, a 23/10 property allows 13
		// integer digits. A value of 12345678901234.5 has precision 15 and scale 1, so it has 14
		// integer digits and throws. A value of 0.001 gives 1 − 3 = −2 and always passes.
		int realTruncPrecision = realPrecision - realScale;

		if (realTruncPrecision > truncPrecison) {
			String message = ResManager.loadKDString("%s超过系统允许的最大值，请检查并修正录入的数据。",
					"DecimalScopeValidator_1", "fi-arapcommon",
					new Object[] { prop.getDisplayName().getLocaleValue() });
			throw new KDBizException(message);
		}
	}

	/**
	 * 实体动态对象转实体VO
	 * 
	 * @param billArr
	 * @return
	 */
	public static List<AdjExchBillVO> gainLossDyn2VO(DynamicObject[] billArr) {
		// Reads the stored header and entry columns back into VOs, one VO per bill and one entry
		// VO per entry row, then logs the elapsed milliseconds.
		List<AdjExchBillVO> vos = new ArrayList<>(billArr.length);
		long start = System.currentTimeMillis();
		for (DynamicObject temporaryDyn : billArr) {
			AdjExchBillVO result = new AdjExchBillVO();
			result.setBillNo(temporaryDyn.getString("billno"));
			result.setOrgId(temporaryDyn.getLong("org"));
			result.setSourceBillType(temporaryDyn.getString("sourcebilltype"));
			// The source bill id is read as a string, which matches the string form that
			// gainLossVO2Dyn parses back into a long.
			result.setSourceBillId(temporaryDyn.getString("sourcebillid"));
			result.setSourceBillDate(temporaryDyn.getDate("sourcebilldate"));
			result.setBizDate(temporaryDyn.getDate("bizdate"));
			result.setPeriodId(temporaryDyn.getLong("period"));
			result.setAsstactType(temporaryDyn.getString("asstacttype"));
			result.setAsstactId(temporaryDyn.getLong("asstact"));
			result.setCurrencyId(temporaryDyn.getLong("currency"));
			result.setBaseCurrencyId(temporaryDyn.getLong("basecurrency"));
			result.setExrateTableId(temporaryDyn.getLong("exratetable"));
			result.setExchangeRate(temporaryDyn.getBigDecimal("exchangerate"));
			result.setLastExchangeRate(temporaryDyn.getBigDecimal("lastexchangerate"));
			result.setBalance(temporaryDyn.getBigDecimal("balance"));
			result.setLocalBalance(temporaryDyn.getBigDecimal("localbalance"));
			result.setCurLocalBalance(temporaryDyn.getBigDecimal("curlocalbalance"));
			result.setCurGainLoss(temporaryDyn.getBigDecimal("curgainloss"));
			result.setLastGainLoss(temporaryDyn.getBigDecimal("lastgainloss"));
			result.setGainLoss(temporaryDyn.getBigDecimal("gainloss"));
			DynamicObjectCollection entries = temporaryDyn.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entries) {
				AdjExchBillEntryVO entriesResult = new AdjExchBillEntryVO();
				entriesResult.setMaterialId(entry.getLong("e_material"));
				entriesResult.setSrcBillId(entry.getLong("e_srcbillid"));
				entriesResult.setSrcEntryId(entry.getLong("e_srcentryid"));
				entriesResult.setBalance(entry.getBigDecimal("e_balance"));
				entriesResult.setLocalBalance(entry.getBigDecimal("e_localbalance"));
				entriesResult.setCurLocalBalance(entry.getBigDecimal("e_curlocalbalance"));
				entriesResult.setCurGainLoss(entry.getBigDecimal("e_curgainloss"));
				entriesResult.setLastGainLoss(entry.getBigDecimal("e_lastgainloss"));
				entriesResult.setGainLoss(entry.getBigDecimal("e_gainloss"));
				result.getEntries().add(entriesResult);
			}
			vos.add(result);
		}
		long end = System.currentTimeMillis();
		logger.info("gainLossDyn2VO spend:" + (end - start));
		return vos;
	}

	/**
	 * 拆分集合
	 * 
	 * @param list
	 *            待拆分的集合
	 * @param len
	 *            每份的长度
	 * @return 集合列表
	 */
	public static List<List<Object>> splitList(List<Object> list, int len) {

		// Returns null, not an empty list, for a null or empty list or a length below 1, so
		// callers must check the result for null.
		if (list == null || list.size() == 0 || len < 1) {
			return null;
		}

		List<List<Object>> result = new ArrayList<>(8);

		int size = list.size();
		// Ceiling division. For example, size 10 and len 3 give count 4, with chunks [0,3), [3,6),
		// [6,9) and [9,10); only the last chunk is short.
		int count = (size + len - 1) / len;
		for (int i = 0; i < count; i++) {
			// subList returns views backed by the input list, so a structural change to that list
			// invalidates the chunks.
			List<Object> subList = list.subList(i * len, (size - i * len < len ? size : (i + 1) * len));
			result.add(subList);
		}
		return result;
	}

	/**
	 * 获取外币汇兑主档实体名称
	 * 
	 * @param isAR
	 * @return
	 */
	public static String getAdjExchBillEntityName(boolean isAR) {
		if (isAR) {
			return AR_ADJENTITYKEY;
		} else {
			return ADJENTITYKEY;
		}
	}

	/**
	 * 计算本币
	 * 
	 * @param balance
	 * @param exchangeRate
	 * @param precision
	 * @param quotation
	 * @return
	 */
	public static BigDecimal calculateAmtLocal(BigDecimal balance, BigDecimal exchangeRate, int precision, String quotation) {
		// With any other quotation value, including null, the balance is multiplied by the rate.
		// For example, 100 at rate 6.5 with precision 2 gives 650.00, or 15.38 when quotation is
		// "1". Dividing by a zero rate throws ArithmeticException.
		if ("1".equals(quotation)) {// 报价方式为1时：本币 = 外币 / 汇率
			return balance.divide(exchangeRate, precision, BigDecimal.ROUND_HALF_UP);
		} else {
			return balance.multiply(exchangeRate).setScale(precision, BigDecimal.ROUND_HALF_UP);
		}
	}

	public static Set<BillFieldMappingVO> getBillFieldMapping(String srcBillEntity, String targetBillEntity) {
		QFilter entityFilter = new QFilter("srcbillentity", "=", srcBillEntity);
		entityFilter.and(new QFilter("targetbillentity", "=", targetBillEntity));
		// Each result row is one mapping entry for the given source and target entity pair, so one
		// configured mapping yields several rows.
		DynamicObjectCollection billFieldMapping = QueryServiceHelper.query(AP_BILLFIELDMAPPING,
				"srcbillentity,entry.e_srcfield,entry.e_srcfieldsite,targetbillentity,"
						+ "entry.e_targetfield,entry.e_targetfieldsite", new QFilter[] { entityFilter });
		List<IDataEntityProperty> srcProperties = EntityMetadataUtils.getProperties(srcBillEntity);
		Set<String> srcPropField = srcProperties.stream().map(IMetadata::getName).collect(Collectors.toSet());
		List<IDataEntityProperty> targetProperties = EntityMetadataUtils.getProperties(targetBillEntity);
		Set<String> targetPropField = targetProperties.stream().map(IMetadata::getName).collect(Collectors.toSet());
		Set<BillFieldMappingVO> mappingVOSet = new HashSet<>(8);
		for (DynamicObject fieldMapping : billFieldMapping) {
			BillFieldMappingVO mappingVO = new BillFieldMappingVO();
			String srcField = fieldMapping.getString("entry.e_srcfield");
			String targetField = fieldMapping.getString("entry.e_targetfield");
			// Both field names must still exist in the current metadata of their entity. Otherwise
			// the whole lookup fails with a message naming the entity and field on each side.
			if (!srcPropField.contains(srcField) || !targetPropField.contains(targetField)) {
				throw new KDBizException(String.format(ResManager.loadKDString(
						"配置的字段可能已被删除，请检查。%1$s:(%2$s)，%3$s:(%4$s)", "AdjustExchHelper_1", "fi-arapcommon",
						new Object[0]),
						srcBillEntity, srcField, targetBillEntity, targetField));
			}
			mappingVO.setSrcBillEntity(srcBillEntity);
			mappingVO.setSrcField(srcField);
			mappingVO.setSrcFieldSite(fieldMapping.getString("entry.e_srcfieldsite"));
			mappingVO.setTargetBillEntity(targetBillEntity);
			mappingVO.setTargetField(targetField);
			mappingVO.setTargetFieldSite(fieldMapping.getString("entry.e_targetfieldsite"));
			// Entries are collected in a HashSet, so whether two equal mappings collapse into one
			// depends on the equals and hashCode of BillFieldMappingVO.
			mappingVOSet.add(mappingVO);
		}
		return mappingVOSet;
	}
}
