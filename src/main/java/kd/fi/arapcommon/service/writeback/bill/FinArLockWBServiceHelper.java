/*
 * Writes lock amounts back onto receivable financial bills ("ar_finarbill"); directWriteBack and
 * inverseWriteBack both call writeBack, differing only in direction. writeBack loads the bills by
 * id, sorts each into an old-version or new-version group with SettleVersionServiceHelper, and
 * reads each org's settle parameter, where the value 1 sends amounts to plan entries and any other
 * value sends them to detail entries. Old-version bills are updated through the EntryDisposer
 * classes. New-version bills have their amounts regrouped by split dimension and passed to the
 * lock writers from WriteBackerFactory. Each group is saved once, after all its changes are made
 * in memory.
 */
package kd.fi.arapcommon.service.writeback.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.fin.ArMaterialEntryDisposer;
import kd.fi.arapcommon.service.fin.ArPlanEntryDisposer;
import kd.fi.arapcommon.service.fin.EntryDisposer;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.service.writeback.WriteBackerFactory;
import kd.fi.arapcommon.service.writeback.decorate.IFinEntryWriteBacker;

/**
 * 应收单锁定、解锁回写处理
 */
public class FinArLockWBServiceHelper {

	private static final Log logger = LogFactory.getLog(FinArLockWBServiceHelper.class);

	/**
	 * 正向回写
	 * 
	 * @param finArBillIds   单据ID集合
	 * @param disposerInfoMap 回写信息
	 */
	public static void directWriteBack(Set<Long> finArBillIds, Map<Long, DisposerInfo> disposerInfoMap) {
		// Forward mode: isDirect true makes the disposers call saveDispose and the lock writers
		// call directWriteBack.
		writeBack(finArBillIds, disposerInfoMap, true);
	}

	/**
	 * 反向回写
	 * 
	 * @param finArBillIds   单据ID集合
	 * @param disposerInfoMap 回写信息
	 */
	public static void inverseWriteBack(Set<Long> finArBillIds, Map<Long, DisposerInfo> disposerInfoMap) {
		// Reverse mode uses the same amounts, but through deleteDispose and inverseWriteBack.
		writeBack(finArBillIds, disposerInfoMap, false);
	}

