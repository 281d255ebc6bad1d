/*
 * Checks that business payable bills (ap_busbill) do not claim more base quantity than their
 * source entries still have unverified. It covers bills pushed from purchase receipt, purchase
 * inbound, outsourced purchase inbound or outsourced completion inbound bills that are not based
 * on amount. execute loads the bills by id with the fields from preparePropertys, and validate
 * hands them to directBillValidator. That method sums base quantity per source entry over the
 * loaded bills and reads each source entry's bill number and unverified quantity.
 * calculateAllPurBillQtyMap then adds the quantities of other business payable entries in the same
 * orgs. Each entry whose total breaks the limit yields one message, and an empty list means no
 * excess.
 */
package kd.fi.arapcommon.excecontrol;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;

/**
 * 业务应付单，数量超额下推控制，关联数量之和不允许超过上游单据分录未核销基本数量
 */
public class BusApQtyExcessService implements IExecCtrlService<Object> {

	private static final Log logger = LogFactory.getLog(BusApQtyExcessService.class);

	protected String entityName = "ap_busbill";

	/**
	 * billModel is built from entityName during field initialization, so entityName must stay
	 * declared above it or the lookup would receive null.
	 */
	protected BillModel billModel = BillModelFactory.getModel(entityName);

	@Override
	public List<String> execute(Object... param) {
		// Exactly one argument, a list of bill ids, is expected; any other shape returns null
		// rather than an empty list.
		if (param == null || param.length != 1) {
			return null;
		}
		logger.info("FinApQtyExcessService entityName is : " + entityName);
		List<Object> billIds = (List<Object>) param[0];
		if (ObjectUtils.isEmpty(billIds)) {
			return null;
		}
		QFilter filter = new QFilter("id", "in", billIds);
		filter.and(billModel.HEAD_SOURCEBILLTYPE, "in",
				new String[] { "im_purinbill", "im_purreceivebill", "im_ospurinbill", "im_mdc_omcmplinbill" });
		// 过滤掉按金额下推的业务应付单
		filter.and(new QFilter("payproperty.isbasedonamt", "=", Boolean.FALSE));
		// The load selects only the fields from preparePropertys, so any field read later from
		// these bills must be added there.
		DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, String.join(",", preparePropertys()),
				new QFilter[] { filter });
		return validate(bills);
	}

	/**
	 * 校验
	 */
	public List<String> validate(DynamicObject[] apBills) {
		logger.info("FinApQtyExcessService validate size : " + apBills.length);

		List<String> errorMessages = new ArrayList<>(16);
		if (ObjectUtils.isEmpty(apBills)) {
			return errorMessages;
		}
		// 直接下推采购收货单、采购入库单
		errorMessages = directBillValidator(apBills);
		return errorMessages;
	}

	/**
	 * 准备字段
	 */
	public Set<String> preparePropertys() {
		// The set mixes billModel constants with literal names; e_expensebillids_tag,
		// isrevaluation and the source ids are what directBillValidator reads to decide which
		// entries to count.
		Set<String> selectors = new HashSet<>(16);
		selectors.add(billModel.HEAD_ORG);
		selectors.add(billModel.HEAD_BILLNO);
		selectors.add(billModel.HEAD_SOURCEBILLTYPE);
		selectors.add(billModel.E_SEQ);
		selectors.add(billModel.E_SOURCEBILLID);
		selectors.add(billModel.E_SOURCEBILLENTRYID);
		selectors.add(billModel.E_BASEUNITQTY);
		selectors.add("e_expensebillids_tag");
		selectors.add("isrevaluation");
		selectors.add("entry.e_srcentryid");
		selectors.add("revaluasrcbusbillid");
		// 未核销的数量
		selectors.add("entry.e_unwoffqty");
		return selectors;
	}

	/**
	 * 直接下推采购收货单、采购入库单校验
	 */
	protected List<String> directBillValidator(DynamicObject[] directPurInEntities) {

		List<String> results = new ArrayList<>(16);

		// Source head ids and entry ids are grouped by source bill type, because each type is a
		// separate entity that must be queried on its own.
		Map<String, Set<Long>> srcBillIdMap = new HashMap<>(16);
		Map<String, Set<Long>> srcEntryIdMap = new HashMap<>(16);

		// Orgs of all loaded bills, including revaluation ones, limit the later search for other
		// business payable bills.
		Set<Long> orgIds = new HashSet<>(16);
		// 本次校验的业务应付单分录id，汇总其他业务应付单时排除
		Set<Long> needRemoveFinApEntryIds = new HashSet<>(64);
		// 上游分录id -> 关联业务应付单基本数量合计
		Map<Long, BigDecimal> calculatePurBillQtyMap = new HashMap<>(64);

		// 推送采购收货单、采购入库单的收集
		for (DynamicObject bill : directPurInEntities) {
			String sourceBillType = bill.getString(billModel.HEAD_SOURCEBILLTYPE);
			DynamicObject org = bill.getDynamicObject("org");
			orgIds.add(org.getLong("id"));
			// 重估业务应付单不处理
			if (bill.getBoolean("isrevaluation")) {
				continue;
			}
			DynamicObjectCollection detailEntry = bill.getDynamicObjectCollection(billModel.ENTRY);
			for (DynamicObject detailRow : detailEntry) {
				// 如果是费用整单传递（费用单号尾号字段e_expensebillids_tag有值）则不校验
				if (!ObjectUtils.isEmpty(detailRow.getString("e_expensebillids_tag"))) {
					// Only the tagged entry is skipped; later entries of the bill are still collected.
					continue;
				}
				// The entry id is recorded before the zero-id check, so entries without a source
				// are still excluded from the later query of other bills.
				needRemoveFinApEntryIds.add(detailRow.getLong("id"));
				long srcBillId = detailRow.getLong(billModel.E_SOURCEBILLID);
				long srcEntryId = detailRow.getLong(billModel.E_SOURCEBILLENTRYID);
				// A zero source bill id or entry id adds nothing to the maps or the totals.
				if (srcBillId == 0 || srcEntryId == 0) {
					continue;
				}
				Set<Long> srcBillIds = srcBillIdMap.get(sourceBillType);
				if (srcBillIds == null) {
					srcBillIds = new HashSet<>(16);
					srcBillIds.add(srcBillId);
					srcBillIdMap.put(sourceBillType, srcBillIds);
				} else {
					srcBillIds.add(srcBillId);
				}
				Set<Long> srcEntryIds = srcEntryIdMap.get(sourceBillType);
				if (srcEntryIds == null) {
					srcEntryIds = new HashSet<>(16);
					srcEntryIds.add(srcEntryId);
					srcEntryIdMap.put(sourceBillType, srcEntryIds);
				} else {
					srcEntryIds.add(srcEntryId);
				}
				// Quantities of loaded entries sharing one source entry are added together, e.g.
				// two entries of 3 and 5 on source entry 1001 give 8.
				BigDecimal baseQty = calculatePurBillQtyMap.getOrDefault(srcEntryId, BigDecimal.ZERO);
				baseQty = baseQty.add(detailRow.getBigDecimal(billModel.E_BASEUNITQTY));
				calculatePurBillQtyMap.put(srcEntryId, baseQty);
			}
		}
		// With no entry carrying a source, there is nothing to compare and no query is run.
		if (srcBillIdMap.isEmpty()) {
			return results;
		}

		Map<Long, String> srcEntryIdToBillNoMap = new HashMap<>(16);
		Map<Long, BigDecimal> srcUnVerifyQtyMap = new HashMap<>(16);
		Set<Long> srcEntryIds = new HashSet<>(16);

		// 查询上游单据分录的单据编号和未核销基本数量
		for (Map.Entry<String, Set<Long>> entry : srcBillIdMap.entrySet()) {
			String srcBillType = entry.getKey();
			Set<Long> billIds = entry.getValue();
			Set<Long> entryIds = srcEntryIdMap.get(srcBillType);
			if (entryIds == null || entryIds.size() == 0) {
				continue;
			}

			// Filtering on both head ids and entry ids keeps the result to the referenced entries;
			// all ids of one type go into a single query.
			QFilter filter = new QFilter("id", "in", billIds);
			filter.and(new QFilter("billentry.id", "in", entryIds));
			// The selector aliases the unverified base quantity as qty, which the loop below reads
			// by that name.
			String selectors = getSrcBillSelector();
			DataSet srcBills = QueryServiceHelper.queryDataSet("qtyexcess", srcBillType, selectors,
					new QFilter[] { filter }, null);
			for (Row row : srcBills) {
				Long entryId = row.getLong("billentry.id");
				srcEntryIds.add(entryId);
				srcEntryIdToBillNoMap.put(entryId, row.getString("billno"));
				srcUnVerifyQtyMap.put(entryId, row.getBigDecimal("qty"));
			}
		}

		// After this call calculatePurBillQtyMap also holds the quantities of other business
		// payable bills on the same source entries, so the totals below cover every linked bill
		// found.
		calculateAllPurBillQtyMap(srcEntryIds, calculatePurBillQtyMap, orgIds, needRemoveFinApEntryIds);

		// 比较大小
		for (DynamicObject bill : directPurInEntities) {
			String sourceBillType = bill.getString(billModel.HEAD_SOURCEBILLTYPE);
			String srcBillName;
			// The name used in the message follows the source type; the last branch covers
			// im_mdc_omcmplinbill, the only type left by the filter in execute.
			if ("im_purinbill".equals(sourceBillType)) {
				srcBillName = ResManager.loadKDString("采购入库单", "BusApQtyExcessService_0", "fi-arapcommon");
			} else if ("im_purreceivebill".equals(sourceBillType)) {
				srcBillName = ResManager.loadKDString("采购收货单", "BusApQtyExcessService_1", "fi-arapcommon");
			} else if ("im_ospurinbill".equals(sourceBillType)) {
				srcBillName = ResManager.loadKDString("委外采购入库单", "BusApQtyExcessService_2", "fi-arapcommon");
			} else {// im_mdc_omcmplinbill
				srcBillName = ResManager.loadKDString("委外完工入库单", "BusApQtyExcessService_3", "fi-arapcommon");
			}
			DynamicObjectCollection detailEntry = bill.getDynamicObjectCollection(billModel.ENTRY);
			// Every entry of every loaded bill is compared here; entries whose source entry was
			// not returned by the source query drop out at the two null checks.
			for (DynamicObject entry : detailEntry) {
				Long srcEntryId = entry.getLong(billModel.E_SOURCEBILLENTRYID);

				String srcBillNo = srcEntryIdToBillNoMap.get(srcEntryId);
				if (srcBillNo == null) { // 未查到上游分录
					continue;
				}
				BigDecimal srcEntryQty = srcUnVerifyQtyMap.get(srcEntryId);
				if (srcEntryQty == null) { // 未查到上游分录
					continue;
				}

				// The total is shared by every entry pointing at one source entry, so each such
				// entry gets its own message when the total is too large.
				BigDecimal srcSumQty = calculatePurBillQtyMap.getOrDefault(srcEntryId, BigDecimal.ZERO);

				// 下推数量的绝对值 <= 上游未核销数量的绝对值，且两者符号不相反--校验通过，继续校验下一条
				int signum = srcSumQty.multiply(srcEntryQty).signum();
				if (srcSumQty.abs().compareTo(srcEntryQty.abs()) <= 0 && signum >= 0) {
					continue;
				}

				String billNo = bill.getString(billModel.HEAD_BILLNO);
				int seq = entry.getInt("seq");
				// A zero unverified quantity is rescaled to scale 0 so the message shows 0 instead
				// of a zero with decimal places.
				if (srcEntryQty.compareTo(BigDecimal.ZERO) == 0) {
					srcEntryQty = srcEntryQty.setScale(0, RoundingMode.HALF_UP);
				}
				// %3$s appears twice, naming the source type before the source bill number and
				// again before the unverified quantity.
				String message = String.format(
						ResManager.loadKDString(
								"存在超额下推风险，单据编号%1$s分录第%2$s行上游%3$s%4$s所关联的暂估应付单基本数量之和%5$s超过%3$s未核销基本数量%6$s，请检查。",
								"BusApQtyExcessService_4", "fi-arapcommon"),
						billNo, seq, srcBillName, srcBillNo, srcSumQty, srcEntryQty);
				results.add(message);
			}
		}
		return results;
	}

	protected void calculateAllPurBillQtyMap(Set<Long> srcEntryIds, Map<Long, BigDecimal> calculatePurBillQtyMap,
			Set<Long> orgIds, Set<Long> needRemoveFinApEntryIds) {
		// Entry fields are aliased to their plain names so the rows can be read with the billModel
		// constants.
		List<String> selectors = new ArrayList<>(8);
		selectors.add(billModel.HEAD_PK);
		selectors.add(billModel.ENTRY_PK);
		selectors.add(billModel.ENTRY + "." + billModel.E_SOURCEBILLENTRYID + " " + billModel.E_SOURCEBILLENTRYID);
		selectors.add(billModel.ENTRY + "." + billModel.E_BASEUNITQTY + " " + billModel.E_BASEUNITQTY);
		// 未核销的数量
		selectors.add("entry.e_unwoffqty");
		selectors.add("entry.e_expensebillids_tag e_expensebillids_tag");

		// Other business payable bills are searched in the orgs of the checked bills, on any entry
		// that references one of the found source entries.
		QFilter filter = new QFilter(billModel.HEAD_ORG, "in", orgIds);
		filter.and(new QFilter(billModel.ENTRY + "." + billModel.E_SOURCEBILLENTRYID, "in", srcEntryIds));
		DataSet busBillDataSet = QueryServiceHelper.queryDataSet("queryBill", entityName, String.join(",", selectors),
				new QFilter[] { filter }, "");
		List<Long> directBillEntrtyIds = new ArrayList<>(16);
		Map<Long, Long> busEntryId2SrcEntryIds = new HashMap<>(16);
		for (Row busApBill : busBillDataSet) {
			// 如果是费用整单传递（费用单号尾号字段e_expensebillids_tag有值）则不校验
			if (!ObjectUtils.isEmpty(busApBill.getString("e_expensebillids_tag"))) {
				continue;
			}
			Long busEntryId = busApBill.getLong(billModel.ENTRY_PK);
			// Entries of the bills under check were summed already in directBillValidator;
			// skipping them here keeps them from being counted twice.
			if (needRemoveFinApEntryIds.contains(busEntryId)) {
				continue;
			}
			directBillEntrtyIds.add(busEntryId);
			Long srcBillEntryId = busApBill.getLong(billModel.E_SOURCEBILLENTRYID);
			// Records which source entry each counted entry came from, so adjustment quantities
			// below can be credited to that source entry.
			busEntryId2SrcEntryIds.put(busEntryId, srcBillEntryId);

			BigDecimal busApQty = busApBill.getBigDecimal(billModel.E_BASEUNITQTY);
			BigDecimal srcSumQty = calculatePurBillQtyMap.getOrDefault(srcBillEntryId, BigDecimal.ZERO);
			calculatePurBillQtyMap.put(srcBillEntryId, srcSumQty.add(busApQty));
		}
		// 汇总由上述业务应付单分录自核销调整生成的业务应付单
		QFilter woffFilter = new QFilter(billModel.HEAD_ORG, "in", orgIds);
		woffFilter.and(new QFilter(billModel.ENTRY + "." + billModel.E_SOURCEBILLENTRYID, "in", directBillEntrtyIds));
		// Only adjustment bills marked as self write-off, and not flagged as write-off or verify
		// business, are added.
		woffFilter.and(new QFilter("isadjust", "=", Boolean.TRUE));
		woffFilter.and(new QFilter("isselfwoff", "=", Boolean.TRUE));
		woffFilter.and(new QFilter("writeoffbusiness", "=", Boolean.FALSE));
		woffFilter.and(new QFilter("isverifybusiness", "=", Boolean.FALSE));
		DataSet woffBusBillDataSet = QueryServiceHelper.queryDataSet("queryBill", entityName,
				String.join(",", selectors), new QFilter[] { woffFilter }, "");
		for (Row row : woffBusBillDataSet) {
			Long srcBusEntryId = row.getLong(billModel.E_SOURCEBILLENTRYID);
			// An adjustment entry points at a business payable entry, not at the source entry;
			// e.g. an adjustment on entry 2002, whose source is purchase entry 1001, adds its
			// quantity to 1001.
			Long srcPurEntryId = busEntryId2SrcEntryIds.get(srcBusEntryId);
			if (srcPurEntryId == null) {
				// 来源分录不在已汇总的业务应付单分录中，则跳过
				continue;
			}
			BigDecimal busApQty = row.getBigDecimal(billModel.E_BASEUNITQTY);
			BigDecimal srcSumQty = calculatePurBillQtyMap.getOrDefault(srcPurEntryId, BigDecimal.ZERO);
			calculatePurBillQtyMap.put(srcPurEntryId, srcSumQty.add(busApQty));

		}
	}

	/**
	 * The aliases billno, billentry.id and qty are the names directBillValidator reads, so an
	 * overriding selector must keep them.
	 */
	protected String getSrcBillSelector() {
		return "billno,billentry.id,billentry.unverifybaseqty qty";
	}
}
