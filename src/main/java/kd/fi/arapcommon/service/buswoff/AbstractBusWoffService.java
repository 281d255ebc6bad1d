/*
 * Reverses estimated business bills once financial bills arrive. For the given financial bill ids
 * it loads their entry rows, finds and locks qualifying source business bills, and re-reads them.
 * It then matches entries through the subclass's match, using compare and dealWoffRecord, and
 * pushes new reversal bills through a conversion rule. Those bills are filled from the match
 * records, then saved, submitted and audited inside one transaction. busUnWoffBills goes the other
 * way: it unaudits and deletes the reversal bills linked to the financial bills. woffMatch totals
 * matched figures per business entry, flags over-reversal and batches SQL write-back.
 * busWoffParam, finModel and busModel are shared state that initBusWoffParam must set before
 * anything else runs.
 */
package kd.fi.arapcommon.service.buswoff;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.model.BusBillModel;
import kd.fi.arapcommon.model.FinBillModel;
import kd.fi.arapcommon.service.bus.WoffModeEnum;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.QueryUtil;
import kd.fi.arapcommon.util.StdConfig;

public abstract class AbstractBusWoffService implements IBusWoffService {

	protected static final Log logger = LogFactory.getLog(AbstractBusWoffService.class);

	/**
	 * Last sort key for both data sets; woffMatch also reads it back from financial rows as the
	 * booking date.
	 */
	protected static final String orderByDate = "bookdate";

	/**
	 * Business key under which ConcurrencyCtrlUtil locks the source business bill ids inside the
	 * transaction.
	 */
	protected static final String ctrlBizKey = "woff";

	/**
	 * Set by the subclass's initBusWoffParam; apart from getOtherMatchField, methods read it
	 * without a null check, so initialisation must come first.
	 */
	protected BusWoffParam busWoffParam;
	/**
	 * Field-name model for the financial entity; supplies header, entry and entry-key names for
	 * selectors and row reads.
	 */
	protected FinBillModel finModel;
	/**
	 * Field-name model for the business entity, used the same way for business rows and the pushed
	 * reversal bills.
	 */
	protected BusBillModel busModel;

	/**
	 * Runs the subclass initialisation, then stores the source row map only when it is non-empty,
	 * so a null or empty map leaves the subclass's setting in place.
	 */
	protected void initBusWoffParam(Set<Long> billIds, Map<Long, BFRowId> sourceBusBFRowMap) {
		this.initBusWoffParam(billIds);

		if (!ObjectUtils.isEmpty(sourceBusBFRowMap)) {
			this.busWoffParam.setSourceBusBFRowMap(sourceBusBFRowMap);
		}
	}

	/**
	 * Must build busWoffParam from the financial bill ids and set finModel and busModel;
	 * getOtherMatchField calls it with null when no parameters exist yet.
	 */
	protected abstract void initBusWoffParam(Set<Long> billIds);

	/**
	 * 确保冲回服务的幂等性，已冲回的财务单不能再次冲回
	 */
	protected void idempotentValidator() {
		// A business bill whose header source financial bill id is among the requested ids shows a
		// completed reversal, so the whole call is refused instead of creating a second reversal.
		boolean isExists = QueryServiceHelper.exists(busWoffParam.getBusEntity(),
				new QFilter[] { new QFilter(this.busModel.HEAD_SRCFINBILLID, "in", busWoffParam.getBillIds()) });

		if (isExists) {

			throw new KDBizException(new ErrorCode("idempotent",
					ResManager.loadKDString("存在已成功执行“单到冲回”的财务单，无法再次冲回。", "AbstractBusWoffService_2", "fi-arapcommon", new Object[0])),
					new Object[0]);
		}
	}

	@Override
	public BusWoffResult busWoff(Set<Long> finIds) {
		BusWoffResult result = new BusWoffResult();
		// An empty or null id set returns an empty result before any initialisation, query or
		// lock.
		if (ObjectUtils.isEmpty(finIds)) {
			return result;
		}
		// Initialisation has to precede the check because the check reads busWoffParam and
		// busModel; both run before the transaction opens.
		this.initBusWoffParam(finIds);
		this.idempotentValidator();// 幂等性校验

		// Any Throwable inside marks this handle for rollback and is rethrown, so pushed bills,
		// saves, audits and write-backs from this run are rolled back together.
		try (TXHandle tx = TX.required("buswoff")) {
			try {
				// 1.获取参与匹配的字段名称Selector
				List<String> finMatchFields = new ArrayList<>(2);
				List<String> busMatchFields = new ArrayList<>(2);

				logger.info("----------BusWoffService " + this.getClass().getSimpleName() + " start----------");
				// Both lists are filled in parallel, so index i of finMatchFields pairs with index
				// i of busMatchFields; compare depends on that alignment.
				this.initMatchSelector(finMatchFields, busMatchFields);

				// 2.获取财务单据需要的所有数据
				DataSet finDataSet = getFinDataSet(finMatchFields);
				// 过滤不满足业务规则的财务单
				if (ObjectUtils.isEmpty(finDataSet)) {
					// getFinDataSet returns null when no financial rows exist or when no
					// organisation survives the system parameter check; either case ends the run
					// with an empty result.
					return result;
				}

				// 3.获取业务单据待加锁的单据id
				Set<Long> srcBusIdSet = getBusIdSet(getSrcBusQFilter(finDataSet));
				// No qualifying source business bill means nothing can be reversed, so the run
				// stops before any lock is taken.
				if (ObjectUtils.isEmpty(srcBusIdSet)) {
					return result;
				}
				logger.info("----------BusWoffService 需要加锁控制并发的需要冲回的源暂估单ID集合：" + srcBusIdSet);
				// 对源单加锁
				ConcurrencyCtrlUtil.addCtrlInTX(busWoffParam.getBusEntity(), ctrlBizKey, srcBusIdSet);

				// 4.加锁后再次查询业务单据数据
				DataSet busDataSet = getBusDataSet(srcBusIdSet, busMatchFields);

				// 5.开始匹配得到待生成暂估冲回单的List
				logger.info("----------BusWoffService match start----------");
				// The subclass pairs financial and business rows here; the returned list is later
				// trimmed by batchBusWoff and reused for the result.
				List<BusWoffRecordVO> woffRecordListV0 = this.match(finDataSet, finMatchFields, busDataSet, busMatchFields);
				// 6.通过woffRecordListV0批量生成暂估冲回单
				logger.info("----------BusWoffService batchBusWoff start----------");
				// Returns the ids that came through the last successful operation of the save,
				// submit and audit chain, across all batches.
				List<Object> woffBillIds = this.batchBusWoff(woffRecordListV0);
				// 7.构建返回结果集
				this.buildBusWoffResult(result, woffRecordListV0, woffBillIds);

				logger.info("----------BusWoffService end----------");
			} catch (Throwable e) {
				tx.markRollback();
				logger.error(e);
				throw e;
			}
		}
		return result;
	}

	/**
	 * Returns pairs of extra fields keyed by financial entry field with the business entry field
	 * as value; an empty map means only the fixed header fields are matched.
	 */
	protected Map<String, String> getOtherMatchField() {
		if (busWoffParam == null) {
			// Allows use before busWoff has run, by building parameters with no bill ids.
			this.initBusWoffParam(null);
		}
		// 需要额外匹配的字段<`财务单分录字段Key`,`业务单分录字段Key`>Map
		Map<String, String> matchField = new HashMap<>(2);
		if (!ObjectUtils.isEmpty(this.busWoffParam)) {

			// The helper chooses the extra pairs from the reversal mode and the financial entity.
			matchField = BusWoffHelper.getOtherMatchField(this.busWoffParam.getWoffMode(),
					this.busWoffParam.getFinEntity());
		}
		return matchField;
	}

	@Override
	public void initMatchSelector(List<String> finMatchFields, List<String> busMatchFields) {
		// 需要额外匹配的字段<`财务单分录字段Key`,`业务单分录字段Key`>Map
		Map<String, String> matchFieldMap = this.getOtherMatchField();

		// keySet and values of one map iterate in the same order, which keeps each financial field
		// aligned with its business counterpart.
		finMatchFields.addAll(matchFieldMap.keySet());
		busMatchFields.addAll(matchFieldMap.values());
		// Extra fields come first, then the fixed header fields, so the extra fields have the
		// highest sort and comparison priority.
		this.initFinMatchSelector(finMatchFields);
		this.initBusMatchSelector(busMatchFields);
	}

	/**
	 * Appends org, currency, counterpart type, counterpart and the amount-based flag in an order
	 * that must mirror initBusMatchSelector index by index.
	 */
	protected void initFinMatchSelector(List<String> finMatchFields) {
		finMatchFields.add(this.finModel.HEAD_ORG);
		finMatchFields.add(this.finModel.HEAD_CURRENCY);
		finMatchFields.add(this.finModel.HEAD_ASSTACTTYPE);
		finMatchFields.add(this.finModel.HEAD_ASSTACT);
		finMatchFields.add("payproperty.isbasedonamt");// 是否按金额
	}

	/**
	 * Starts with the match fields and adds id, dates, entry key and entry quantities and amounts;
	 * the source entry id is checked for presence, but other repeats can remain and are removed
	 * later by getFinDataSet.
	 */
	protected List<String> getFinSelector(List<String> finMatchFields) {
		List<String> selector = new ArrayList<>(8);
		if (!ObjectUtils.isEmpty(finMatchFields)) {
			selector.addAll(finMatchFields);
		}
		selector.add("id");
		selector.add(this.finModel.HEAD_BIZDATE);
		selector.add(orderByDate);
		selector.add(this.finModel.ENTRY_PK);
		String e_sourcebillentryid = this.finModel.ENTRY + "." + this.finModel.E_SOURCEBILLENTRYID;
		if (!selector.contains(e_sourcebillentryid)) {
			selector.add(e_sourcebillentryid);
		}
		selector.add(this.finModel.ENTRY + "." + this.finModel.E_EXPENSEITEM);
		selector.add(this.finModel.ENTRY + "." + this.finModel.E_LINETYPE);
		selector.add(this.finModel.ENTRY + "." + this.finModel.E_ISALLVERIFY);
		selector.add(this.finModel.ENTRY + "." + this.finModel.E_QUANTITY);
		selector.add(this.finModel.ENTRY + "." + this.finModel.E_AMOUNT);
		selector.add(this.finModel.ENTRY + "." + this.finModel.E_LOCALAMT);
		selector.add(this.finModel.ENTRY + "." + this.finModel.E_PRICETAXTOTAL);
		selector.add(this.finModel.ENTRY + "." + this.finModel.E_PRICETAXTOTALLOC);

		return selector;
	}

