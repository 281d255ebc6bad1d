/*
 * Groups the settlement records of each main-bill detail line by a dimension computed from the
 * auxiliary bill each record points to, and builds call parameters from the same bills.
 * prepareAsstParam must run first. It loads ar_receivedbill headers, and cas_recbill headers with
 * their entries, into asstBillMap and asstBillEntryMap. prepareAsstSameDimensionParam and
 * buildAsstParam then look those up by record bill ID and bill entry ID. Records are found in
 * settleRecordsMap either by detail entry ID or through plan entries, depending on the scheme
 * setting. isMainBillLegal rejects bills flagged istanspay.
 */
package kd.fi.arapcommon.service.settle.callscmc.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.service.settle.callscmc.AbstractDimensionService;
import kd.fi.arapcommon.vo.CallSCMCParam;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

public class ApRecCallOrderConServiceImpl extends AbstractDimensionService {

	@Override
	public void initParam(CallSCMCParam callSCMCParam) {
		// Runs the shared setup first, then points entry reads at the detailentry collection and
		// its settledamt amount field, which the base logic uses through entryName and
		// eSettleAmtName.
		super.initParam(callSCMCParam);
		entryName = "detailentry";
		eSettleAmtName = "settledamt";
	}

	// 辅助单据同维度分组 详细分录ID:Map<维度:List<核销记录>>
	@Override
	protected Map<Long, Map<String, List<SettleRecordEntryVO>>> prepareAsstSameDimensionParam() {
		// 判断是否是新结算 true：新结算
		boolean isNewSettle = !SettleVersionServiceHelper
				.isOldVersion(mainBillMap.entrySet().iterator().next().getValue());
		// The version check reads only the first main bill, so every bill in mainBillMap goes
		// through the same branch. The result maps each detail entry ID to dimension string to the
		// records in that group.
		Map<Long, Map<String, List<SettleRecordEntryVO>>> settleEntryIdToAsstSameDimensionMap = new HashMap<>(64);
		if (isNewSettle) {
			logger.info("ApRecCallOrderConServiceImpl.prepareAsstSameDimensionParam use new settle");
			// 新结算数据
			// 主单ID 详细分录ID 维度ID
			Map<Long, Map<Long, Long>> mainIdToDetailEntryIdToSplitDimension = new HashMap<>(8);
			// 主单ID 维度ID 计划分录ID 集合
			Map<Long, Map<Long, List<Long>>> mainIdToSplitDimensionIdToPlanEntryIds = new HashMap<>(8);
			// First pass, per bill: map each detail entry ID to its e_splitdimensionid, and each
			// p_splitdimensionid to its plan entry IDs. For example, plan entries 11 and 12 with
			// dimension 7 give {7:[11,12]}, so a detail entry with dimension 7 later collects the
			// records of both.
			for (Map.Entry<Long, DynamicObject> mainBillSet : mainBillMap.entrySet()) {
				Long mainBillId = mainBillSet.getKey();
				DynamicObject mainBill = mainBillSet.getValue();
				DynamicObjectCollection detailEntries = mainBill.getDynamicObjectCollection(entryName);
				// 详细分录ID 维度ID
				Map<Long, Long> detailEntryIdToSplitDimension = new HashMap<>(detailEntries.size());
				for (DynamicObject detailEntry : detailEntries) {
					detailEntryIdToSplitDimension.put(detailEntry.getLong("id"),
							detailEntry.getLong("e_splitdimensionid"));
				}
				mainIdToDetailEntryIdToSplitDimension.put(mainBillId, detailEntryIdToSplitDimension);
				DynamicObjectCollection planEntries = mainBill.getDynamicObjectCollection("planentity");
				// 维度ID 计划分录ID集合
				Map<Long, List<Long>> splitDimensionIdToPlanEntryIds = new HashMap<>(8);
				for (DynamicObject planEntry : planEntries) {
					long planEntryId = planEntry.getLong("id");
					long splitDimensionId = planEntry.getLong("p_splitdimensionid");
					List<Long> planEntryIds = splitDimensionIdToPlanEntryIds.get(splitDimensionId);
					if (planEntryIds == null) {
						planEntryIds = new ArrayList<>(1);
						planEntryIds.add(planEntryId);
					} else {
						planEntryIds.add(planEntryId);
					}
					// Putting an existing list back changes nothing; the put only matters when a
					// new list was created above.
					splitDimensionIdToPlanEntryIds.put(splitDimensionId, planEntryIds);
				}
				mainIdToSplitDimensionIdToPlanEntryIds.put(mainBillId, splitDimensionIdToPlanEntryIds);
			}
			// Second pass: collect each detail entry's records, then bucket them by dimension.
			// This needs the complete lookups from the first pass.
			for (Map.Entry<Long, DynamicObject> mainBillSet : mainBillMap.entrySet()) {
				Long mainBillId = mainBillSet.getKey();
				DynamicObject mainBill = mainBillSet.getValue();
				DynamicObjectCollection detailEntries = mainBill.getDynamicObjectCollection(entryName);
				for (DynamicObject detailEntry : detailEntries) {
					long detailEntryId = detailEntry.getLong("id");
					// 详细分录ID 对应的核销记录
					List<SettleRecordEntryVO> recordEntryS = new ArrayList<>(8);
					// A setting of 1 means settleRecordsMap is keyed by detail entry ID. Any other
					// value means it is keyed by plan entry ID, reached through the shared split
					// dimension.
					if (1 == scheme.getSettleEntryParam()) {
						List<SettleRecordEntryVO> settleRecordEntryVOS = settleRecordsMap.get(detailEntryId);
						if (settleRecordEntryVOS != null && settleRecordEntryVOS.size() > 0) {
							// 获取对应的核销记录
							recordEntryS.addAll(settleRecordsMap.get(detailEntryId));
						}
					} else {
						Map<Long, Long> detailEntryIdToSplitDimension = mainIdToDetailEntryIdToSplitDimension
								.get(mainBillId);
						Map<Long, List<Long>> splitDimensionIdToPlanEntryIds = mainIdToSplitDimensionIdToPlanEntryIds
								.get(mainBillId);
						List<Long> planEntryIds = splitDimensionIdToPlanEntryIds
								.get(detailEntryIdToSplitDimension.get(detailEntryId));
						// If no plan entry shares this detail entry's split dimension, the detail
						// entry is skipped and gets no key in the result. A detail entry that has
						// no records under setting 1 still gets an empty group map.
						if (planEntryIds == null) {
							continue;
						}
						for (Long planEntryId : planEntryIds) {
							List<SettleRecordEntryVO> settleRecordEntryVOS = settleRecordsMap.get(planEntryId);
							if (settleRecordEntryVOS != null && settleRecordEntryVOS.size() > 0) {
								// 获取对应的核销记录
								recordEntryS.addAll(settleRecordsMap.get(planEntryId));
							}
						}
					}
					// 维度 核销记录
					Map<String, List<SettleRecordEntryVO>> sameDimensionMap = settleEntryIdToAsstSameDimensionMap
							.getOrDefault(detailEntryId, new HashMap<>(64));
					// Records are assumed to belong to bills loaded by prepareAsstParam, because
					// asstBill and asstEntry are dereferenced without a null check.
					for (SettleRecordEntryVO recordEntry : recordEntryS) {
						String asstBillEntity = recordEntry.getBillEntity();
						DynamicObject asstBill = asstBillMap.get(recordEntry.getBillId());
						DynamicObject asstEntry = asstBillEntryMap.get(recordEntry.getBillEntryId());
						String dimension = null;
						// For ar_receivedbill, the dimension is only the header rectype.biztype.
						// For cas_recbill, it joins entry biztype, header billstatus,
						// sourcebilltype, entry e_corebilltype and e_corebillid with no separator.
						// For example, "A", "C", "S", "T" and 5 give "ACST5".
						if ("ar_receivedbill".equals(asstBillEntity)) {
							dimension = asstBill.getString("rectype.biztype");
						} else if ("cas_recbill".equals(asstBillEntity)) {
							String bizType = asstEntry.getString("e_receivingtype.biztype");
							String billStatus = asstBill.getString("billstatus");
							// 源单据类型
							String sourceBillType = asstBill.getString("sourcebilltype");
							String eCoreBillType = asstEntry.getString("e_corebilltype");
							long eCoreBillId = asstEntry.getLong("e_corebillid");
							dimension = bizType + billStatus + sourceBillType + eCoreBillType + eCoreBillId;
						}
						// Records from any other entity get no dimension and are left out of every
						// group.
						if (dimension == null) {
							continue;
						}
						// Records in one detail entry with equal dimension strings share a single
						// list, kept in the order they were met.
						List<SettleRecordEntryVO> sameDimensionEntrys = sameDimensionMap.getOrDefault(dimension,
								new ArrayList<>(64));
						sameDimensionEntrys.add(recordEntry);
						sameDimensionMap.put(dimension, sameDimensionEntrys);
					}
					// 将详细分录ID对应的维度分组存入结果
					settleEntryIdToAsstSameDimensionMap.put(detailEntryId, sameDimensionMap);
				}
			}
		} else {
			// 老结算数据
			for (Map.Entry<Long, DynamicObject> mainBillSet : mainBillMap.entrySet()) {
				DynamicObject mainBill = mainBillSet.getValue();
				DynamicObjectCollection detailEntries = mainBill.getDynamicObjectCollection(entryName);
				DynamicObjectCollection planEntries = mainBill.getDynamicObjectCollection("planentity");
				// Old-version bills have no split dimension. So when the setting is not 1, every
				// detail entry of a bill collects the records of all that bill's plan entries. For
				// example, plan entries 11 and 12 holding one record each give every detail line
				// of the bill both records.
				List<Long> planEntryIds = new ArrayList<>(planEntries.size());
				for (DynamicObject planEntry : planEntries) {
					planEntryIds.add(planEntry.getLong("id"));
				}
				for (DynamicObject detailEntry : detailEntries) {
					long detailEntryId = detailEntry.getLong("id");
					// 详细分录ID 对应的核销记录
					List<SettleRecordEntryVO> recordEntryS = new ArrayList<>(8);
					if (1 == scheme.getSettleEntryParam()) {
						List<SettleRecordEntryVO> settleRecordEntryVOS = settleRecordsMap.get(detailEntryId);
						if (settleRecordEntryVOS != null && settleRecordEntryVOS.size() > 0) {
							// 获取对应的核销记录
							recordEntryS.addAll(settleRecordsMap.get(detailEntryId));
						}
					} else {
						for (Long planEntryId : planEntryIds) {
							List<SettleRecordEntryVO> settleRecordEntryVOS = settleRecordsMap.get(planEntryId);
							if (settleRecordEntryVOS != null && settleRecordEntryVOS.size() > 0) {
								// 获取对应的核销记录
								recordEntryS.addAll(settleRecordsMap.get(planEntryId));
							}
						}
					}
					// 维度 核销记录
					Map<String, List<SettleRecordEntryVO>> sameDimensionMap = settleEntryIdToAsstSameDimensionMap
							.getOrDefault(detailEntryId, new HashMap<>(64));
					// Same grouping as the new-settle branch: the dimension depends on the entity,
					// unknown entities are dropped, and equal strings are merged into one list.
					for (SettleRecordEntryVO recordEntry : recordEntryS) {
						String asstBillEntity = recordEntry.getBillEntity();
						DynamicObject asstBill = asstBillMap.get(recordEntry.getBillId());
						DynamicObject asstEntry = asstBillEntryMap.get(recordEntry.getBillEntryId());
						String dimension = null;
						if ("ar_receivedbill".equals(asstBillEntity)) {
							dimension = asstBill.getString("rectype.biztype");
						} else if ("cas_recbill".equals(asstBillEntity)) {
							String bizType = asstEntry.getString("e_receivingtype.biztype");
							String billStatus = asstBill.getString("billstatus");
							// 源单据类型
							String sourceBillType = asstBill.getString("sourcebilltype");
							String eCoreBillType = asstEntry.getString("e_corebilltype");
							long eCoreBillId = asstEntry.getLong("e_corebillid");
							dimension = bizType + billStatus + sourceBillType + eCoreBillType + eCoreBillId;
						}
						if (dimension == null) {
							continue;
						}
						List<SettleRecordEntryVO> sameDimensionEntrys = sameDimensionMap.getOrDefault(dimension,
								new ArrayList<>(64));
						sameDimensionEntrys.add(recordEntry);
						sameDimensionMap.put(dimension, sameDimensionEntrys);
					}
					// 将详细分录ID对应的维度分组存入结果
					settleEntryIdToAsstSameDimensionMap.put(detailEntryId, sameDimensionMap);
				}
			}
		}
		return settleEntryIdToAsstSameDimensionMap;
	}

