/*
 * Supplies the settlement-dimension data for an AbstractDimensionService subclass whose main bills
 * hold detail entries under "entry" and plan entries under "planentity", and whose auxiliary
 * settle records come from cas_paybill bills. prepareAsstParam loads the referenced cas_paybill
 * headers and entries into asstBillMap and asstBillEntryMap. prepareAsstSameDimensionParam reads
 * those entries to group each main detail entry's records by business type plus core bill type, id
 * and entry id. buildAsstParam emits the same four values with an amount, and isMainBillLegal
 * rejects main bills flagged istransfer.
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

public class ArPayCallOrderConServiceImpl extends AbstractDimensionService {

    @Override
    public void initParam(CallSCMCParam callSCMCParam) {
        super.initParam(callSCMCParam);
        // These fields are set after super.initParam, so they hold even if the parent assigns
        // them; the grouping below reads detail entries through entryName.
        this.entryName = "entry";
        // 明细分录上的已结算金额字段
        this.eSettleAmtName = "e_settledamt";
    }

    /**
     * 为每一个主单明细分录准备同维度的出纳付款单结算记录
     * 维度：业务类型+源单类型+源单ID+源单分录ID
     *
     * @return key - 主单明细分录id，
     * value - key - 维度，value - 该维度下的结算记录
     */
    @Override
    protected Map<Long, Map<String, List<SettleRecordEntryVO>>> prepareAsstSameDimensionParam() {
        // 按第一张主单判断是否为新结算版本
        boolean isNewSettle = !SettleVersionServiceHelper.isOldVersion(mainBillMap.entrySet().iterator().next().getValue());
        // key - 主单明细分录id，value - key - 维度，value - 结算记录
        Map<Long, Map<String, List<SettleRecordEntryVO>>> settleEntryIdToAsstSameDimensionMap = new HashMap<>(64);
        // The version check above uses only the first bill in mainBillMap, so every bill follows
        // the branch chosen for that one. With an empty map, next() throws NoSuchElementException
        // before this point.
        if (isNewSettle) {
            logger.info("ArPayCallOrderConServiceImpl.prepareAsstSameDimensionParam use new settle");
            // 新结算版本，按拆分维度匹配明细分录和结算计划分录
            // key - 主单id，value - key - 明细分录id，value - 拆分维度id
            Map<Long, Map<Long, Long>> mainIdToDetailEntryIdToSplitDimension = new HashMap<>(8);
            // key - 主单id，value - key - 拆分维度id value:结算计划分录id
            Map<Long, Map<Long, List<Long>>> mainIdToSplitDimensionIdToPlanEntryIds = new HashMap<>(8);
            // The first pass builds two lookups per main bill, detail entry id to split dimension
            // id and split dimension id to plan entry ids. This lets the second pass match a
            // detail entry only to the plan entries that share its split dimension.
            for (Map.Entry<Long, DynamicObject> mainBillSet : mainBillMap.entrySet()) {
                Long mainBillId = mainBillSet.getKey();
                DynamicObject mainBill = mainBillSet.getValue();
                DynamicObjectCollection detailEntries = mainBill.getDynamicObjectCollection(entryName);
                Map<Long, Long> detailEntryIdToSplitDimension = new HashMap<>(detailEntries.size());
                for (DynamicObject detailEntry : detailEntries) {
                    detailEntryIdToSplitDimension.put(detailEntry.getLong("id"), detailEntry.getLong("e_splitdimensionid"));
                }
                mainIdToDetailEntryIdToSplitDimension.put(mainBillId, detailEntryIdToSplitDimension);
                DynamicObjectCollection planEntries = mainBill.getDynamicObjectCollection("planentity");
                Map<Long, List<Long>> splitDimensionIdToPlanEntryIds = new HashMap<>(8);
                // Plan entries are grouped by split dimension. For example, plan entries 101 and
                // 102 both carrying split dimension 7 give 7 -> [101, 102], and a detail entry
                // with split dimension 7 later collects the records of both.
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
                    splitDimensionIdToPlanEntryIds.put(splitDimensionId, planEntryIds);
                }
                mainIdToSplitDimensionIdToPlanEntryIds.put(mainBillId, splitDimensionIdToPlanEntryIds);
            }
            // key - 主单明细分录id，value - 业务类型+源单类型+源单ID+源单分录ID
            for (Map.Entry<Long, DynamicObject> mainBillSet : mainBillMap.entrySet()) {
                Long mainBillId = mainBillSet.getKey();
                DynamicObject mainBill = mainBillSet.getValue();
                DynamicObjectCollection detailEntries = mainBill.getDynamicObjectCollection(entryName);
                for (DynamicObject detailEntry : detailEntries) {
                    long detailEntryId = detailEntry.getLong("id");
                    List<SettleRecordEntryVO> recordEntryS = new ArrayList<>(8);
                    // When settleEntryParam is 1, records are looked up in settleRecordsMap by the
                    // detail entry id itself; for any other value they are looked up by the ids of
                    // the matching plan entries.
                    if (1 == scheme.getSettleEntryParam()) {
                        List<SettleRecordEntryVO> settleRecordEntryVOS = settleRecordsMap.get(detailEntryId);
                        if (settleRecordEntryVOS != null && settleRecordEntryVOS.size() > 0) {
                            recordEntryS.addAll(settleRecordsMap.get(detailEntryId));
                        }
                    } else {
                        Map<Long, Long> detailEntryIdToSplitDimension = mainIdToDetailEntryIdToSplitDimension.get(mainBillId);
                        Map<Long, List<Long>> splitDimensionIdToPlanEntryIds = mainIdToSplitDimensionIdToPlanEntryIds.get(mainBillId);
                        List<Long> planEntryIds = splitDimensionIdToPlanEntryIds.get(detailEntryIdToSplitDimension.get(detailEntryId));
                        // A detail entry whose split dimension has no plan entry is skipped
                        // entirely, so it gets no key in the result map. On the settleEntryParam 1
                        // path, every detail entry is stored, possibly with an empty map.
                        if (planEntryIds == null) {
                            continue;
                        }
                        for (Long planEntryId : planEntryIds) {
                            List<SettleRecordEntryVO> settleRecordEntryVOS = settleRecordsMap.get(planEntryId);
                            if (settleRecordEntryVOS != null && settleRecordEntryVOS.size() > 0) {
                                recordEntryS.addAll(settleRecordsMap.get(planEntryId));
                            }
                        }
                    }
                    //  参与结算的维度
                    // key - 业务类型+源单类型+源单ID+源单分录ID，value - 结算记录
                    Map<String, List<SettleRecordEntryVO>> sameDimensionMap = settleEntryIdToAsstSameDimensionMap.
                            getOrDefault(detailEntryId, new HashMap<>(64));
                    // Only cas_paybill records are grouped; others are dropped here. The entry
                    // comes from asstBillEntryMap as filled by prepareAsstParam, and if an entry
                    // id is missing there, asstEntry is null and getString throws.
                    for (SettleRecordEntryVO recordEntry : recordEntryS) {
                        String asstBillEntity = recordEntry.getBillEntity();
                        DynamicObject asstBill = asstBillMap.get(recordEntry.getBillId());
                        DynamicObject asstEntry = asstBillEntryMap.get(recordEntry.getBillEntryId());
                        if ("cas_paybill".equals(asstBillEntity)) {
                            String bizType = asstEntry.getString("e_paymenttype.biztype");
                            String eCoreBillType = asstEntry.getString("e_corebilltype");
                            long eCoreBillId = asstEntry.getLong("e_corebillid");
                            long eCoreBillEntryId = asstEntry.getLong("e_corebillentryid");
                            // The key joins the four values with no separator. For example, biz
                            // type "B", core bill type "T", id 12 and entry 3 give "BT123", and a
                            // null string field contributes "null".
                            String dimension = bizType + eCoreBillType + eCoreBillId + eCoreBillEntryId;
                            List<SettleRecordEntryVO> sameDimensionEntrys =
                                    sameDimensionMap.getOrDefault(dimension, new ArrayList<>(64));
                            sameDimensionEntrys.add(recordEntry);
                            sameDimensionMap.put(dimension, sameDimensionEntrys);
                        }
                    }
                    // The put stores the map that getOrDefault may have just created, so a detail
                    // entry visited for the first time still ends up in the result.
                    settleEntryIdToAsstSameDimensionMap.put(detailEntryId, sameDimensionMap);
                }
            }
        } else {
            // In the old version there is no split-dimension matching. When settleEntryParam is
            // not 1, each detail entry of a bill collects the records of all that bill's plan
            // entries, so two detail entries get the same grouped records.
            for (Map.Entry<Long, DynamicObject> mainBillSet : mainBillMap.entrySet()) {
                DynamicObject mainBill = mainBillSet.getValue();
                DynamicObjectCollection detailEntries = mainBill.getDynamicObjectCollection(entryName);
                DynamicObjectCollection planEntries = mainBill.getDynamicObjectCollection("planentity");
                // 主单的全部结算计划分录id
                List<Long> planEntryIds = new ArrayList<>(planEntries.size());
                for (DynamicObject planEntry : planEntries) {
                    planEntryIds.add(planEntry.getLong("id"));
                }
                // key - 主单明细分录id，value - 业务类型+源单类型+源单ID+源单分录ID
                for (DynamicObject detailEntry : detailEntries) {
                    long detailEntryId = detailEntry.getLong("id");
                    List<SettleRecordEntryVO> recordEntryS = new ArrayList<>(8);
                    // Same choice of lookup key as in the new-version branch: the detail entry id
                    // when settleEntryParam is 1, otherwise each plan entry id of the bill.
                    if (1 == scheme.getSettleEntryParam()) {
                        List<SettleRecordEntryVO> settleRecordEntryVOS = settleRecordsMap.get(detailEntryId);
                        if (settleRecordEntryVOS != null && settleRecordEntryVOS.size() > 0) {
                            recordEntryS.addAll(settleRecordsMap.get(detailEntryId));
                        }
                    } else {
                        for (Long planEntryId : planEntryIds) {
                            List<SettleRecordEntryVO> settleRecordEntryVOS = settleRecordsMap.get(planEntryId);
                            if (settleRecordEntryVOS != null && settleRecordEntryVOS.size() > 0) {
                                recordEntryS.addAll(settleRecordsMap.get(planEntryId));
                            }
                        }
                    }
                    //  参与结算的维度
                    // key - 业务类型+源单类型+源单ID+源单分录ID，value - 结算记录
                    Map<String, List<SettleRecordEntryVO>> sameDimensionMap = settleEntryIdToAsstSameDimensionMap.
                            getOrDefault(detailEntryId, new HashMap<>(64));
                    for (SettleRecordEntryVO recordEntry : recordEntryS) {
                        String asstBillEntity = recordEntry.getBillEntity();
                        DynamicObject asstBill = asstBillMap.get(recordEntry.getBillId());
                        DynamicObject asstEntry = asstBillEntryMap.get(recordEntry.getBillEntryId());
                        if ("cas_paybill".equals(asstBillEntity)) {
                            String bizType = asstEntry.getString("e_paymenttype.biztype");
                            String eCoreBillType = asstEntry.getString("e_corebilltype");
                            long eCoreBillId = asstEntry.getLong("e_corebillid");
                            long eCoreBillEntryId = asstEntry.getLong("e_corebillentryid");
                            String dimension = bizType + eCoreBillType + eCoreBillId + eCoreBillEntryId;
                            List<SettleRecordEntryVO> sameDimensionEntrys =
                                    sameDimensionMap.getOrDefault(dimension, new ArrayList<>(64));
                            sameDimensionEntrys.add(recordEntry);
                            sameDimensionMap.put(dimension, sameDimensionEntrys);
                        }
                    }
                    // As above, the map built by getOrDefault is written back so each detail entry
                    // of the bill appears in the result, even when no cas_paybill record was found
                    // for it.
                    settleEntryIdToAsstSameDimensionMap.put(detailEntryId, sameDimensionMap);
                }
            }

        }
        return settleEntryIdToAsstSameDimensionMap;
    }

    @Override
    protected Map<String, Object> buildAsstParam(BigDecimal disposeAmt, SettleRecordEntryVO recordEntry) {
        Map<String, Object> asstParamMap = new HashMap<>(16);
        DynamicObject asstBill = asstBillMap.get(recordEntry.getBillId());
        DynamicObject asstEntry = asstBillEntryMap.get(recordEntry.getBillEntryId());
        // The four non-amount keys carry the same entry fields that make up the dimension key in
        // prepareAsstSameDimensionParam. A record from any other bill entity gets an empty map.
        if ("cas_paybill".equals(recordEntry.getBillEntity())) {
            asstParamMap.put("amount", disposeAmt);
            // 业务类型
            asstParamMap.put("bizType", asstEntry.getString("e_paymenttype.biztype"));
            // 出纳付款单上的源单类型+源单ID+源单分录ID
            asstParamMap.put("recMainBillEntity", asstEntry.getString("e_corebilltype"));
            asstParamMap.put("recMainBillID", asstEntry.getLong("e_corebillid"));
            asstParamMap.put("recMainBillEntryID", asstEntry.getLong("e_corebillentryid"));
        }
        return asstParamMap;
    }

    @Override
    protected void prepareAsstParam(List<SettleRecordVO> settleRecords) {
        // Collects the header ids of every cas_paybill record across all settle records. The same
        // bill id can be added more than once when several records point to it.
        List<Long> asstCasPayIds = new ArrayList<>(64);
        for (SettleRecordVO settleRecord : settleRecords) {
            List<SettleRecordEntryVO> recordEntrys = settleRecord.getEntrys();
            for (SettleRecordEntryVO recordEntry : recordEntrys) {
                if ("cas_paybill".equals(recordEntry.getBillEntity())) {
                    asstCasPayIds.add(recordEntry.getBillId());
                }
            }
        }
        // With no cas_paybill record, no query runs and both lookup maps are left as they were.
        if (!asstCasPayIds.isEmpty()) {
            // Only these fields are loaded, so any field later read from asstBillMap or
            // asstBillEntryMap must be listed here. entry.id supplies the keys of
            // asstBillEntryMap.
            String selectors = "entry.id,paymenttype,e_corebilltype,e_corebillid,e_corebillentryid,e_paymenttype";
            DynamicObject[] asstBills = BusinessDataServiceHelper.load("cas_paybill", selectors,
                    new QFilter[]{new QFilter("id", "in", asstCasPayIds)});
            for (DynamicObject asstBill : asstBills) {
                // Headers are keyed by bill id and entries by entry id; a later load of the same
                // id replaces the earlier object in either map.
                asstBillMap.put(asstBill.getLong("id"), asstBill);
                DynamicObjectCollection entry = asstBill.getDynamicObjectCollection("entry");
                for (DynamicObject detail : entry) {
                    asstBillEntryMap.put(detail.getLong("id"), detail);
                }
            }
        }
    }

    @Override
    protected boolean isMainBillLegal(DynamicObject mainBill) {
        // A main bill whose istransfer flag is set is reported as not legal; any other bill
        // passes.
        return !mainBill.getBoolean("istransfer");
    }

}