	/**
	 * Restricts the query to the requested bill ids; getFinDataSet adds an organisation filter on
	 * its second query.
	 */
	protected QFilter getFinQFilter() {
		return new QFilter("id", "in", busWoffParam.getBillIds());
	}

	protected DataSet getFinDataSet(List<String> matchFields) {

		List<String> selector = this.getFinSelector(matchFields);
		// Passing through a HashSet drops repeated field names; the order is lost, which is
		// harmless because rows are read by name.
		Set<String> selectorSet = new HashSet<>(selector);
		selector = new ArrayList<>(selectorSet);
		// 根据单据ID获取财务单行数据集
		DataSet dataSet = QueryServiceHelper.queryDataSet("", busWoffParam.getFinEntity(), String.join(",", selector),
				new QFilter[] { this.getFinQFilter() }, "");
		// An empty result gives null rather than an empty data set, and busWoff treats that as
		// nothing to do.
		if (!dataSet.hasNext()) {
			return null;
		}

		List<Long> orgIds = new ArrayList<>(2);
		// When the financial entity is ar_finarbill, counterparts of type bd_supplier need
		// conversion; otherwise bd_customer ones do.
		boolean isAr = "ar_finarbill".equals(this.busWoffParam.getFinEntity());
		String needDealAsstacttype = isAr ? "bd_supplier" : "bd_customer";
		Set<Long> needDealAsstactIdSet = new HashSet<>(2);
		// Iterating a copy keeps dataSet usable; one pass collects the distinct organisations and
		// the counterpart ids to convert.
		for (Row row : dataSet.copy()) {
			if (!orgIds.contains(row.getLong("org"))) {
				orgIds.add(row.getLong("org"));
			}
			// 在需要额外匹配往来户且往来户类型为需处理的类型时，提取往来户用于业务合作伙伴转换
			if (!ObjectUtils.isEmpty(matchFields) && matchFields.contains("asstact")
					&& needDealAsstacttype.equals(row.getString("asstacttype"))) {
				needDealAsstactIdSet.add(row.getLong("asstact"));
			}
		}

		// 按系统参数过滤组织
		BusWoffHelper.matchSystemParameter(isAr, orgIds);
		// The data set is queried again so that only rows of the orgs kept by the parameter check
		// remain.
		if (ObjectUtils.isEmpty(orgIds)) {
			return null;
		}
		// The first data set is closed before it is replaced by the organisation-filtered query.
		dataSet.close();
		dataSet = QueryServiceHelper.queryDataSet("", busWoffParam.getFinEntity(), String.join(",", selector),
				new QFilter[] { this.getFinQFilter(), new QFilter("org", "in", orgIds) }, "");

		if (!ObjectUtils.isEmpty(needDealAsstactIdSet)) {
			// 处理往来户类型为客户供应商时，业务合作伙伴转换。
			dataSet = this.dealAsstactDataSet(needDealAsstacttype, needDealAsstactIdSet, dataSet, selector);
		}

		// Sorted by every match field and then bookdate, the same key order getBusDataSet uses, so
		// match receives two sets sorted alike for compare.
		dataSet = dataSet.orderBy(this.getOrderByField(matchFields).toArray(new String[0]));
		return dataSet;
	}

	/**
	 * 处理往来户类型为客户供应商时，业务合作伙伴转换
	 */
	protected DataSet dealAsstactDataSet(String asstacttype, Set<Long> asstactIdSet, DataSet dataSet,
			List<String> selector) {
		// 默认不处理，由子类覆写
		return dataSet;
	}

	/**
	 * Match fields keep their list order as sort priority and bookdate is appended last; for
	 * example [org, currency] sorts by org, then currency, then bookdate.
	 */
	protected List<String> getOrderByField(List<String> matchField) {
		List<String> orderSelector = new ArrayList<>(2);
		if (!ObjectUtils.isEmpty(matchField)) {

			orderSelector.addAll(matchField);
		}
		orderSelector.add(orderByDate);
		return orderSelector;
	}

	protected QFilter getSrcBusQFilter(DataSet finDataSet) {

		// The base filter ignores finDataSet: status C, not itself a write-off bill, and a nonzero
		// un-reversed entry quantity; overrides can link it to the financial rows.
		return new QFilter(busModel.HEAD_BILLSTATUS, "=", "C")
				.and(this.busModel.HEAD_WRITEOFFBUSINESS, "=", Boolean.FALSE)
				.and(this.busModel.ENTRY + "." + this.busModel.E_UNWOFFQTY, "<>", BigDecimal.ZERO);
	}

	protected Set<Long> getBusIdSet(QFilter filter) {

		Set<Long> srcBusIdSet = new HashSet<>(4);
		// A null filter yields an empty set, which makes busWoff stop before locking.
		if (filter == null) {
			return srcBusIdSet;
		}
		DataSet dataSet = ArApXDBHelper.queryDataSet(busWoffParam.getBusEntity(), "id", filter, "", "buswoffquery");
		// Several entry rows of one bill can carry the same id; the set keeps each bill once.
		for (Row row : dataSet) {
			srcBusIdSet.add(row.getLong("id"));
		}
		return srcBusIdSet;
	}

	/**
	 * Same order as initFinMatchSelector, so the business field at each index answers the
	 * financial field at that index.
	 */
	protected void initBusMatchSelector(List<String> busMatchFields) {
		busMatchFields.add(this.busModel.HEAD_ORG);
		busMatchFields.add(this.busModel.HEAD_CURRENCY);
		busMatchFields.add(this.busModel.HEAD_ASSTACTTYPE);
		busMatchFields.add(this.busModel.HEAD_ASSTACT); // 供应商/客户
		busMatchFields.add("payproperty.isbasedonamt");// 是否按金额
	}

	/**
	 * 获取业务单据的selector
	 * 
	 * @return List
	 */
	protected List<String> getBusSelector(List<String> matchFields) {
		List<String> selector = new ArrayList<>(28);
		if (!ObjectUtils.isEmpty(matchFields)) {
			selector.addAll(matchFields);
		}
		// dealWoffRecord and woffMatch read the amount-based flag, so it is added even when the
		// match fields lack it.
		if (!selector.contains("payproperty.isbasedonamt")) {
			selector.add("payproperty.isbasedonamt");
		}

		// 额外需要查询或者排序
		selector.add("id");
		selector.add(this.busModel.HEAD_BILLNO);
		selector.add("asstact.masterid");
		selector.add("bookdate");
		// Transaction and base currency precisions feed the price calculators in dealWoffRecord.
		selector.add("currency.amtprecision");
		selector.add("basecurrency.amtprecision");
		// 单据头关注
		selector.add(this.busModel.HEAD_EXCHANGERATE);
		selector.add(this.busModel.HEAD_QUOTATION);
		selector.add(this.busModel.HEAD_ISINCLUDETAX);
		selector.add("billtype.number");
		// 单据分录关注
		selector.add(this.busModel.ENTRY_PK);
		// Added only when the match fields have not already put it in, because a repeated name
		// would reach the query twice.
		String e_sourcebillentryid = this.busModel.ENTRY + "." + this.busModel.E_SOURCEBILLENTRYID;
		if (!selector.contains(e_sourcebillentryid)) {
			selector.add(e_sourcebillentryid);
		}
		String e_ispresent = this.busModel.ENTRY + "." + this.busModel.E_ISPRESENT;
		if (!selector.contains(e_ispresent)) {
			selector.add(e_ispresent);
		}
		selector.add(this.busModel.ENTRY + "." + this.busModel.E_QUANTITY);
		selector.add(this.busModel.ENTRY + "." + this.busModel.E_AMOUNT);
		selector.add(this.busModel.ENTRY + "." + this.busModel.E_EXPENSEITEM);
		selector.add(this.busModel.ENTRY + "." + this.busModel.E_LINETYPE);
		// The un-reversed and un-invoiced figures selected here are what getBusEnableInvoiceListVO
		// turns into reversible amounts.
		selector.add(this.busModel.ENTRY + "." + this.busModel.E_UNWOFFQTY);
		selector.add(this.busModel.ENTRY + "." + this.busModel.E_UNWOFFTAX);
		selector.add(this.busModel.ENTRY + "." + this.busModel.E_UNWOFFTAXLOCAL);
		selector.add(this.busModel.ENTRY + "." + this.busModel.E_UNWOFFNOTAXAMT);
		selector.add(this.busModel.ENTRY + "." + this.busModel.E_UNWOFFNOTAXLOCAMT);
		selector.add(this.busModel.ENTRY + "." + this.busModel.E_UNWOFFAMT);
		selector.add(this.busModel.ENTRY + "." + this.busModel.E_UNWOFFLOCAMT);
		selector.add(this.busModel.ENTRY + "." + this.busModel.E_UNINVOICEDQTY);
		selector.add(this.busModel.ENTRY + "." + this.busModel.E_UNINVNOTAXAMT);
		selector.add(this.busModel.ENTRY + "." + this.busModel.E_TAXRATE);
		selector.add(this.busModel.ENTRY + "." + this.busModel.E_DISCOUNTMODE);
		selector.add(this.busModel.ENTRY + "." + this.busModel.E_DISCOUNTRATE);
		selector.add(this.busModel.ENTRY + "." + this.busModel.E_DISCOUNTAMOUNT);
		selector.add(this.busModel.ENTRY + "." + this.busModel.E_UNITPRICE);
		selector.add(this.busModel.ENTRY + "." + this.busModel.E_TAXUNITPRICE);

		return selector;
	}