	/**
	 * finArBillIds only chooses which bills are loaded; the keys of disposerInfoMap are never
	 * read, only each value's source id, source entry id and amount. Infos whose source id is not
	 * among the loaded bills, or whose amount is zero, are skipped.
	 */
	private static void writeBack(Set<Long> finArBillIds, Map<Long, DisposerInfo> disposerInfoMap, boolean isDirect) {
		// Only the lock selector fields are loaded, so the selector has to cover everything read
		// below: org.id, the entry and planentity collections and their split dimension ids.
		DynamicObject[] arBills = BusinessDataServiceHelper.load("ar_finarbill",
				String.join(",", FinArBillHandleHelper.getLockWBSelector()),
				new QFilter[] { new QFilter("id", "in", finArBillIds.toArray()) });
		logger.info("FinArLockWBServiceHelper.writeBack load bill size : " + arBills.length);
		// When no id matches, the method returns before any parameter lookup or save.
		if (arBills.length == 0) {
			return;
		}

		// 老版本
		Map<Long, DynamicObject> arBillOldMap = new HashMap<>(8);
		// 新版本
		Map<Long, DynamicObject> arBillNewMap = new HashMap<>(8);
		for (DynamicObject arBill : arBills) {
			// Each bill lands in exactly one of the two maps, so the old and new branches below
			// never touch the same bill.
			boolean isOldVersion = SettleVersionServiceHelper.isOldVersion(arBill);
			if (isOldVersion) {
				arBillOldMap.put(arBill.getLong("id"), arBill);
			} else {
				arBillNewMap.put(arBill.getLong("id"), arBill);
			}
		}

		// 参数
		Set<Long> orgIds = Arrays.stream(arBills).map(bill -> bill.getLong("org.id"))
				.collect(Collectors.toSet());
		// The result is unboxed with intValue below, so every loaded bill's org is expected to
		// have an entry here.
		Map<Long, Integer> settleParamMap = ArApHelper.batchGetArSettleParam(orgIds);

		// 老数据处理
		if (arBillOldMap.size() > 0) {
			logger.info("FinArLockWBServiceHelper.writeBack olddata");
			// 源单ID-按计划回写金额
			Map<Long, BigDecimal> planEntryWriteBackAmtMap = new HashMap<>(8);
			// 明细分录处理类
			EntryDisposer detailEntryDiposer = new ArMaterialEntryDisposer();
			// 计划分录处理类
			EntryDisposer planEntryDisposer = new ArPlanEntryDisposer();

			// 遍历写回信息
			for (Map.Entry<Long, DisposerInfo> entry : disposerInfoMap.entrySet()) {
				DisposerInfo disposerInfo = entry.getValue();
				BigDecimal disposeAmt = disposerInfo.getDisposeAmt();
				if (disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				Long sourceId = disposerInfo.getSourceId();
				DynamicObject finBill = arBillOldMap.get(sourceId);
				if (finBill != null) {
					Long orgId = finBill.getLong("org.id");
					// With parameter 1, amounts are summed per bill and written to the plan
					// entries after the loop. For example, infos of 10 and 5 for bill 100 become
					// one planEntryDisposer call with 15.
					if (settleParamMap.get(orgId).intValue() == 1) {
						// 到款登记按计划
						planEntryWriteBackAmtMap.merge(sourceId, disposeAmt, (a, b) -> b.add(a));
						continue;
					}
					// With any other parameter, each info is applied at once to the bill's detail
					// entries, one disposer call per info.
					if (isDirect) {
						detailEntryDiposer.saveDispose(finBill, disposeAmt);
					} else {
						detailEntryDiposer.deleteDispose(finBill, disposeAmt);
					}
				}
			}

			// 回写计划
			for (Map.Entry<Long, BigDecimal> writeBackInfo : planEntryWriteBackAmtMap.entrySet()) {
				if (isDirect) {
					// The get never returns null here, because a key is only added after its bill
					// was found in arBillOldMap.
					planEntryDisposer.saveDispose(arBillOldMap.get(writeBackInfo.getKey()), writeBackInfo.getValue());
				} else {
					planEntryDisposer.deleteDispose(arBillOldMap.get(writeBackInfo.getKey()), writeBackInfo.getValue());
				}
			}
			// 保存
			SaveServiceHelper.save(arBillOldMap.values().toArray(new DynamicObject[0]));
		}

		// 新数据回写
		if (arBillNewMap.size() > 0) {
			logger.info("FinArLockWBServiceHelper.writeBack newdata");
			// 源单分录ID-回写金额
			Map<Long, BigDecimal> sourceEntryIdToWriteBackAmtMap = new HashMap<>(8);

			// 遍历写回信息
			for (Map.Entry<Long, DisposerInfo> entrySet : disposerInfoMap.entrySet()) {
				DisposerInfo disposerInfo = entrySet.getValue();
				BigDecimal disposeAmt = disposerInfo.getDisposeAmt();
				if (disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				Long sourceId = disposerInfo.getSourceId();
				Long sourceEntryId = disposerInfo.getSourceEntryId();
				DynamicObject finBill = arBillNewMap.get(sourceId);
				if (finBill != null) {
					// The key is the source entry id, not the bill id. Amounts for the same entry
					// are summed, and each bill's entries are matched against these ids later.
					sourceEntryIdToWriteBackAmtMap.merge(sourceEntryId, disposeAmt, (a, b) -> b.add(a));
				}
			}

			// 单据-分割维度-分割维度需要回写的金额
			Map<Long, Map<Long, BigDecimal>> billToDimensionToNeedWriteBackAmtMap = new HashMap<>(8);
			// 单据-分割维度-待回写的目标分录
			Map<Long, Map<Long, List<DynamicObject>>> billToDimensionToNeedWriteBackEntriesMap = new HashMap<>(8);

			// 计算单据:分割维度:分割维度需要回写的金额对应的可回写分录
			for (Map.Entry<Long, DynamicObject> finBillSet : arBillNewMap.entrySet()) {
				DynamicObject finBill = finBillSet.getValue();
				// 分割维度:分割维度需要回写的金额
				Map<Long, BigDecimal> dimensionToNeedWriteBackAmtMap = new HashMap<>(8);
				// Both per-bill maps are registered even when they stay empty, so the later loop
				// can look up every new bill without a null check.
				billToDimensionToNeedWriteBackAmtMap.put(finBill.getLong("id"),
						dimensionToNeedWriteBackAmtMap);
				// 分割维度:分割维度需要回写的金额对应的可回写分录
				Map<Long, List<DynamicObject>> needWriteBackEntriesByDimension = new HashMap<>(8);
				billToDimensionToNeedWriteBackEntriesMap.put(finBill.getLong("id"),
						needWriteBackEntriesByDimension);
				Long orgId = finBill.getLong("org.id");
				// With parameter 1, the amounts come from detail entries and the targets are the
				// plan entries in the same split dimension. For example, detail entries A and B in
				// dimension 7 with 30 and 20 give dimension 7 a total of 50, and plan entries P1
				// and P2 with p_splitdimensionid 7 then receive 50 in one writer call.
				if (settleParamMap.get(orgId).intValue() == 1) {
					// 到款登记按计划
					DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
					for (DynamicObject detailEntry : detailEntries) {
						long entryId = detailEntry.getLong("id");
						BigDecimal writeBackAmt = sourceEntryIdToWriteBackAmtMap.get(entryId);
						if (writeBackAmt != null && writeBackAmt.compareTo(BigDecimal.ZERO) != 0) {
							long dimensionId = detailEntry.getLong("e_splitdimensionid");
							dimensionToNeedWriteBackAmtMap.merge(dimensionId, writeBackAmt, (a, b) -> b.add(a));
						}
					}
					DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
					for (DynamicObject planEntry : planEntries) {
						long dimensionId = planEntry.getLong("p_splitdimensionid");
						// A plan entry whose dimension collected no amount is not a target.
						if (dimensionToNeedWriteBackAmtMap.get(dimensionId) == null) {
							continue;
						}
						// getOrDefault followed by put stores the new list the first time a
						// dimension is seen, and reuses it after that.
						List<DynamicObject> writeBackEntries = needWriteBackEntriesByDimension.getOrDefault(dimensionId,
								new ArrayList<>(8));
						writeBackEntries.add(planEntry);
						needWriteBackEntriesByDimension.put(dimensionId, writeBackEntries);
					}
				} else {
					// 到款登记按物料
					DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
					// Mirror case: the amounts come from matching plan entry ids, and the targets
					// are the detail entries that share the split dimension.
					for (DynamicObject planEntry : planEntries) {
						long entryId = planEntry.getLong("id");
						BigDecimal writeBackAmt = sourceEntryIdToWriteBackAmtMap.get(entryId);
						if (writeBackAmt != null && writeBackAmt.compareTo(BigDecimal.ZERO) != 0) {
							long dimensionId = planEntry.getLong("p_splitdimensionid");
							dimensionToNeedWriteBackAmtMap.merge(dimensionId, writeBackAmt, (a, b) -> b.add(a));
						}
					}
					DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
					for (DynamicObject detailEntry : detailEntries) {
						long dimensionId = detailEntry.getLong("e_splitdimensionid");
						if (dimensionToNeedWriteBackAmtMap.get(dimensionId) == null) {
							continue;
						}
						List<DynamicObject> writeBackEntries = needWriteBackEntriesByDimension.getOrDefault(dimensionId,
								new ArrayList<>(8));
						writeBackEntries.add(detailEntry);
						needWriteBackEntriesByDimension.put(dimensionId, writeBackEntries);
					}
				}
			}

			// 明细分录处理类
			IFinEntryWriteBacker detailEntryLockWriteBacker = WriteBackerFactory
					.getDetailEntryLockWriteBacker("ar_finarbill");
			// 计划分录处理类
			IFinEntryWriteBacker planEntryLockWriteBacker = WriteBackerFactory.getPlanEntryLockWriteBacker("ar_finarbill");

			// The loop makes one writer call per bill and dimension, each with the dimension's
			// total and only that dimension's entries.
			for (Map.Entry<Long, Map<Long, BigDecimal>> writeBackInfo : billToDimensionToNeedWriteBackAmtMap.entrySet()) {
				Long finBillId = writeBackInfo.getKey();
				DynamicObject finBill = arBillNewMap.get(finBillId);
				Long orgId = finBill.getLong("org.id");
				Map<Long, BigDecimal> dimensionToNeedWriteBackAmtMap = writeBackInfo.getValue();
				Map<Long, List<DynamicObject>> dimensionToNeedWriteBackEntriesMap = billToDimensionToNeedWriteBackEntriesMap
						.get(finBillId);
				for (Map.Entry<Long, BigDecimal> dimensionToNeedWriteBackAmt : dimensionToNeedWriteBackAmtMap
						.entrySet()) {
					Long dimensionId = dimensionToNeedWriteBackAmt.getKey();
					BigDecimal writeBackAmt = dimensionToNeedWriteBackAmt.getValue();
					// Totals that net to zero, such as 10 and -10 merged, are skipped.
					if (writeBackAmt.compareTo(BigDecimal.ZERO) == 0) {
						continue;
					}
					List<DynamicObject> needWriteBackEntries = dimensionToNeedWriteBackEntriesMap.get(dimensionId);
					// A dimension that has an amount but no matching target entries is dropped
					// silently.
					if (needWriteBackEntries == null || needWriteBackEntries.size() == 0) {
						continue;
					}
					// The writers take a DynamicObjectCollection, so the selected entries are
					// gathered into one here.
					DynamicObjectCollection needWriteBackEntryColl = new DynamicObjectCollection();
					needWriteBackEntryColl.addAll(needWriteBackEntries);

					// This must be the same parameter test that chose the targets above: with
					// parameter 1 the targets are plan entries, so the plan writer is used.
					if (settleParamMap.get(orgId).intValue() == 1) {
						// 到款登记按计划
						if (isDirect) {
							planEntryLockWriteBacker.directWriteBack(finBill, needWriteBackEntryColl, writeBackAmt);
						} else {
							planEntryLockWriteBacker.inverseWriteBack(finBill, needWriteBackEntryColl, writeBackAmt);
						}
					} else {
						// 到款登记按物料
						if (isDirect) {
							detailEntryLockWriteBacker.directWriteBack(finBill, needWriteBackEntryColl, writeBackAmt);
						} else {
							detailEntryLockWriteBacker.inverseWriteBack(finBill, needWriteBackEntryColl, writeBackAmt);
						}
					}
				}
			}

			// All new-version bills are saved in one call after every dimension has been written.
			SaveServiceHelper.save(arBillNewMap.values().toArray(new DynamicObject[0]));
		}
	}

}
