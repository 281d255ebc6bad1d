/*
 * Works out which bills the current operation affects that need reconciliation confirmed again. It
 * gathers the entry source-bill ids of the bills being processed and finds their downstream bills
 * of the same entity through BOTP. Of those, it keeps the ones already written off and the
 * auto-settlement records that tie them to payment or receipt bills. It returns the numbers of the
 * processed bills and of those counterpart bills that still have an unsettled amount. Each stage
 * that finds nothing returns the empty result map at once, so later queries only run when earlier
 * ones matched.
 */
package kd.fi.arapcommon.excecontrol;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;

/**
 * @Description 判断本次操作单据关联的往来单据是否需要重新确认对账
 */
public class ReAccountConfirmCtrlService implements IExecCtrlService<Object>{

	/**
	 * @param param 0:单据实体标识, 1:单据DynamicObject[](动态对象数组)
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	public <T> T execute(Object... param) {
		// Null, not an empty map, comes back when no arguments are given; otherwise param[0] must
		// be the entity name String and param[1] a DynamicObject[].
		if (param == null || param.length == 0) return null; 
		String entityName = (String) param[0];
		DynamicObject[] bills = (DynamicObject[]) param[1];
		return (T) doValidator(entityName, bills);
	}


	private Map<String, Set<String>> doValidator(String entityName, DynamicObject[] finBills) {
		// 构造出需要重新确认对账的单据的承载集合
		Map<String, Set<String>> reAccountConfirmMap = new HashMap<>(2);
		// The field names for source type, entry and entry source id come from the model for
		// entityName, so the logic is the same for any entity the factory supports.
		BillModel billModel = BillModelFactory.getModel(entityName);
		Map<String, Set<Long>> srcTypeToSrcBillIdMap = new HashMap<>(8);
		for (DynamicObject finBill : finBills) {
			// 获取每一张单据的明细分录下的源单id
			String sourcebilltype = finBill.getString(billModel.HEAD_SOURCEBILLTYPE);
			DynamicObjectCollection entrys = finBill.getDynamicObjectCollection(billModel.ENTRY);
			// Entries whose source bill id is 0 are dropped; a bill counts only if it has a head
			// source type and at least one nonzero entry source id.
			Set<Long> e_srcbillids = entrys.stream().filter(e -> e.getLong(billModel.E_SOURCEBILLID) != 0L)
					.map(e -> e.getLong(billModel.E_SOURCEBILLID)).collect(Collectors.toSet());
			if (ObjectUtils.isEmpty(sourcebilltype) || e_srcbillids.size() <= 0) continue;
			// 按源单类型汇总源单id
			Set<Long> srcbillids = srcTypeToSrcBillIdMap.getOrDefault(sourcebilltype, new HashSet<>(8));
			srcbillids.addAll(e_srcbillids);
			srcTypeToSrcBillIdMap.put(sourcebilltype, srcbillids);
		}
		// 所有单据都不存在源单id, 直接返回空Map
		if (srcTypeToSrcBillIdMap.size() == 0) return reAccountConfirmMap;
		// 获取源单的所有下游单据
		Set<Long> linkDownFinbillIds = new HashSet<Long>(8);
		for (Map.Entry<String, Set<Long>> entry : srcTypeToSrcBillIdMap.entrySet()) {
			String sourcebilltype = entry.getKey();
			Set<Long> srcbillids = entry.getValue();
			// The downstream bills of entityName pushed from these source ids are looked up per
			// source type and merged into one id set.
			Set<Long> billids = BOTPHelper.loadDirtTargetBillIds(sourcebilltype, srcbillids.toArray(new Long[0]),
					entityName);
			linkDownFinbillIds.addAll(billids);
		}
		// 不存在下游单据, 直接返回空Map
		if (linkDownFinbillIds.size() == 0) return reAccountConfirmMap;
		// 获取下游单据中已经核销完成的单据
		String e_sourcebillidKey = billModel.ENTRY + '.' + billModel.E_SOURCEBILLID;
		// The dotted entry path makes the query return one row per entry, so a written-off bill
		// with several entries appears several times with the same id.
		DynamicObjectCollection hadWrittenOffBills = QueryServiceHelper.query(entityName, "id,billno," + e_sourcebillidKey,
				new QFilter[] { new QFilter("id", "in", linkDownFinbillIds),
						new QFilter("hadwrittenoff", "=", Boolean.TRUE) });
		if (hadWrittenOffBills.size() == 0) return reAccountConfirmMap;
		// 获取所有的下游单据id 以及 源单id对应的下游id
		Set<Long> allHadWrittenOffIds = new HashSet<>(8);
		Map<Long, Set<Long>> srcIdToHadWrittenOffIdsMap = new HashMap<>(8);
		for (DynamicObject hadWrittenOffBill : hadWrittenOffBills) {
			// This builds source id → written-off downstream ids, which is used below to reach the
			// processed bill that shares that source.
			long sourcebillid = hadWrittenOffBill.getLong(e_sourcebillidKey);
			long hadWrittenOffBillId = hadWrittenOffBill.getLong("id");
			allHadWrittenOffIds.add(hadWrittenOffBillId);
			Set<Long> hadWrittenOffIdsSet = srcIdToHadWrittenOffIdsMap.getOrDefault(sourcebillid, new HashSet<>(8));
			hadWrittenOffIdsSet.add(hadWrittenOffBillId);
			srcIdToHadWrittenOffIdsMap.put(sourcebillid, hadWrittenOffIdsSet);
		}
		// 本次操作单据的orgId, 已核销下游单据id to 本次操作单据的单据号
		Set<Long> orgIds = new HashSet<>(8);
		Map<Long, String> hadWrittenOffIdToFinBillNoMap = new HashMap<>(8);
		// Each written-off id is mapped to the number of a processed bill with the same entry
		// source id; if two processed bills share a source, the later bill in the array wins.
		for (DynamicObject finBill : finBills) {
			long orgId = finBill.getLong("org.id");
			orgIds.add(orgId);
			String billno = finBill.getString("billno");
			DynamicObjectCollection detailentrys = finBill.getDynamicObjectCollection(billModel.ENTRY);
			for (DynamicObject entry : detailentrys) {
				long e_sourcebillid = entry.getLong(billModel.E_SOURCEBILLID);
				Set<Long> hadWrittenOffIds = srcIdToHadWrittenOffIdsMap.get(e_sourcebillid);
				if (hadWrittenOffIds == null) continue;
				for (Long hadWrittenOffId : hadWrittenOffIds) {
					hadWrittenOffIdToFinBillNoMap.put(hadWrittenOffId, billno);
				}
			}
		}
		// 获取已核销单据自动结算到往来单据的结算记录
		DynamicObjectCollection records = QueryServiceHelper.query("ap_settlerecord",
				"mainbillid,settlerelation,entry.billdate,entry.billid,entry.e_billentity",
				new QFilter[] { new QFilter("org", "in", orgIds),
						new QFilter("mainbillid", "in", allHadWrittenOffIds),
						new QFilter("settlerelation", "in", new String[] { "appaysettle", "recsettle", "arpaysettle" }),
						new QFilter("hadwrittenoff", "=", Boolean.TRUE),
						new QFilter("settletype", "=", "auto"),
						new QFilter("autosettletype", "=", "1")});
		if (records.size() == 0) return reAccountConfirmMap;
		// 承载 单据类型 to 单据id
		Map<String, Set<Long>> asstBillMap = new HashMap<>(2);
		// One main bill is kept per counterpart id; if a counterpart appears in several records,
		// the last record read decides which written-off bill it maps to.
		Map<Long, Long> asstIdToMainIdMap = new HashMap<>(records.size());
		for (DynamicObject record : records) {
			long mainBillId = record.getLong("mainbillid");
			Long asstBillId = record.getLong("entry.billid");
			String billentity = record.getString("entry.e_billentity");
			Set<Long> asstBillIds = asstBillMap.getOrDefault(billentity, new HashSet<>(8));
			asstBillIds.add(asstBillId);
			asstBillMap.put(billentity, asstBillIds);
			asstIdToMainIdMap.put(asstBillId, mainBillId);
		}
		// 承载  最终的需要重新确认对账的往来单据id
		Set<Long> needConfirmPayOrRecBillIds = new HashSet<>(8);
		// 承载  最终的需要重新确认对账的往来单据No
		Set<String> needConfirmPayOrRecBillNos = new HashSet<>(8);
		for (Map.Entry<String, Set<Long>> entrySet : asstBillMap.entrySet()) {
			String billentity = entrySet.getKey();
			Set<Long> billids = entrySet.getValue();
			// Counterpart bills are queried per entity, keeping those with an entry whose
			// unsettled amount is nonzero; the sets absorb repeated rows of the same bill.
			DynamicObjectCollection bills = QueryServiceHelper.query(billentity,"id,billno",
					new QFilter[] { new QFilter("id", "in", billids),
									new QFilter("entry.e_unsettledamt", "!=", BigDecimal.ZERO)});
			for (DynamicObject bill : bills) {
				needConfirmPayOrRecBillIds.add(bill.getLong("id"));
				needConfirmPayOrRecBillNos.add(bill.getString("billno"));
			}
		}
		// 关联的往来单据都已结算完成, 直接返回空Map
		if (needConfirmPayOrRecBillIds.size() == 0) return reAccountConfirmMap;
		// 通过往来单据id获取对应的已核销单据id
		Set<Long> needConfirmHadWrittenOffIds = new HashSet<Long>(8);
		for (Long PayOrRecBillId : needConfirmPayOrRecBillIds) {
			// Counterpart id → written-off bill id → processed bill number is the path back to the
			// bills that triggered the check.
			long hadWrittenOffId = asstIdToMainIdMap.get(PayOrRecBillId);
			if (ObjectUtils.isEmpty(hadWrittenOffId)) continue;
			needConfirmHadWrittenOffIds.add(hadWrittenOffId);
		}
		// 需要重新确认对账的本次操作单据编号
		Set<String> needConfirmFinBillNos = new HashSet<>(8);
		for (Long needReAccountCfmHadWrittenOffId : needConfirmHadWrittenOffIds) {
			String needConfirmFinBillNo = hadWrittenOffIdToFinBillNoMap.get(needReAccountCfmHadWrittenOffId);
			if (ObjectUtils.isEmpty(needConfirmFinBillNo)) continue;
			needConfirmFinBillNos.add(needConfirmFinBillNo);
		}
		// The caller reads the two fixed keys; both are present only when at least one counterpart
		// bill still has an unsettled amount.
		reAccountConfirmMap.put("needConfirmFinBillNos", needConfirmFinBillNos);
		reAccountConfirmMap.put("needConfirmPayOrRecBillNos", needConfirmPayOrRecBillNos);
		return reAccountConfirmMap;
	}

}