	protected DataSet getBusDataSet(Set<Long> srcBusIdSet, List<String> matchFields) {

		// Repeated names are removed as in getFinDataSet; no organisation filter is applied to
		// business bills.
		List<String> selector = this.getBusSelector(matchFields);
		Set<String> selectorSet = new HashSet<>(selector);
		selector = new ArrayList<>(selectorSet);

		DataSet dataSet = QueryServiceHelper.queryDataSet("getBusDataSet", busWoffParam.getBusEntity(),
				String.join(",", selector), new QFilter[] { new QFilter("id", "in", srcBusIdSet) }, "");
		// Null on no rows, like the financial side.
		if (!dataSet.hasNext()) {
			return null;
		}

		// The counterpart conversion runs only when asstact is a match field, mirroring
		// getFinDataSet so that both sides end up comparable.
		if (!ObjectUtils.isEmpty(matchFields) && matchFields.contains("asstact")) {
			// 在需要额外匹配往来户且往来户类型为需处理的类型时，提取往来户用于业务合作伙伴转换
			String needDealAsstacttype = "ar_finarbill".equals(this.busWoffParam.getFinEntity()) ? "bd_supplier"
					: "bd_customer";
			Set<Long> needDealAsstactIdSet = new HashSet<>(2);
			for (Row row : dataSet.copy()) {
				if (needDealAsstacttype.equals(row.getString("asstacttype"))) {
					needDealAsstactIdSet.add(row.getLong("asstact"));
				}
			}

			if (!ObjectUtils.isEmpty(needDealAsstactIdSet)) {
				// 处理往来户类型为客户供应商时，业务合作伙伴转换。
				dataSet = this.dealAsstactDataSet(needDealAsstacttype, needDealAsstactIdSet, dataSet, selector);
			}
		}

		// Same sort as the financial set: match fields in order, then bookdate.
		dataSet = dataSet.orderBy(this.getOrderByField(matchFields).toArray(new String[0]));
		return dataSet;
	}

	/**
	 * Must return the reversal records, one per financial entry and business entry pairing, built
	 * mainly with compare and dealWoffRecord.
	 */
	protected abstract List<BusWoffRecordVO> match(DataSet finDataSet, List<String> finMatchFields, DataSet busDataSet,
			List<String> busMatchFields);

	/**
	 * Works like a multi-key comparator over the aligned field lists, returning the sign from the
	 * first differing field. A return of 0 with isNullEquality emptied means equal only because
	 * both sides were blank or zero; woffMatch reads that as no match. Example: org 100 vs 100
	 * continues, then currency 1 vs 2 returns -1.
	 */
	protected int compare(Row finRow, List<String> finMatchFields, Row busRow, List<String> busMatchFields,
			StringBuilder isNullEquality) {
		int comparator = 0;
		boolean usedMaterial = false;
		// usedMaterial is true only when material masterid is a match field and the financial row
		// holds a nonzero id; it decides whether expenseitem or material and measureunit pairs are
		// skipped.
		if (finMatchFields.contains(this.finModel.ENTRY + "." + this.finModel.E_MATERIAL + ".masterid")) {
			// 财务单是否使用了物料
			Long materialId = finRow.getLong(this.finModel.ENTRY + "." + this.finModel.E_MATERIAL + ".masterid");
			if (materialId != null && materialId != 0) {
				usedMaterial = true;
			}
		}
		// The loop is bounded by finMatchFields, so busMatchFields must be at least as long and
		// aligned by index.
		for (int i = 0; i < finMatchFields.size(); i++) {
			String busField = busMatchFields.get(i);
			// 获取对应数据集中的指定字段对象值
			Object finValue = finRow.get(finMatchFields.get(i));
			Object busValue = busRow.get(busField);

			// 两侧字段均有值时比较大小
			if (!ObjectUtils.isEmpty(finValue) && !ObjectUtils.isEmpty(busValue)) {
				if (finValue instanceof Long) {
					if ((usedMaterial && busField.contains("expenseitem"))
							|| (!usedMaterial && busField.contains("material"))
							|| (!usedMaterial && busField.contains("measureunit"))) {
						// 财务使用物料时不匹配费用项目，财务未使用物料时不匹配物料和计量单位
						continue;
					}
					// Long values are compared numerically; equal nonzero ids leave comparator at
					// 0 and move on to the next field.
					if ((Long) finValue > (Long) busValue) {
						comparator = 1;// > 返回 1
					} else if ((Long) finValue < (Long) busValue) {
						comparator = -1;// < 返回 -1
					} else if ((Long) finValue == 0) {
						// 两者字段均为零值
						if (busField.contains("linetype")) {
							continue; // 行类型为零值时忽略
						}
						// Equal zero ids on a field other than linetype end the comparison as a
						// blank equality with the flag emptied.
						isNullEquality.setLength(0);
						return 0;
					}
				} else if (finValue instanceof Integer) {
					// Integer fields follow the Long rule, without the skips for material,
					// measureunit, expenseitem or linetype.
					if ((Integer) finValue > (Integer) busValue) {
						comparator = 1;// > 返回 1
					} else if ((Integer) finValue < (Integer) busValue) {
						comparator = -1;// < 返回 -1
					} else if ((Integer) finValue == 0) {
						isNullEquality.setLength(0);
						return 0;
					}
				} else if (finValue instanceof Date) {
					// Dates compare by instant, so a later financial date returns a positive
					// value.
					comparator = ((Date) finValue).compareTo(((Date) busValue));
				} else if (finValue instanceof BigDecimal) {
					// BigDecimal需要compareTo比较，不能简单先toString在比较字母表先后
					comparator = ((BigDecimal) finValue).compareTo(((BigDecimal) busValue));
				} else {
					// Other types compare by string text, so "10" sorts before "9".
					comparator = String.valueOf(finValue).compareTo(String.valueOf(busValue));
				}
				// 在当前Field基础比较结果大于小于且有效时，不再继续比较其他Field
				if (comparator != 0) {
					break;
				}
			} else {
				// 至少一方字段为空
				if ((usedMaterial && busField.contains("expenseitem")) // 财务使用物料，业务不匹配费用项目
						|| (!usedMaterial && busField.contains("material")) // 财务未使用物料，业务不匹配物料
						|| (!usedMaterial && busField.contains("measureunit"))
						|| (busField.contains("linetype") && busValue == null)) {
					// 忽略该字段，继续比较下一个字段
				} else {
					// Both sides blank on a field that is not skipped: equal, but flagged as a
					// blank equality.
					if (ObjectUtils.isEmpty(finValue) && ObjectUtils.isEmpty(busValue)) {
						isNullEquality.setLength(0);
						return 0;
					}
					// 一个为空，一个不为空
					if (!ObjectUtils.isEmpty(busValue)) {
						// A blank financial value against a filled business value sorts low and
						// returns -1; the reverse case returns 1.
						return -1;
					}
					return 1;
				}
			}
		}
		return comparator;
	}

	protected BusWoffRecordVO getBusEnableInvoiceListVO(Map<Long, BusWoffRecordVO> busEnableWoffRecordListVO,
			Row busRow) {
		// Records are cached by business entry id so that every financial row matched to the same
		// entry draws down one shared remainder.
		Long busEntryId = busRow.getLong(this.busModel.ENTRY_PK);
		BusWoffRecordVO busEnableWoffRecordVO = busEnableWoffRecordListVO.get(busEntryId);
		if (busEnableWoffRecordVO == null) {
			BigDecimal busUnWoffQty = busRow.getBigDecimal(this.busModel.ENTRY + "." + this.busModel.E_UNWOFFQTY);
			BigDecimal busUnWoffNoTaxAmt = busRow
					.getBigDecimal(this.busModel.ENTRY + "." + this.busModel.E_UNWOFFNOTAXAMT);
			BigDecimal busUnInvoicedQty = busRow.getBigDecimal(this.busModel.ENTRY + "." + this.busModel.E_UNINVOICEDQTY);
			BigDecimal busUnInvoicedNoTaxAmt = busRow
					.getBigDecimal(this.busModel.ENTRY + "." + this.busModel.E_UNINVNOTAXAMT);
			BigDecimal busEnableWoffQty = busUnWoffQty;
			BigDecimal busEnableWoffNoTaxAmt = busUnWoffNoTaxAmt;
			// Outside DIRECT mode the reversible amount is capped by the un-invoiced amount in
			// absolute value; for example un-reversed quantity 10 with un-invoiced 6 gives 6.
			if (WoffModeEnum.DIRECT != this.busWoffParam.getWoffMode()) {
				if (busUnWoffQty.abs().compareTo(busUnInvoicedQty.abs()) > 0) {
					busEnableWoffQty = busUnInvoicedQty;
				}
				if (busUnWoffNoTaxAmt.abs().compareTo(busUnInvoicedNoTaxAmt.abs()) > 0) {
					busEnableWoffNoTaxAmt = busUnInvoicedNoTaxAmt;
				}
			}

			busEnableWoffRecordVO = new BusWoffRecordVO(busEntryId, busEnableWoffQty,
					busRow.getBigDecimal(this.busModel.ENTRY + "." + this.busModel.E_UNWOFFTAX),
					busRow.getBigDecimal(this.busModel.ENTRY + "." + this.busModel.E_UNWOFFTAXLOCAL),
					busEnableWoffNoTaxAmt,
					busRow.getBigDecimal(this.busModel.ENTRY + "." + this.busModel.E_UNWOFFNOTAXLOCAMT),
					busRow.getBigDecimal(this.busModel.ENTRY + "." + this.busModel.E_UNWOFFAMT),
					busRow.getBigDecimal(this.busModel.ENTRY + "." + this.busModel.E_UNWOFFLOCAMT), busUnWoffQty,
					busUnWoffNoTaxAmt);
			// Starts as already fully reversed when invoicedNoTaxAmt equals priceTaxTotal minus
			// tax; equals also compares scale, so 5.0 and 5.00 count as different.
			busEnableWoffRecordVO.setBusLastForAll(busEnableWoffRecordVO.getInvoicedNoTaxAmt()
					.equals(busEnableWoffRecordVO.getPriceTaxTotal().subtract(busEnableWoffRecordVO.getTax())));
			// The cached record is updated by dealWoffRecord after each reversal, so the next
			// match sees the reduced remainder.
			busEnableWoffRecordListVO.put(busEntryId, busEnableWoffRecordVO);
		}
		return busEnableWoffRecordVO;
	}