	/**
	 * Builds one record's parameters from the bills loaded by prepareAsstParam, with disposeAmt as
	 * amount. For ar_receivedbill, only the header biztype is sent. For any other entity, the
	 * entry biztype goes under both recbill_rectype_biztype and bizType, followed by source type,
	 * status, core bill type and core bill ID. These are the same fields that make up the
	 * cas_recbill dimension string.
	 */
	@Override
	protected Map<String, Object> buildAsstParam(BigDecimal disposeAmt, SettleRecordEntryVO recordEntry) {
		// 构造辅助单据参数
		Map<String, Object> asstParamMap = new HashMap<>(16);
		DynamicObject asstBill = asstBillMap.get(recordEntry.getBillId());
		DynamicObject asstEntry = asstBillEntryMap.get(recordEntry.getBillEntryId());
		asstParamMap.put("amount", disposeAmt);
		if ("ar_receivedbill".equals(recordEntry.getBillEntity())) {
			asstParamMap.put("recbill_rectype_biztype", asstBill.getString("rectype.biztype"));
		} else {
			asstParamMap.put("recbill_rectype_biztype", asstEntry.getString("e_receivingtype.biztype"));
			asstParamMap.put("bizType", asstEntry.getString("e_receivingtype.biztype"));
			asstParamMap.put("srcBillEntity", asstBill.getString("sourcebilltype"));
			asstParamMap.put("payBillStatus", asstBill.getString("billstatus"));
			asstParamMap.put("payMainBillEntity", asstEntry.getString("e_corebilltype"));
			asstParamMap.put("payMainBillID", asstEntry.getLong("e_corebillid"));
		}
		return asstParamMap;
	}

