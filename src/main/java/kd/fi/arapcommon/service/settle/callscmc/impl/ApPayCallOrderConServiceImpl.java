/*
 * Groups the settlement records of main bills by the associated payment bills they point to and
 * turns each record into a parameter map. prepareAsstParam loads every cas_paybill and ap_paidbill
 * named by the records into asstBillMap and asstBillEntryMap. prepareAsstSameDimensionParam walks
 * each main bill's detail entries, collects their record entries and files them under a string key
 * built from fields of those loaded bills. buildAsstParam copies the same fields beside an amount.
 * Both later methods read the loaded bills without null checks, so the loading must already cover
 * every record they see.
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

public class ApPayCallOrderConServiceImpl extends AbstractDimensionService {

    @Override
    public void initParam(CallSCMCParam callSCMCParam) {
        super.initParam(callSCMCParam);
        entryName = "detailentry";
        eSettleAmtName = "settledamt";
    }

    /**
     * Only a main bill whose istanspay flag is false is accepted.
     */
    @Override
    protected boolean isMainBillLegal(DynamicObject mainBill) {
        //不冲付
        return !mainBill.getBoolean("istanspay");
    }

    /**
     * Builds, per detail entry id, a map from dimension key to the record entries sharing it;
     * settleRecordsMap supplies records keyed either by detail entry id or by plan entry id,
     * depending on scheme.getSettleEntryParam().
     */
    @Override
    protected Map<Long, Map<String, List<SettleRecordEntryVO>>> prepareAsstSameDimensionParam() {
        //新版冲付逻辑解析
        boolean isNewSettle = !SettleVersionServiceHelper.isOldVersion(mainBillMap.entrySet().iterator().next().getValue());

        Map<Long, Map<String, List<SettleRecordEntryVO>>> settleEntryIdToAsstSameDimensionMap = new HashMap<>(64);

        // The new path uses two passes: the first indexes each bill's detail and plan entries by
        // split dimension id, the second collects records per detail entry through those indexes.
        if (isNewSettle) {
            logger.info("ApPayCallOrderConServiceImpl.prepareAsstSameDimensionParam use new settle");
            // 先处理 单据体id 关联 拆单维度id
            Map<Long, Map<Long, Long>> mainIdToDetailEntryIdToSplitDimension = new HashMap<>(8);
            // 先处理 拆单维度id 关联 计划体 id
            Map<Long, Map<Long, List<Long>>> mainIdToSplitDimensionIdToPlanEntryIds = new HashMap<>(8);
            for (Map.Entry<Long, DynamicObject> mainBillSet : mainBillMap.entrySet()) {
                Long mainBillId = mainBillSet.getKey();
                DynamicObject mainBill = mainBillSet.getValue();
                DynamicObjectCollection detailEntries = mainBill.getDynamicObjectCollection(entryName);
                //<detailentry.id, e_splitdimensionid>
                Map<Long, Long> detailEntryIdToSplitDimension = new HashMap<>(detailEntries.size());
                for (DynamicObject detailEntry : detailEntries) {
                    detailEntryIdToSplitDimension.put(detailEntry.getLong("id"), detailEntry.getLong("e_splitdimensionid"));
                }
                mainIdToDetailEntryIdToSplitDimension.put(mainBillId, detailEntryIdToSplitDimension);

                DynamicObjectCollection planEntries = mainBill.getDynamicObjectCollection("planentity");
                //<p_splitdimensionid, planentityID1、planentityID2>
                Map<Long, List<Long>> splitDimensionIdToPlanEntryIds = new HashMap<>(8);
                long splitDimensionId;
                long planEntryId;
                for (DynamicObject planEntry : planEntries) {
                    planEntryId = planEntry.getLong("id");
                    splitDimensionId = planEntry.getLong("p_splitdimensionid");
                    // Groups plan entry ids by their p_splitdimensionid, e.g. plan entries 11 and
                    // 12 on dimension 5 and 13 on dimension 7 give {5=[11,12], 7=[13]}.
                    List<Long> planEntryIds = splitDimensionIdToPlanEntryIds.get(splitDimensionId);
                    if (planEntryIds == null) {
                        planEntryIds = new ArrayList<>(1);
                        planEntryIds.add(planEntryId);
                    } else {
                        planEntryIds.add(planEntryId);
                    }
                    // Putting the list back matters only for a new list; an existing one was
                    // already changed in place.
                    splitDimensionIdToPlanEntryIds.put(splitDimensionId, planEntryIds);
                }
                mainIdToSplitDimensionIdToPlanEntryIds.put(mainBillId, splitDimensionIdToPlanEntryIds);
            }
            for (Map.Entry<Long, DynamicObject> mainBillSet : mainBillMap.entrySet()) {
                Long mainBillId = mainBillSet.getKey();
                DynamicObject mainBill = mainBillSet.getValue();
                DynamicObjectCollection detailEntries = mainBill.getDynamicObjectCollection(entryName);
                Map<Long, Long> detailEntryIdToSplitDimension;
                Map<Long, List<Long>> splitDimensionIdToPlanEntryIds;
                for (DynamicObject detailEntry : detailEntries) {
                    long detailEntryId = detailEntry.getLong("id");
                    //关联单结果集
                    List<SettleRecordEntryVO> recordEntryS = new ArrayList<>(8);
                    // A setting of 1 reads records filed under the detail entry id itself; any
                    // other value reaches them through plan entries.
                    if (1 == scheme.getSettleEntryParam()) {
                        //直接关联单据体
                        List<SettleRecordEntryVO> settleRecordEntryVOS = settleRecordsMap.get(detailEntryId);
                        if (settleRecordEntryVOS != null && settleRecordEntryVOS.size() > 0) {
                            recordEntryS.addAll(settleRecordsMap.get(detailEntryId));
                        }
                    } else {
                        //通过拆单维度id关联计划体
                        detailEntryIdToSplitDimension = mainIdToDetailEntryIdToSplitDimension.get(mainBillId);
                        splitDimensionIdToPlanEntryIds = mainIdToSplitDimensionIdToPlanEntryIds.get(mainBillId);
                        // Links a detail entry to the plan entries sharing its split dimension: a
                        // detail entry on dimension 5 in the example above gathers the records of
                        // plan entries 11 then 12.
                        List<Long> planEntryIds = splitDimensionIdToPlanEntryIds.get(detailEntryIdToSplitDimension.get(detailEntryId));
                        // With no plan entry on that dimension, the detail entry is skipped and
                        // gets no entry in the result, unlike the direct case, which still stores
                        // an empty map.
                        if (planEntryIds == null) {
                            continue;
                        } else {
                            for (Long planEntryId : planEntryIds) {
                                List<SettleRecordEntryVO> settleRecordEntryVOS = settleRecordsMap.get(planEntryId);
                                if (settleRecordEntryVOS != null && settleRecordEntryVOS.size() > 0) {
                                    recordEntryS.addAll(settleRecordsMap.get(planEntryId));
                                }
                            }
                        }
                    }
                    //<维度key,List<SettleRecordEntryVO>>
                    Map<String, List<SettleRecordEntryVO>> sameDimensionMap = settleEntryIdToAsstSameDimensionMap.getOrDefault(detailEntryId, new HashMap<>(64));
                    for (SettleRecordEntryVO recordEntry : recordEntryS) {
                        String asstBillEntity = recordEntry.getBillEntity();
                        // ↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓ 分 组 维 度 ↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓ /
                        //构建维度 key
                        DynamicObject asstBill = asstBillMap.get(recordEntry.getBillId());
                        DynamicObject asstEntry = asstBillEntryMap.get(recordEntry.getBillEntryId());
                        String billStatus = asstBill.getString("billstatus");
                        String eCoreBillType = asstEntry.getString("e_corebilltype");
                        String dimension = null;
                        // The key concatenates the fields with no separator; for cas_paybill it
                        // adds source bill type and core bill and entry ids, e.g. biz type A,
                        // status C, core type X, source type Y, ids 100 and 200 give ACXY100200.
                        if ("cas_paybill".equals(asstBillEntity)) {
                            String bizType = asstEntry.getString("e_paymenttype.biztype");
                            String sourceBillType = asstBill.getString("sourcebilltype");
                            long eCoreBillId = asstEntry.getLong("e_corebillid");
                            long eCoreBillEntryId = asstEntry.getLong("e_corebillentryid");
                            dimension = bizType + billStatus + eCoreBillType + sourceBillType + eCoreBillId + eCoreBillEntryId;
                        } else if ("ap_paidbill".equals(asstBillEntity)) {
                            // For ap_paidbill the biz type comes from the header's paymenttype,
                            // not the entry, and only three fields form the key.
                            String bizType = asstBill.getString("paymenttype.biztype");
                            dimension = bizType + billStatus + eCoreBillType;
                        }
                        // ↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑ 分 组 维 度 ↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑ /
                        if (dimension == null) {
                            continue;
                        }
                        // Entries in one group keep the order in which recordEntryS collected
                        // them.
                        List<SettleRecordEntryVO> sameDimensionEntrys = sameDimensionMap.getOrDefault(dimension, new ArrayList<>(64));
                        sameDimensionEntrys.add(recordEntry);
                        sameDimensionMap.put(dimension, sameDimensionEntrys);
                    }
                    // Stored even when no records were found, so the direct case always yields a
                    // map, possibly empty, for each detail entry.
                    settleEntryIdToAsstSameDimensionMap.put(detailEntryId, sameDimensionMap);
                }
            }
        } else {
            for (Map.Entry<Long, DynamicObject> mainBillSet : mainBillMap.entrySet()) {
                DynamicObject mainBill = mainBillSet.getValue();
                DynamicObjectCollection detailEntries = mainBill.getDynamicObjectCollection(entryName);
                //获取 计划体 id集合, 有 2选1 关联逻辑
                DynamicObjectCollection planEntries = mainBill.getDynamicObjectCollection("planentity");
                List<Long> planEntryIds = new ArrayList<>(planEntries.size());
                for (DynamicObject planEntry : planEntries) {
                    planEntryIds.add(planEntry.getLong("id"));
                }
                for (DynamicObject detailEntry : detailEntries) {
                    long detailEntryId = detailEntry.getLong("id");
                    //关联单结果集
                    List<SettleRecordEntryVO> recordEntryS = new ArrayList<>(8);
                    if (1 == scheme.getSettleEntryParam()) {
                        //直接关联单据体
                        List<SettleRecordEntryVO> settleRecordEntryVOS = settleRecordsMap.get(detailEntryId);
                        if (settleRecordEntryVOS != null && settleRecordEntryVOS.size() > 0) {
                            recordEntryS.addAll(settleRecordsMap.get(detailEntryId));
                        }
                    } else {
                        // E.g. a bill with plan entries 11, 12 and 13 gives every detail entry the
                        // records of all three, so the same record entries are grouped under
                        // several detail entries.
                        for (Long planEntryId : planEntryIds) {
                            List<SettleRecordEntryVO> settleRecordEntryVOS = settleRecordsMap.get(planEntryId);
                            if (settleRecordEntryVOS != null && settleRecordEntryVOS.size() > 0) {
                                recordEntryS.addAll(settleRecordsMap.get(planEntryId));
                            }
                        }
                    }
                    //<维度key,List<SettleRecordEntryVO>>
                    Map<String, List<SettleRecordEntryVO>> sameDimensionMap = settleEntryIdToAsstSameDimensionMap.getOrDefault(detailEntryId, new HashMap<>(64));
                    for (SettleRecordEntryVO recordEntry : recordEntryS) {
                        String asstBillEntity = recordEntry.getBillEntity();
                        // ↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓ 分 组 维 度 ↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓ /
                        //构建维度 key
                        DynamicObject asstBill = asstBillMap.get(recordEntry.getBillId());
                        DynamicObject asstEntry = asstBillEntryMap.get(recordEntry.getBillEntryId());
                        String billStatus = asstBill.getString("billstatus");
                        String eCoreBillType = asstEntry.getString("e_corebilltype");
                        String dimension = null;
                        if ("cas_paybill".equals(asstBillEntity)) {
                            String bizType = asstEntry.getString("e_paymenttype.biztype");
                            String sourceBillType = asstBill.getString("sourcebilltype");
                            long eCoreBillId = asstEntry.getLong("e_corebillid");
                            long eCoreBillEntryId = asstEntry.getLong("e_corebillentryid");
                            dimension = bizType + billStatus + eCoreBillType + sourceBillType + eCoreBillId + eCoreBillEntryId;
                        } else if ("ap_paidbill".equals(asstBillEntity)) {
                            String bizType = asstBill.getString("paymenttype.biztype");
                            dimension = bizType + billStatus + eCoreBillType;
                        }
                        // ↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑ 分 组 维 度 ↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑↑ /
                        if (dimension == null) {
                            continue;
                        }
                        List<SettleRecordEntryVO> sameDimensionEntrys = sameDimensionMap.getOrDefault(dimension, new ArrayList<>(64));
                        sameDimensionEntrys.add(recordEntry);
                        sameDimensionMap.put(dimension, sameDimensionEntrys);
                    }
                    settleEntryIdToAsstSameDimensionMap.put(detailEntryId, sameDimensionMap);
                }
            }
        }
        // Detail entries whose records all had other entities map to an empty inner map; those
        // skipped in the new path are absent.
        return settleEntryIdToAsstSameDimensionMap;

    }

    /**
     * Builds the parameter map for one record entry and the amount to settle against it;
     * cas_paybill values are written twice, under paybill_ keys and under a second set of names
     * such as bizType and payBillStatus.
     */
    @Override
    protected Map<String, Object> buildAsstParam(BigDecimal disposeAmt, SettleRecordEntryVO recordEntry) {
        Map<String, Object> asstParamMap = new HashMap<>(16);
        DynamicObject asstBill = asstBillMap.get(recordEntry.getBillId());
        DynamicObject asstEntry = asstBillEntryMap.get(recordEntry.getBillEntryId());
        asstParamMap.put("amount", disposeAmt);
        // Biz type is read per entry for cas_paybill, matching the dimension key built above.
        if ("cas_paybill".equals(recordEntry.getBillEntity())) {
            asstParamMap.put("paybill_paytype_biztype", asstEntry.getString("e_paymenttype.biztype"));
            asstParamMap.put("paybill_billstatus", asstBill.getString("billstatus"));
            asstParamMap.put("paybill_srcbillentity", asstBill.getString("sourcebilltype"));
            asstParamMap.put("paybill_mainbillentity", asstEntry.getString("e_corebilltype"));
            asstParamMap.put("paybill_mainbillid", asstEntry.getLong("e_corebillid"));
            asstParamMap.put("paybill_mainbillentryid", asstEntry.getLong("e_corebillentryid"));

            asstParamMap.put("bizType", asstEntry.getString("e_paymenttype.biztype"));
            asstParamMap.put("srcBillEntity", asstBill.getString("sourcebilltype"));
            asstParamMap.put("payBillStatus", asstBill.getString("billstatus"));

            asstParamMap.put("payMainBillEntity", asstEntry.getString("e_corebilltype"));
            asstParamMap.put("payMainBillID", asstEntry.getLong("e_corebillid"));
        } else {
            asstParamMap.put("paybill_paytype_biztype", asstBill.getString("paymenttype.biztype"));
            asstParamMap.put("paybill_billstatus", asstBill.getString("billstatus"));
            asstParamMap.put("paybill_mainbillentity", asstEntry.getString("e_corebilltype"));
            asstParamMap.put("bizType", asstBill.getString("paymenttype.biztype"));
            asstParamMap.put("payBillStatus", asstBill.getString("billstatus"));
            asstParamMap.put("payMainBillEntity", asstEntry.getString("e_corebilltype"));
        }
        return asstParamMap;
    }

    /**
     * Loads the associated bills named by all record entries, one query per bill entity, and
     * indexes bills by id and their entries by entry id.
     */
    @Override
    protected void prepareAsstParam(List<SettleRecordVO> settleRecords) {
        List<Long> asstCasPayIds = new ArrayList<>(64);
        List<Long> asstPaidIds = new ArrayList<>(64);
        for (SettleRecordVO settleRecord : settleRecords) {
            //关联单集合
            List<SettleRecordEntryVO> recordEntrys = settleRecord.getEntrys();
            for (SettleRecordEntryVO recordEntry : recordEntrys) {
                //处理 关联单id封装
                if ("ap_paidbill".equals(recordEntry.getBillEntity())) {
                    asstPaidIds.add(recordEntry.getBillId());
                } else {
                    asstCasPayIds.add(recordEntry.getBillId());
                }
            }
        }
        //填充响应map
        if (!asstCasPayIds.isEmpty()) {
            String selectors = "entry.id,paymenttype,billstatus,sourcebilltype,e_corebilltype,e_corebillid," +
                    "e_corebillentryid,e_paymenttype";
            // Only the listed fields are loaded, so any field read later from these bills must
            // appear in selectors.
            DynamicObject[] asstBills = BusinessDataServiceHelper.load("cas_paybill", selectors, new QFilter[]{new QFilter("id", "in", asstCasPayIds)});
            for (DynamicObject asstBill : asstBills) {
                // A bill id already in asstBillMap is replaced by the newly loaded bill.
                asstBillMap.put(asstBill.getLong("id"), asstBill);
                DynamicObjectCollection entry = asstBill.getDynamicObjectCollection("entry");
                for (DynamicObject detail : entry) {
                    // Entries of both bill types share asstBillEntryMap, keyed by entry id alone.
                    asstBillEntryMap.put(detail.getLong("id"), detail);
                }
            }
        }
        if (!asstPaidIds.isEmpty()) {
            // ap_paidbill loads fewer fields, with no source bill type or core bill ids, which
            // matches what the key and parameter map read for it.
            String selectors = "entry.id,paymenttype,billstatus,e_corebilltype,";
            DynamicObject[] asstBills = BusinessDataServiceHelper.load("ap_paidbill", selectors, new QFilter[]{new QFilter("id", "in", asstPaidIds)});
            for (DynamicObject asstBill : asstBills) {
                asstBillMap.put(asstBill.getLong("id"), asstBill);
                DynamicObjectCollection entry = asstBill.getDynamicObjectCollection("entry");
                for (DynamicObject detail : entry) {
                    asstBillEntryMap.put(detail.getLong("id"), detail);
                }
            }
        }

    }
}