	protected BusWoffRecordVO dealWoffRecord(Map<Long, BusWoffRecordVO> finEnableInvoiceListVO, Row finRow,
			Map<Long, BusWoffRecordVO> busEnableWoffRecordListVO, Row busRow) {
		// 财务单分录已全部冲回，不再生成
		BusWoffRecordVO finEnableInvoiceVO = BusWoffHelper.getFinEnableInvoiceListVO(finEnableInvoiceListVO, finRow,
				finModel);
		// A financial entry with nothing left to reverse produces no record; null is the caller's
		// signal to skip.
		if (finEnableInvoiceVO.isFinAllWoffed()) {
			return null;
		}

		// 业务单分录可冲回的情况
		BusWoffRecordVO busEnableWoffRecordVO = this.getBusEnableInvoiceListVO(busEnableWoffRecordListVO, busRow);
		// A business entry whose remainder is used up also produces no record.
		if (busEnableWoffRecordVO.isBusLastForAll()) {
			// 业务单分录已全部冲回，不再生成
			return null;
		}

		boolean isAllWoff = finRow.getBoolean(this.finModel.ENTRY + "." + this.finModel.E_ISALLVERIFY);
		boolean isBasedonAmt = busRow.getBoolean("payproperty.isbasedonamt");
		BigDecimal curNoTaxAmt = BigDecimal.ZERO;
		boolean busLastForAll = false;
		int precision = busRow.getInteger("currency.amtprecision");
		BigDecimal taxRate = busRow.getBigDecimal(this.busModel.ENTRY + "." + this.busModel.E_TAXRATE);
		String discountMode = busRow.getString(this.busModel.ENTRY + "." + this.busModel.E_DISCOUNTMODE);
		BigDecimal discountRate = busRow.getBigDecimal(this.busModel.ENTRY + "." + this.busModel.E_DISCOUNTRATE);
		// Reversal figures are negative, so the stored discount amount is negated to match the
		// direction of the reversal.
		BigDecimal discountAmount = busRow.getBigDecimal(this.busModel.ENTRY + "." + this.busModel.E_DISCOUNTAMOUNT)
				.negate();

		// 计算业务单本次冲回的，含无税金额、含无税本位币金额、含税金额、含税本位币金额信息，构造冲回记录，
		BigDecimal curQuantity;
		IPriceCalculate calculator;
		// Amount-based entries reverse money with a fixed negated quantity, while quantity-based
		// entries derive the amounts from a reversed quantity and the unit price.
		if (isBasedonAmt) {
			curQuantity = busRow.getBigDecimal(this.busModel.ENTRY + "." + this.busModel.E_QUANTITY).negate();
			// 金额式分录，仅在财务单与业务单金额同向时计算本次冲回金额
			BigDecimal finAmount = finRow.getBigDecimal(this.finModel.ENTRY + "." + this.finModel.E_AMOUNT);
			BigDecimal busAmount = busRow.getBigDecimal(this.busModel.ENTRY + "." + this.busModel.E_AMOUNT);
			// A positive product means both amounts are nonzero and have the same sign; for
			// example 100 against -50 leaves curNoTaxAmt at zero unless the gift or zero-amount
			// case below applies.
			if (finAmount.multiply(busAmount).compareTo(BigDecimal.ZERO) > 0) {
				if (isAllWoff) {
					curNoTaxAmt = busEnableWoffRecordVO.getAmount().negate();
					busLastForAll = true;
				} else {
					// In DIRECT mode, a financial amount at least as large as the remainder takes
					// the whole remainder and closes the entry; otherwise it reverses just the
					// financial amount.
					if (WoffModeEnum.DIRECT == this.busWoffParam.getWoffMode()) {
						if (finEnableInvoiceVO.getInvoicedNoTaxAmt().abs()
								.compareTo(busEnableWoffRecordVO.getAmount().abs()) >= 0) {
							curNoTaxAmt = busEnableWoffRecordVO.getAmount().negate();
							busLastForAll = true;
						} else {
							curNoTaxAmt = finEnableInvoiceVO.getInvoicedNoTaxAmt().negate();
						}
					} else {
						// 跟财务单的可冲回金额对比大小
						if (finEnableInvoiceVO.getInvoicedNoTaxAmt().abs()
								.compareTo(busEnableWoffRecordVO.getAmount().abs()) >= 0) {
							logger.info("realunwoffamt:" + busEnableWoffRecordVO.getRealUnWoffAmt());
							// 财务单金额>=可冲回，最大只能冲当前业务单所有可冲回的金额
							curNoTaxAmt = busEnableWoffRecordVO.getAmount().negate();
							// Closes the entry only when the uncapped un-reversed amount equals
							// the reversible one; for example real 100 with reversible 60, capped
							// by un-invoiced, stays open for later invoices.
							busLastForAll = busEnableWoffRecordVO.getRealUnWoffAmt().abs()
									.compareTo(busEnableWoffRecordVO.getAmount().abs()) == 0;
						} else {
							// 财务单金额<可冲回，冲财务单的金额
							curNoTaxAmt = finEnableInvoiceVO.getInvoicedNoTaxAmt().negate();
						}
					}
				}
			}
			// Gift lines, or lines where both amounts are zero, reverse the whole remainder
			// whatever the sign check decided.
			if (busRow.getBoolean(this.busModel.ENTRY + "." + this.busModel.E_ISPRESENT)
					|| (finAmount.compareTo(BigDecimal.ZERO) == 0	// 财务单分录金额为0
					&& busAmount.compareTo(BigDecimal.ZERO) == 0)	// 业务单分录金额为0
			) {
				// 赠品或者财务单分录金额和业务单分录金额都为0，则冲回业务单所有可冲的金额
				curNoTaxAmt = busEnableWoffRecordVO.getAmount().negate();
				busLastForAll = true;
			}

			// Amount-based reversal carries no discount, so the mode and rate are cleared before
			// the total-based calculator runs.
			discountMode = "NULL";
			discountRate = BigDecimal.ZERO;
			calculator = new PriceTotalCalculator(curQuantity, curNoTaxAmt, taxRate, discountMode, discountRate,
					precision);
		} else {
			// 本次冲回数量不能超过业务单可冲回数量
			if (!isAllWoff && finEnableInvoiceVO.getInvoicedQty().abs()
					.compareTo(busEnableWoffRecordVO.getQuantity().abs()) < 0) {
				// 财务单数量小于可冲回数量，冲财务单的数量
				curQuantity = finEnableInvoiceVO.getInvoicedQty().negate();
			} else {
				// 冲回业务单全部可冲回数量
				curQuantity = busEnableWoffRecordVO.getQuantity().negate();
				// DIRECT mode closes the entry on a full take; other modes close it only when
				// reversible equals real un-reversed quantity, so reversible 6 against real 10
				// stays open.
				busLastForAll = WoffModeEnum.DIRECT == this.busWoffParam.getWoffMode()
						|| busEnableWoffRecordVO.getQuantity().compareTo(busEnableWoffRecordVO.getRealUnWoffQty()) == 0;
				if (!busLastForAll) {
					logger.info("realunwoffqty:" + busEnableWoffRecordVO.getRealUnWoffQty());
				}
			}
			if (busRow.getBoolean(this.busModel.HEAD_ISINCLUDETAX)) {

				// With a TOTAL discount the amount is rebuilt from rate times the reversed
				// quantity; for example rate 2, quantity -3 and precision 2 give -6.00.
				if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
					discountAmount = discountRate.multiply(curQuantity).setScale(precision, RoundingMode.HALF_UP);
				}
				calculator = new TaxUnitPriceCalculator(curQuantity,
						busRow.getBigDecimal(this.busModel.ENTRY + "." + this.busModel.E_TAXUNITPRICE), taxRate,
						discountMode, discountRate, precision, BigDecimal.ZERO, discountAmount);
			} else {
				if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
					// The tax-exclusive price path scales the same product by one plus the tax
					// rate over 100; rate 2, quantity -3 and tax 13 give -6.78.
					discountAmount = discountRate.multiply(curQuantity)
							.multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100L))))
							.setScale(precision, RoundingMode.HALF_UP);
				}
				calculator = new UnitPriceCalculator(curQuantity,
						busRow.getBigDecimal(this.busModel.ENTRY + "." + this.busModel.E_UNITPRICE), taxRate,
						discountMode, discountRate, precision, BigDecimal.ZERO, discountAmount);
			}
		}

		// Wraps the chosen calculator with exchange rate, base currency precision and quotation;
		// calculate must run before any getter below is read.
		PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator,
				busRow.getBigDecimal(this.busModel.HEAD_EXCHANGERATE),
				busRow.getInteger("basecurrency.amtprecision").intValue(),
				busRow.getString(this.busModel.HEAD_QUOTATION));
		localCalculator.calculate();
		BusWoffRecordVO vo = new BusWoffRecordVO(finRow.getLong("id"), finRow.getLong(this.finModel.ENTRY_PK),
				busRow.getLong("id"), busRow.getLong(this.busModel.ENTRY_PK));
		vo.setWoffBizDate(finRow.getDate(this.finModel.HEAD_BIZDATE));
		vo.setQuantity(localCalculator.getQuantity());
		vo.setDiscountAmt(localCalculator.getDiscountamount());
		vo.setDiscountLocaAmt(localCalculator.getDiscountamountlocal());
		// On the closing reversal the negated cached remainders are used instead of recalculated
		// figures, so rounding leftovers on the entry are cleared exactly.
		if (busLastForAll) {
			// 本次是对该业务单分录最后一次冲回，冲回全部剩余金额
			busEnableWoffRecordVO.setBusLastForAll(true);
			vo.setBusLastForAll(true);
			vo.setTax(busEnableWoffRecordVO.getTax().negate());
			vo.setTaxLocalAmt(busEnableWoffRecordVO.getTaxLocalAmt().negate());
			vo.setAmount(busEnableWoffRecordVO.getAmount().negate());
			vo.setLocalAmt(busEnableWoffRecordVO.getLocalAmt().negate());
			vo.setPriceTaxTotal(busEnableWoffRecordVO.getPriceTaxTotal().negate());
			vo.setPriceTaxTotalBase(busEnableWoffRecordVO.getPriceTaxTotalBase().negate());
		} else {
			vo.setTax(localCalculator.getTax());
			vo.setTaxLocalAmt(localCalculator.getTaxlocal());
			vo.setAmount(localCalculator.getAmount());
			vo.setLocalAmt(localCalculator.getAmountlocal());
			vo.setPriceTaxTotal(localCalculator.getPricetaxtotal());
			vo.setPriceTaxTotalBase(localCalculator.getPricetaxtotallocal());

			// 更新源单可冲回的各项统计数量，数量、无税金额、无税本位币金额、含税金额、含税本位币金额
			busEnableWoffRecordVO.setQuantity(busEnableWoffRecordVO.getQuantity().add(curQuantity));
			busEnableWoffRecordVO.setRealUnWoffQty(busEnableWoffRecordVO.getRealUnWoffQty().add(curQuantity));
			busEnableWoffRecordVO.setTax(busEnableWoffRecordVO.getTax().add(localCalculator.getTax()));
			busEnableWoffRecordVO
					.setTaxLocalAmt(busEnableWoffRecordVO.getTaxLocalAmt().add(localCalculator.getTaxlocal()));
			busEnableWoffRecordVO.setAmount(busEnableWoffRecordVO.getAmount().add(localCalculator.getAmount()));
			busEnableWoffRecordVO.setRealUnWoffAmt(busEnableWoffRecordVO.getRealUnWoffAmt().add(localCalculator.getAmount()));
			busEnableWoffRecordVO
					.setLocalAmt(busEnableWoffRecordVO.getLocalAmt().add(localCalculator.getAmountlocal()));
			busEnableWoffRecordVO.setPriceTaxTotal(
					busEnableWoffRecordVO.getPriceTaxTotal().add(localCalculator.getPricetaxtotal()));
			busEnableWoffRecordVO.setPriceTaxTotalBase(
					busEnableWoffRecordVO.getPriceTaxTotalBase().add(localCalculator.getPricetaxtotallocal()));
			// After each partial reversal the closed state is recomputed from the updated
			// remainders.
			busEnableWoffRecordVO.setBusLastForAll(busEnableWoffRecordVO.getInvoicedNoTaxAmt().equals(busEnableWoffRecordVO.getPriceTaxTotal().subtract(busEnableWoffRecordVO.getTax())));
		}

		// Hook for subclasses to adjust the financial entry's remaining figures after this record
		// is built.
		this.dealFinInvoice(finRow, finEnableInvoiceVO, vo);
		return vo;
	}

	/**
	 * 子类需要调整财务单可冲回信息的，需覆写本方法
	 */
	protected void dealFinInvoice(Row finRow, BusWoffRecordVO finEnableInvoiceVO, BusWoffRecordVO busWoffRecordVO) {
	}

	protected List<Object> batchBusWoff(List<BusWoffRecordVO> woffRecordListVO) {
		List<Object> woffBillIds = new ArrayList<>(2);
		if (ObjectUtils.isEmpty(woffRecordListVO)) {
			return woffBillIds;
		}
		// 1.过滤冲回数量为0的记录
		woffRecordListVO.removeIf(woffRecordVO -> woffRecordVO.getQuantity().compareTo(BigDecimal.ZERO) == 0);
		if (ObjectUtils.isEmpty(woffRecordListVO)) {
			return woffBillIds;
		}

		// 本批次下推的源单id集合
		Set<Long> srcBusIdSet = new HashSet<>(2);
		// 本批次的冲回记录
		List<BusWoffRecordVO> batchWoffRecordListVO = new ArrayList<>(2);
		// Batch size is counted in records, not bills; by default 2000, from getBusWoffBatchSize.
		int batchSize = this.getBusWoffBatchSize();
		int batchEntryCount = 0;
		// 按财务单分组的冲回记录
		Map<Long, List<BusWoffRecordVO>> woffRecordListVOByFinId = woffRecordListVO.stream()
				.collect(Collectors.groupingBy(BusWoffRecordVO::getFinId));
		for (List<BusWoffRecordVO> curWoffRecordListVOByFinId : woffRecordListVOByFinId.values()) {
			Map<Long, List<BusWoffRecordVO>> woffRecordListVOBySrcBusId;
			// In WRITTENOFF mode records group by woffBusId instead of the source business id, and
			// that id becomes the push source.
			if (WoffModeEnum.WRITTENOFF == this.busWoffParam.getWoffMode()) {
				// 冲销生成的暂估单
				woffRecordListVOBySrcBusId = curWoffRecordListVOByFinId.stream()
						.collect(Collectors.groupingBy(BusWoffRecordVO::getWoffBusId));
			} else {
				woffRecordListVOBySrcBusId = curWoffRecordListVOByFinId.stream()
						.collect(Collectors.groupingBy(BusWoffRecordVO::getSrcBusId));
			}
			for (Map.Entry<Long, List<BusWoffRecordVO>> curWoffRecordListVOEntry : woffRecordListVOBySrcBusId
					.entrySet()) {
				Long srcBusId = curWoffRecordListVOEntry.getKey();
				List<BusWoffRecordVO> curWoffRecordListVO = curWoffRecordListVOEntry.getValue();
				// A group that alone reaches the batch size is pushed by itself, and the batch
				// being gathered stays open.
				if (batchSize <= curWoffRecordListVO.size()) {
					// 单个源单的记录数达到批量阈值，单独下推
					Set<Long> singleSrcBusIdSet = new HashSet<>(1);
					singleSrcBusIdSet.add(srcBusId);
					woffBillIds.addAll(this.doBusWoff(singleSrcBusIdSet, curWoffRecordListVO));
				} else {
					int endBatchEntryCount = batchEntryCount + curWoffRecordListVO.size();
					// A business bill already in the batch, reached again from another financial
					// bill, forces a flush first, so one push holds each source id once. With size
					// 5 and groups of 3, 2 and 4, the first two are pushed together and the 4
					// waits.
					if (endBatchEntryCount <= batchSize && !srcBusIdSet.contains(srcBusId)) {
						if (endBatchEntryCount == batchSize) {
							// 加入本批次后达到阈值，执行下推
							srcBusIdSet.add(srcBusId);
							batchWoffRecordListVO.addAll(curWoffRecordListVO);
							woffBillIds.addAll(this.doBusWoff(srcBusIdSet, batchWoffRecordListVO));
							srcBusIdSet.clear();
							batchWoffRecordListVO.clear();
							batchEntryCount = 0;
						} else {
							// 加入本批次，继续循环
							srcBusIdSet.add(srcBusId);
							batchWoffRecordListVO.addAll(curWoffRecordListVO);
							batchEntryCount = endBatchEntryCount;
						}
					} else {
						// 先下推当前批次，随后清空集合，再加入当前源单
						woffBillIds.addAll(this.doBusWoff(srcBusIdSet, batchWoffRecordListVO));
						srcBusIdSet.clear();
						batchWoffRecordListVO.clear();
						srcBusIdSet.add(srcBusId);
						batchWoffRecordListVO.addAll(curWoffRecordListVO);
						batchEntryCount = curWoffRecordListVO.size();
					}
				}
			}
		}

		// 循环结束，下推剩余批次
		if (!srcBusIdSet.isEmpty()) {
			// Pushes whatever is left after the loop.
			woffBillIds.addAll(this.doBusWoff(srcBusIdSet, batchWoffRecordListVO));
		}
		return woffBillIds;
	}

	protected List<Object> doBusWoff(Set<Long> srcBusIdSet, List<BusWoffRecordVO> batchWoffRecordListVO) {
		List<Object> woffBillIds = new ArrayList<>(2);
		if (ObjectUtils.isEmpty(srcBusIdSet)) {
			return woffBillIds;
		}
		// 2.批量下推 & 获取转换结果
		Map<String, Object> map = BOTPHelper.push4Result(busWoffParam.getBusEntity(), busWoffParam.getBusEntity(),
				this.busWoffParam.getWoffRuleId(), srcBusIdSet.stream().collect(Collectors.toList()));
		Object convertResult = map.get("convertResult");
		// Any convert result in the returned map is treated as failure and raised with its report,
		// which rolls back the transaction.
		if (convertResult != null) {
			ConvertOperationResult result = (ConvertOperationResult) convertResult;
			String convertReport = BOTPHelper.getConvertReport(result);
			logger.info("------AbstractBusWoffService-botp.ConvertReport------" + convertReport);
			throw new KDBizException(new ErrorCode("botp", String.format(
					ResManager.loadKDString("暂估冲回下推失败：%s", "AbstractBusWoffService_1", "fi-arapcommon", new Object[0]),
					convertReport)), new Object[0]);
		}
		@SuppressWarnings("unchecked")
		List<DynamicObject> woffList = (List<DynamicObject>) map.get("trgBills");
		if (ObjectUtils.isEmpty(woffList)) {
			logger.info("------AbstractBusWoffService-没有获得下推生成的冲回单。");
			return woffBillIds;
		}

		// 3.给冲回单赋值并保存
		List<BusWoffRecordVO> batchWoffRecordListVOTemp = new ArrayList<>(batchWoffRecordListVO.size());
		batchWoffRecordListVOTemp.addAll(batchWoffRecordListVO);
		woffBillIds = this.buildWoffBill(batchWoffRecordListVOTemp, woffList);

		// 4.回写源业务单
		if (!ObjectUtils.isEmpty(woffBillIds)) {
			// Write-back happens only when at least one reversal bill came through the operation
			// chain.
			this.writeBackSrcBusEntry(srcBusIdSet, batchWoffRecordListVO);
		}
		return woffBillIds;
	}

	private List<Object> buildWoffBill(List<BusWoffRecordVO> batchWoffRecordListVO, List<DynamicObject> woffList) {
		QueryUtil queryUtil = new QueryUtil();
		for (DynamicObject woffBill : woffList) {
			// The source business id is read from the first entry of each pushed bill; 0 means the
			// rule does not map it, which is reported as a configuration error.
			Long srcBusId = woffBill.getDynamicObjectCollection(busModel.ENTRY).get(0)
					.getLong(this.busModel.E_SOURCEBILLID);
			if (srcBusId == 0) {
				throw new KDBizException(ResManager.loadKDString("请维护暂估冲回转换规则的字段映射中【明细.源单id】。",
						"AbstractBusWoffService_0", "fi-arapcommon", new Object[0]));
			}

			Map<Long, List<BusWoffRecordVO>> woffRecordListVOByFinId;
			if (WoffModeEnum.WRITTENOFF == this.busWoffParam.getWoffMode()) {
				woffRecordListVOByFinId = batchWoffRecordListVO.stream().filter(busWoffRecordVO -> {
					return srcBusId.equals(busWoffRecordVO.getWoffBusId());
				}).collect(Collectors.groupingBy(BusWoffRecordVO::getFinId));
			} else {
				// Only records of this bill's source id take part, grouped by financial bill.
				woffRecordListVOByFinId = batchWoffRecordListVO.stream().filter(busWoffRecordVO -> {
					return srcBusId.equals(busWoffRecordVO.getSrcBusId());
				}).collect(Collectors.groupingBy(BusWoffRecordVO::getFinId));
			}

			if (!ObjectUtils.isEmpty(woffRecordListVOByFinId.values())) {
				// One financial bill's group is used per pushed bill, then removed, so the next
				// bill pushed from the same source takes the next group.
				List<BusWoffRecordVO> woffRecordListVO = woffRecordListVOByFinId.values().iterator().next();
				// 更新单据实际金额
				this.resetWoffBill(woffBill, woffRecordListVO, queryUtil);
				// 移除已处理的记录，不再参与后续单据
				batchWoffRecordListVO.removeAll(woffRecordListVO);
			}
		}
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");

		// Marks these operations as reversal-created and turns off workflow and mutual-exclusion
		// write-back.
		option.setVariableValue("iswoff", "true"); // 标记为单到冲回生成暂估冲回单
		option.setVariableValue("WF", "false");
		option.setVariableValue("mutex_writeback", "false");
		// 5.暂估冲回单操作，先保存，再提交和审核
		List<Object> successPkIds = new ArrayList<>(8);
		// Save, then submit, then audit, each step fed with the success ids of the step before; an
		// empty id list stops the chain early.
		OperationResult result = OperationServiceHelper.executeOperate("save", busWoffParam.getBusEntity(),
				woffList.toArray(new DynamicObject[0]), option);
		if (result.isSuccess()) {
			successPkIds = result.getSuccessPkIds();
			if (!successPkIds.isEmpty()) {
				result = OperationServiceHelper.executeOperate("nocontrolsubmit", busWoffParam.getBusEntity(),
						successPkIds.toArray(), option);
				if (result.isSuccess()) {
					successPkIds = result.getSuccessPkIds();
					if (!successPkIds.isEmpty()) {
						result = OperationServiceHelper.executeOperate("audit", this.busWoffParam.getBusEntity(),
								successPkIds.toArray(), option);
						if (result.isSuccess()) {
							successPkIds = result.getSuccessPkIds();
						}
					}
				}
			}
		}
		// result holds the last step that ran, so a failure at any step is logged and asserted
		// here.
		if (!result.isSuccess()) {
			logger.info("------WoffService-operationResult.Message------" + result.getMessage());
			OperationHelper.assertResult(this.busWoffParam.getBusEntity(), result);
		}
		return successPkIds;
	}

	/**
	 * 根据冲回记录，重新计算冲回单分录和单头上的各项金额
	 */
	protected void resetWoffBill(DynamicObject woffBill, List<BusWoffRecordVO> woffRecordListVO, QueryUtil queryUtil) {
		// Nothing to apply leaves the pushed bill unchanged.
		if (ObjectUtils.isEmpty(woffRecordListVO)) {
			return;
		}

		// 按源单分录ID分组冲回记录
		Map<Long, List<BusWoffRecordVO>> woffRecordListVOBySrcBusEntryId = woffRecordListVO.stream()
				.collect(Collectors.groupingBy(BusWoffRecordVO::getSrcBusEntryId));
		BigDecimal tax = BigDecimal.ZERO; // 整单税额
		BigDecimal taxLocalAmt = BigDecimal.ZERO; // 整单本位币税额
		BigDecimal amount = BigDecimal.ZERO; // 整单无税金额
		BigDecimal localAmt = BigDecimal.ZERO; // 整单本位币无税金额
		BigDecimal priceTaxTotal = BigDecimal.ZERO; // 整单含税总价
		BigDecimal priceTaxTotalLocal = BigDecimal.ZERO; // 整单含税本位币总价

		boolean isBasedonAmt = woffBill.getBoolean("payproperty.isbasedonamt");
		// Records the reversal mode on the bill; getWoffRecordVO later finds bills by this value.
		woffBill.set(this.busModel.HEAD_BILLSRCTYPE, this.busWoffParam.getWoffMode().getValue());

		DynamicObjectCollection entrys = woffBill.getDynamicObjectCollection(this.busModel.ENTRY);
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			// 按源单分录ID查询冲回记录
			List<BusWoffRecordVO> busWoffRecordListVO = woffRecordListVOBySrcBusEntryId
					.get(entry.getLong(this.busModel.E_SOURCEBILLENTRYID));
			if (ObjectUtils.isEmpty(busWoffRecordListVO)) {
				// 当前分录行无冲回记录，从冲回单移除并调整下标
				entrys.remove(i--);
				continue;
			}

			BigDecimal e_quantity = BigDecimal.ZERO; // 当前分录总数量
			BigDecimal e_discountAmt = BigDecimal.ZERO; // 当前分录折扣
			BigDecimal e_tax = BigDecimal.ZERO; // 当前分录税额
			BigDecimal e_taxLocalAmt = BigDecimal.ZERO; // 当前分录本位币税额
			BigDecimal e_amount = BigDecimal.ZERO; // 当前分录无税金额
			BigDecimal e_localAmt = BigDecimal.ZERO; // 当前分录本位币无税金额
			BigDecimal e_priceTaxTotal = BigDecimal.ZERO; // 当前分录含税总价
			BigDecimal e_priceTaxTotalLocal = BigDecimal.ZERO; // 当前分录含税本位币总价
			for (BusWoffRecordVO vo : busWoffRecordListVO) {
				// Each record sets the header source financial bill and business date; within one
				// bill they all share a financial id, and the last record's date is kept.
				woffBill.set("srcfinbillid", vo.getFinId());
				woffBill.set("bizdate", vo.getWoffBizDate());
				e_quantity = e_quantity.add(vo.getQuantity());
				e_discountAmt = e_discountAmt.add(vo.getDiscountAmt());
				e_tax = e_tax.add(vo.getTax());
				e_taxLocalAmt = e_taxLocalAmt.add(vo.getTaxLocalAmt());
				e_amount = e_amount.add(vo.getAmount());
				e_localAmt = e_localAmt.add(vo.getLocalAmt());
				e_priceTaxTotal = e_priceTaxTotal.add(vo.getPriceTaxTotal());
				e_priceTaxTotalLocal = e_priceTaxTotalLocal.add(vo.getPriceTaxTotalBase());
			}

			if (isBasedonAmt) {// 按金额冲回
				// 多条记录合并且非赠品、单价非零时，数量取含税总价的符号
				if (busWoffRecordListVO.size() > 1 && !entry.getBoolean(this.busModel.E_ISPRESENT)
						&& BigDecimal.ZERO.compareTo(entry.getBigDecimal(this.busModel.E_UNITPRICE)) != 0) {
					// Several merged records on a priced non-gift line turn the quantity into the
					// sign of the price-tax total, so -250 gives -1.
					e_quantity = new BigDecimal(e_priceTaxTotal.compareTo(BigDecimal.ZERO));
				}
				entry.set("e_discountmode", "NULL");
				entry.set("e_discountrate", BigDecimal.ZERO);
				// With quantity 1 or -1 the unit prices become absolute amounts, so price times
				// quantity gives back the totals.
				entry.set("e_unitprice", e_amount.abs());
				entry.set("e_taxunitprice", e_priceTaxTotal.abs());
				entry.set("e_actunitprice", e_amount.abs());
				entry.set("e_acttaxunitprice", e_priceTaxTotal.abs());
			}
			// 填充单位换算系数和基本单位数量
			this.fillUnitRateConv(entry, e_quantity, queryUtil);

			entry.set("e_discountamount", e_discountAmt);
			entry.set("e_quantity", e_quantity); // 当前分录总数量
			entry.set("e_tax", e_tax); // 当前分录税额
			entry.set("e_taxlocalamt", e_taxLocalAmt); // 当前分录本位币税额
			entry.set("e_amount", e_amount); // 当前分录无税金额
			entry.set("e_localamt", e_localAmt); // 当前分录本位币无税金额
			entry.set(this.busModel.E_PRICETAXTOTAL, e_priceTaxTotal); // 当前分录含税总价
			entry.set(this.busModel.E_PRICETAXTOTALLOC, e_priceTaxTotalLocal); // 当前分录含税本位币总价

			// A new reversal bill has nothing invoiced or reversed against it yet, so every
			// remaining field starts equal to its full figure.
			entry.set("e_uninvoicedqty", e_quantity); // 剩余可开票数量=原数量
			entry.set("e_uninvoicedamt", e_priceTaxTotal); // 剩余可开票价税合计=原价税合计
			entry.set("e_uninvoicedlocamt", e_priceTaxTotalLocal); // 剩余可开票本位币价税合计=原 本位币价税合计
			entry.set("e_unwoffqty", e_quantity); // 未冲回数量 = 原数量
			entry.set("e_unwoffamt", e_priceTaxTotal); // 未冲回价税合计=原价税合计
			entry.set("e_unwofflocamt", e_priceTaxTotalLocal); // 未冲回本位币价税合计=原本位币价税合计
			entry.set("e_unwoffnotaxamt", e_amount); // 未冲回不含税金额
			entry.set("e_unwoffnotaxlocamt", e_localAmt); // 未冲回本位币不含税金额
			entry.set("e_unwofftax", e_tax); // 未冲回税额
			entry.set("e_unwofftaxlocal", e_taxLocalAmt); // 未冲回本位币税额
			entry.set("e_uninvnotaxamt", e_amount); // 剩余可开票不含税金额
			entry.set("e_uninvnotaxlocalamt", e_localAmt); // 剩余可开票本位币不含税金额

			// 汇总到单头
			tax = tax.add(e_tax); // 当前单整单税额
			taxLocalAmt = taxLocalAmt.add(e_taxLocalAmt); // 当前单整单本位币税额
			amount = amount.add(e_amount); // 当前单整单无税金额
			localAmt = localAmt.add(e_localAmt); // 当前单整单本位币无税
			priceTaxTotal = priceTaxTotal.add(e_priceTaxTotal); // 当前单整单含税
			priceTaxTotalLocal = priceTaxTotalLocal.add(e_priceTaxTotalLocal); // 当前单整单含税本位币
		}
		// 单头合计
		woffBill.set("tax", tax);
		woffBill.set("taxlocamt", taxLocalAmt);
		woffBill.set("amount", amount);
		woffBill.set("localamt", localAmt);
		woffBill.set(this.busModel.HEAD_PRICETAXTOTAL, priceTaxTotal);
		woffBill.set(this.busModel.HEAD_PRICETAXTOTALLOC, priceTaxTotalLocal);
		woffBill.set("uninvoicedamt", priceTaxTotal);
		woffBill.set("uninvoicedlocamt", priceTaxTotalLocal);
		woffBill.set("unwoffamt", priceTaxTotal);
		woffBill.set("unwofflocamt", priceTaxTotalLocal);
		woffBill.set("unwoffnotaxamt", amount);
		woffBill.set("unwoffnotaxlocamt", localAmt);
		woffBill.set("unwofftax", tax);
		woffBill.set("unwofftaxlocal", taxLocalAmt);
	}

	private void fillUnitRateConv(DynamicObject entry, BigDecimal e_quantity, QueryUtil queryUtil) {
		DynamicObject material = entry.getDynamicObject("e_material");
		DynamicObject measureUnit = entry.getDynamicObject("e_measureunit");
		DynamicObject baseUnit = entry.getDynamicObject("e_baseunit");
		// An existing coefficient is kept; only a missing one is derived.
		BigDecimal unitRateConv = entry.getBigDecimal("e_unitcoefficient");
		if (EmptyUtils.isEmpty(unitRateConv)) {
			if (!ObjectUtils.isEmpty(material)) {
				if (ObjectUtils.isEmpty(baseUnit)) {
					// With a material but no base unit, the material's base unit is written back
					// to the entry.
					baseUnit = material.getDynamicObject("baseunit");
					entry.set("e_baseunit", baseUnit);
				}
				if (measureUnit == null) {
					// A missing measuring unit falls back to the base unit, which gives the
					// material's rate between base unit and itself.
					measureUnit = baseUnit;
				}
				unitRateConv = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"),
						baseUnit.getLong("id"));
			} else {
				// Entries without material use a coefficient of 1.
				unitRateConv = BigDecimal.ONE;
			}
			entry.set("e_unitcoefficient", unitRateConv);
		}
		// 计算基本单位数量
		entry.set("e_baseunitqty", UnitConvertHelper.getBaseunitqty(e_quantity, unitRateConv, baseUnit));
	}

	/**
	 * 由子类覆写,根据woffRecordListVO回写源单状态。
	 */
	protected void writeBackSrcBusEntry(Set<Long> srcBusIdSet, List<BusWoffRecordVO> woffRecordListVO) {
	}

	protected DataSet getSrcBusDataSet(Set<Long> srcBusIdSet, List<String> busMatchFields) {
		StringBuilder selector = new StringBuilder(
				"id,billno,invoicedamt,uninvoicedamt,invoicedlocamt,uninvoicedlocamt,entry.id,entry.e_quantity,entry.e_amount,entry.e_invoicedqty,entry.e_uninvoicedqty,entry.e_invoicedamt,entry.e_uninvoicedamt,entry.e_invoicedlocamt,entry.e_uninvoicedlocamt,entry.e_invoicednotaxamt,entry.e_uninvnotaxamt,entry.e_invnotaxlocalamt,entry.e_uninvnotaxlocalamt,bookdate");
		// With match fields supplied, the amount-based and gift flags come from them, and
		// initBusMatchSelector adds the amount-based flag; without them both are added here.
		if (!ObjectUtils.isEmpty(busMatchFields)) {
			selector.append(',').append(String.join(",", busMatchFields));
		} else {
			selector.append(",payproperty.isbasedonamt");
			selector.append(",entry.e_ispresent");
		}
		DataSet dataSet = QueryServiceHelper.queryDataSet("getSrcBusDataSet", busWoffParam.getBusEntity(),
				selector.toString(), new QFilter[] { new QFilter("id", "in", srcBusIdSet) }, "");
		// bookdate is in the fixed selector, so the shared sort key is present.
		dataSet = dataSet.orderBy(this.getOrderByField(busMatchFields).toArray(new String[0]));
		return dataSet;
	}

	protected void buildBusWoffResult(BusWoffResult result, List<BusWoffRecordVO> woffRecordListV0,
			List<Object> woffBillIds) {
		// Each record adds its financial and source business ids; records dropped by batchBusWoff
		// are not counted.
		for (BusWoffRecordVO vo : woffRecordListV0) {
			result.getFinBillIds().add(vo.getFinId());
			result.getSrcBusBillIds().add(vo.getSrcBusId());
		}
		result.getWoffBillIds().addAll(woffBillIds);
	}

	protected int getBusWoffBatchSize() {
		String settleBatchSize = StdConfig.get("buswoff.batchsize");
		// A missing setting gives 2000; a non-numeric one throws NumberFormatException.
		return settleBatchSize == null ? 2000 : Integer.parseInt(settleBatchSize);
	}

	/**
	 * 反审核并删除财务单关联的暂估冲回单
	 */
	@Override
	public BusWoffResult busUnWoffBills(Set<Long> finIds) {
		BusWoffResult result = new BusWoffResult();
		if (ObjectUtils.isEmpty(finIds)) {
			return result;
		}
		// Unlike busWoff there is no idempotency check; with no linked reversal bills the call
		// returns an empty result.
		this.initBusWoffParam(finIds);

		try (TXHandle tx = TX.required("delBusWoffBills")) {
			try {
				logger.info("----------BusWoffService unwoff start----------");
				Object[] delWoffIds = prepareDelWoff(result);
				if (ObjectUtils.isEmpty(delWoffIds)) {
					return result;
				}

				// 删除其关联的 暂估冲回单
				logger.info("----------BusWoffService unwoff executeOperate start----------");
				OperateOption option = OperateOption.create();
				option.setVariableValue("ishasright", "true");
				option.setVariableValue("WF", "false");
				option.setVariableValue("mutex_writeback", "false");
				// Unaudit runs first, and delete uses only the ids that unaudited successfully.
				OperationResult operationResult = OperationServiceHelper.executeOperate("noprotocolunaudit",
						busWoffParam.getBusEntity(), delWoffIds, option);
				if (operationResult.isSuccess()) {
					List<Object> successPkIds = operationResult.getSuccessPkIds();
					if (!successPkIds.isEmpty()) {
						// Delete runs non-strict with validation ignored.
						option.setVariableValue("isStrict", "false");
						option.setVariableValue("ignoreValidation", "true");
						operationResult = OperationServiceHelper.executeOperate("delete", busWoffParam.getBusEntity(),
								successPkIds.toArray(), option);
					}
				}

				// If unaudit failed, or delete failed, the last result is asserted; an empty
				// unaudit success skips delete and keeps the unaudit result.
				if (!operationResult.isSuccess()) {
					logger.info("------BusWoffService-operationResult.Message------" + operationResult.getMessage());
					OperationHelper.assertResult(this.busWoffParam.getBusEntity(), operationResult);
				}
				// 删除凭证关联记录
				Boolean isSuccess = DapBuildVoucherCommonUtil.executeWriteBillDBOperation(busWoffParam.getBusEntity(),
						"delete", operationResult.getSuccessPkIds().stream().map(v -> (Long) v).collect(Collectors.toList()),
						DapBuildVoucherCommonUtil.executeType.DELETEWRITE);
				logger.info("Voucher Delete White List result: " + isSuccess);

				result.getWoffBillIds().addAll(operationResult.getSuccessPkIds());

				logger.info("----------BusWoffService unwoff end----------");
			} catch (Throwable e) {
				tx.markRollback();
				logger.error(e);
				throw e;
			}
		}
		return result;
	}

	/**
	 * 获取待删除的记录ID列表,返回结果用于批量删除
	 * 
	 * @param result
	 * @return Object
	 */
	protected Object[] prepareDelWoff(BusWoffResult result) {

		Set<Long> delWoffIds = new HashSet<>(8);
		// The set collapses repeated bill ids, since the query returns one row per entry.
		getWoffRecordVO(result, delWoffIds);
		return delWoffIds.toArray();
	}

	protected List<BusWoffRecordVO> getWoffRecordVO(BusWoffResult result, Set<Long> delWoffIds) {
		// Only reversal bills created under the current mode match, because resetWoffBill stores
		// the mode value in the bill source type.
		QFilter filter = new QFilter(busModel.HEAD_SRCFINBILLID, "in", this.busWoffParam.getBillIds())
				.and(busModel.HEAD_BILLSRCTYPE, "=", this.busWoffParam.getWoffMode().getValue());
		// 查询存在的冲回单
		DataSet woffDataSet = QueryServiceHelper.queryDataSet("prepareDelWoff", busWoffParam.getBusEntity(),
				"id, srcfinbillid, billsrctype, entry.e_srcbillid, entry.e_srcentryid, entry.e_quantity, entry.e_amount",
				new QFilter[] { filter }, "");
		List<BusWoffRecordVO> woffRecordListVO = new ArrayList<>(8);
		for (Row row : woffDataSet) {
			result.getFinBillIds().add(row.getLong(busModel.HEAD_SRCFINBILLID));
			result.getSrcBusBillIds().add(row.getLong("entry.e_srcbillid"));
			delWoffIds.add(row.getLong("id"));
			BusWoffRecordVO vo = new BusWoffRecordVO(row.getLong(busModel.HEAD_SRCFINBILLID),
					row.getLong("entry.e_srcbillid"), row.getLong("entry.e_srcentryid"), row.getLong("id"),
					row.getBigDecimal("entry.e_quantity"), row.getBigDecimal("entry.e_amount"));
			woffRecordListVO.add(vo);
		}
		return woffRecordListVO;
	}

	/**
	 * Replays records against financial and source business rows per business entry, totals what
	 * matched, and checks it against the smaller of un-reversed and un-invoiced. It returns
	 * financial bill ids mapped to the business bill numbers that would be over-reversed. isRevert
	 * skips that check; execSqlUpdate gates the batched write-back.
	 */
	protected Map<Long, Set<String>> woffMatch(DataSet finDataSet, List<String> finMatchFields, DataSet srcBusDataSet,
			List<String> busMatchFields, List<BusWoffRecordVO> woffRecordListVO, boolean isRevert, boolean execSqlUpdate) {
		Map<Long, List<Row>> finRowMap = new HashMap<>(4);

		// 按财务单ID分组冲回记录
		Map<Long, List<BusWoffRecordVO>> woffRecordListVOByFinId = woffRecordListVO.stream()
				.collect(Collectors.groupingBy(BusWoffRecordVO::getFinId));
		// 按财务单ID缓存财务单行，并给冲回记录设置财务单记账日期
		for (Row finRow : finDataSet) {
			Long finId = finRow.getLong("id");
			finRowMap.computeIfAbsent(finId, v -> new ArrayList<>(2)).add(finRow);
			List<BusWoffRecordVO> curWoffRecordListVOByFinId;
			curWoffRecordListVOByFinId = woffRecordListVOByFinId.getOrDefault(finId, new ArrayList<>(2));
			for (BusWoffRecordVO vo : curWoffRecordListVOByFinId) {
				vo.setFinOrderDate(finRow.getDate("bookdate"));
			}
		}

		int batchSize = this.getBusWoffBatchSize();
		Map<Long, Set<String>> overfulfilBillnoMap = new HashMap<>(2);
		// 回写参数
		Map<Long, BigDecimal[]> headParamMap = new HashMap<>(2);
		List<Object[]> entryParams = new ArrayList<>(8);
		List<Object[]> entryEParams = new ArrayList<>(8);

		Map<Long, BusWoffRecordVO> finEnableInvoiceListVO = new HashMap<>(2);
		Map<Long, List<BusWoffRecordVO>> woffRecordListVOMap = woffRecordListVO.stream()
				.collect(Collectors.groupingBy(BusWoffRecordVO::getSrcBusEntryId));

		// 遍历业务单分录
		boolean isAr = "ar_busbill".equals(busWoffParam.getBusEntity());
		for (Row srcBusRow : srcBusDataSet) {
			Long srcBusEntryId = srcBusRow.getLong(this.busModel.ENTRY_PK);
			// 按源单分录ID查询冲回记录
			List<BusWoffRecordVO> woffRecordListVOBySrcBusEntryId = woffRecordListVOMap.get(srcBusEntryId);
			if (ObjectUtils.isEmpty(woffRecordListVOBySrcBusEntryId)) {
				continue;
			}

			BigDecimal woffQuantity = BigDecimal.ZERO;
			BigDecimal woffAmount = BigDecimal.ZERO;
			BigDecimal finQuantity = BigDecimal.ZERO;
			BigDecimal finAmount = BigDecimal.ZERO;
			BigDecimal finLocalAmt = BigDecimal.ZERO;
			BigDecimal finPriceTaxTotal = BigDecimal.ZERO;
			BigDecimal finPriceTaxTotalLocal = BigDecimal.ZERO;

			// 按照财务单记账日期排序，空日期排在最后
			woffRecordListVOBySrcBusEntryId = woffRecordListVOBySrcBusEntryId.stream().parallel()
					.sorted(Comparator.comparing(BusWoffRecordVO::getFinOrderDate, 
								Comparator.nullsLast(Date::compareTo)))
					.collect(Collectors.toList());
			Map<Long, Set<String>> overfulfilBillnoMapTemp = new HashMap<>(2);
			for (BusWoffRecordVO vo : woffRecordListVOBySrcBusEntryId) {
				List<Row> finRowById = finRowMap.getOrDefault(vo.getFinId(), new ArrayList<>(2));
				for (Iterator<Row> iterator = finRowById.iterator(); iterator.hasNext();) {
					Row finRow = iterator.next();
					// Starts non-empty so that compare can signal a blank equality by emptying it.
					StringBuilder isNullEquality = new StringBuilder("false");
					int comparator = this.compare(finRow, finMatchFields, srcBusRow, busMatchFields, isNullEquality);
					if (!ObjectUtils.isEmpty(isNullEquality) && comparator == 0) {
						// 在对应财务单中找到了与业务单分录匹配的分录
						if (!ObjectUtils.isEmpty(vo.getFinEntryId())) {
							// 业务单同一个分录匹配到多个财务单分录时，复制一条冲回记录
							vo = vo.cloneVo();
							woffRecordListVO.add(vo);
						}
						Long finEntryId = finRow.getLong(this.finModel.ENTRY_PK);
						vo.setFinEntryId(finEntryId);
						vo.setSrcBusBillNo(srcBusRow.getString(this.busModel.HEAD_BILLNO));

						overfulfilBillnoMapTemp.computeIfAbsent(vo.getFinId(), v -> new HashSet<>(2))
								.add(vo.getSrcBusBillNo());
						BusWoffRecordVO finEnableInvoiceVO = BusWoffHelper.getFinEnableInvoiceListVO(finEnableInvoiceListVO, finRow, finModel);
						// A fully reversed financial row is removed from the cached list so later
						// records of this business entry skip it.
						if (finEnableInvoiceVO.isFinAllWoffed()) {
							// 当前财务行全部冲回，不再参与匹配
							iterator.remove();
						} else {
							this.dealFinInvoice(finRow, finEnableInvoiceVO, vo);
							woffQuantity = woffQuantity.add(vo.getQuantity());
							woffAmount = woffAmount.add(vo.getAmount());
							
							finQuantity = finQuantity.add(vo.getInvoicedQty());
							finAmount = finAmount.add(vo.getInvoicedNoTaxAmt());
							finLocalAmt = finLocalAmt.add(vo.getInvNoTaxLocalAmt());
							finPriceTaxTotal = finPriceTaxTotal.add(vo.getInvoicedAmt());
							finPriceTaxTotalLocal = finPriceTaxTotalLocal.add(vo.getInvoicedLocAmt());
						}
					}
				}
			}

			boolean overfulfil = false;
			if (!isRevert) {
				// 校验是否超额冲回，超额时记录相关业务单号
				Boolean isBasedonAmt = srcBusRow.getBoolean("payproperty.isbasedonamt");
				BigDecimal unWoffQty = srcBusRow.getBigDecimal(this.busModel.ENTRY + "." + this.busModel.E_UNWOFFQTY);
				BigDecimal unInvocedQty = srcBusRow.getBigDecimal(this.busModel.ENTRY + "." + this.busModel.E_UNINVOICEDQTY);
				BigDecimal unWoffNoTaxAmt = srcBusRow.getBigDecimal(this.busModel.ENTRY + "." + this.busModel.E_UNWOFFNOTAXAMT);
				BigDecimal unInvoiceNoTaxAmt = srcBusRow.getBigDecimal(this.busModel.ENTRY + "." + this.busModel.E_UNINVNOTAXAMT);
				BigDecimal quantity = srcBusRow.getBigDecimal(this.busModel.ENTRY + "." + this.busModel.E_QUANTITY);
				BigDecimal amount = srcBusRow.getBigDecimal(this.busModel.ENTRY + "." + this.busModel.E_AMOUNT);

				if (isBasedonAmt) {// 按金额冲回
					// 原单未冲回金额和未开票金额应与原单金额同向
					if (unWoffNoTaxAmt.multiply(amount).compareTo(BigDecimal.ZERO) >= 0 
							&& unInvoiceNoTaxAmt.multiply(amount).compareTo(BigDecimal.ZERO) >= 0) {
						// 可冲回金额取未冲回与未开票金额中绝对值较小者
						BigDecimal canWoffAmt = unInvoiceNoTaxAmt.abs().compareTo(unWoffNoTaxAmt.abs()) > 0 
								? unWoffNoTaxAmt : unInvoiceNoTaxAmt;
						if (canWoffAmt.abs().compareTo(woffAmount.abs()) < 0) {
							// 本次冲回金额超过可冲回金额
							overfulfil = true;
						}
					} else {
						// Remaining figures with a sign opposite the original amount count as
						// over-reversal.
						overfulfil = true;
					}
				} else {
					// 原单未冲回数量和未开票数量应与原单数量同向
					if (unWoffQty.multiply(quantity).compareTo(BigDecimal.ZERO) >= 0 
							&& unInvocedQty.multiply(quantity).compareTo(BigDecimal.ZERO) >= 0) {
						// 可冲回数量取未冲回与未开票数量中绝对值较小者
						BigDecimal canWoffQty = unInvocedQty.abs().compareTo(unWoffQty.abs()) > 0 ? unWoffQty : unInvocedQty;
						if (canWoffQty.abs().compareTo(woffQuantity.abs()) < 0) {
							// 本次冲回数量超过可冲回数量
							overfulfil = true;
						}
					} else {
						overfulfil = true;
					}
				}
			}
			// An over-reversed entry contributes its bill numbers, keyed by financial bill, and
			// writes nothing back.
			if (overfulfil) {
				for (Map.Entry<Long, Set<String>> mapEntry : overfulfilBillnoMapTemp.entrySet()) {
					overfulfilBillnoMap.computeIfAbsent(mapEntry.getKey(), v -> new HashSet<>(2))
							.addAll(mapEntry.getValue());
				}
			} else if (execSqlUpdate) {
				// Parameters accumulate across entries and are flushed once entryParams reaches
				// the batch size.
				BusWoffHelper.dealSqlParams(headParamMap, entryParams, entryEParams, srcBusRow, isRevert,
						finQuantity, finAmount, finLocalAmt, finPriceTaxTotal, finPriceTaxTotalLocal);
				// 达到批量大小时执行更新
				if (entryParams.size() >= batchSize) {
					BusWoffHelper.execSqlUpdate(isAr, headParamMap, entryParams, entryEParams);
					headParamMap.clear();
					entryParams.clear();
					entryEParams.clear();
				}
			}
		}
		
		// Leftover parameters below the batch size are written here.
		if (execSqlUpdate && !entryParams.isEmpty()) {
			// 执行剩余参数的更新
			BusWoffHelper.execSqlUpdate(isAr, headParamMap, entryParams, entryEParams);
		}
		
		// An empty map means no business entry was over-reversed.
		return overfulfilBillnoMap;
	}
}