	@Override
	protected void prepareAsstParam(List<SettleRecordVO> settleRecords) {
		// cas_recbill 单据ID
		List<Long> asstCasRecIds = new ArrayList<>(64);
		// ar_receivedbill 单据ID
		List<Long> asstArRecIds = new ArrayList<>(64);
		// Each record entry ID is sorted by entity. Any entity other than ar_receivedbill is
		// queried as cas_recbill.
		for (SettleRecordVO settleRecord : settleRecords) {
			List<SettleRecordEntryVO> recordEntrys = settleRecord.getEntrys();
			for (SettleRecordEntryVO recordEntry : recordEntrys) {
				if ("ar_receivedbill".equals(recordEntry.getBillEntity())) {
					asstArRecIds.add(recordEntry.getBillId());
				} else {
					asstCasRecIds.add(recordEntry.getBillId());
				}
			}
		}

		// An empty list skips its load, so no query runs for a kind of bill that has no records.
		if (!asstArRecIds.isEmpty()) {
			String selectors = "id,rectype";
			DynamicObject[] asstBills = BusinessDataServiceHelper.load("ar_receivedbill", selectors,
					new QFilter[] { new QFilter("id", "in", asstArRecIds) });
			for (DynamicObject asstBill : asstBills) {
				asstBillMap.put(asstBill.getLong("id"), asstBill);
			}
		}

		if (!asstCasRecIds.isEmpty()) {
			// cas_recbill loads its entry collection as well, because both the dimension and the
			// parameters read entry-level fields. Those entries are indexed by their own ID across
			// all loaded bills. ar_receivedbill loads only rectype, which is enough for
			// rectype.biztype.
			String selectors = "id,receivingtype,e_corebilltype,e_corebillid,e_corebillentryid,entry.id,billstatus,sourcebilltype,e_receivingtype";
			DynamicObject[] asstBills = BusinessDataServiceHelper.load("cas_recbill", selectors,
					new QFilter[] { new QFilter("id", "in", asstCasRecIds) });
			for (DynamicObject asstBill : asstBills) {
				asstBillMap.put(asstBill.getLong("id"), asstBill);
				DynamicObjectCollection entries = asstBill.getDynamicObjectCollection("entry");
				for (DynamicObject entry : entries) {
					asstBillEntryMap.put(entry.getLong("id"), entry);
				}
			}
		}
	}

	/**
	 * Bills with istanspay set are excluded; all others pass.
	 */
	@Override
	protected boolean isMainBillLegal(DynamicObject mainBill) {
		return !mainBill.getBoolean("istanspay");
	}
}
