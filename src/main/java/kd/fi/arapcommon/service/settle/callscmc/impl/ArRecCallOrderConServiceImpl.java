/*
 * Supplies the detail-row and settled-amount property names and the grouping logic for settling
 * main bills that carry "entry" detail rows and "planentity" plan rows. prepareAsstParam loads
 * each linked counterpart bill, ar_receivedbill or cas_recbill, into the inherited asstBillMap.
 * For cas_recbill it also loads the bill's entries into asstBillEntryMap.
 * prepareAsstSameDimensionParam and buildAsstParam both read those maps back, so the load has to
 * run before either of them. prepareAsstSameDimensionParam turns the inherited settlement-record
 * map into detail entry id → dimension string → records, and bills flagged istransfer are refused.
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

/**
 * 应收应退单-订单
 *
 */
public class ArRecCallOrderConServiceImpl extends AbstractDimensionService {

    /**
     * Calls the parent setup first, then sets the names read from the main bill: detail rows under
     * "entry" (also used as entryName in prepareAsstSameDimensionParam) and the settled amount in
     * "e_settledamt".
     */
    @Override
    public void initParam(CallSCMCParam callSCMCParam) {
        super.initParam(callSCMCParam);
        // 指定动态表单属性名称
        this.entryName = "entry";
        this.eSettleAmtName = "e_settledamt";
    }

    /**
     * @param disposeAmt  冲减金额
     * @param recordEntry 结算信息
     * @return 返回对应冲减参数
     */
    @Override
    protected Map<String, Object> buildAsstParam(BigDecimal disposeAmt, SettleRecordEntryVO recordEntry) {
        // Builds the write-off parameters for one record, passing the amount unchanged. Both
        // lookups assume prepareAsstParam has cached the record's bill and, for entities other
        // than ar_receivedbill, its entry. A missing one is null and the getString call on it
        // throws NullPointerException.
        Map<String, Object> asstParamMap = new HashMap<>(16);
        DynamicObject asstBill = this.asstBillMap.get(recordEntry.getBillId());
        DynamicObject asstEntry = this.asstBillEntryMap.get(recordEntry.getBillEntryId());
        asstParamMap.put("amount", disposeAmt);
        // ar_receivedbill records only add the business type from the bill's rectype. Every other
        // entity is read as a cas_recbill entry plus its bill's confirm flag, the same fields that
        // make up the cas_recbill dimension key below.
        if ("ar_receivedbill".equals(recordEntry.getBillEntity())) {
            asstParamMap.put("bizType", asstBill.getString("rectype.biztype"));
        } else {
            asstParamMap.put("bizType", asstEntry.getString("e_receivingtype.biztype"));
            asstParamMap.put("confirmLogo", asstBill.getBoolean("confirmlogo"));
            asstParamMap.put("recMainBillEntity", asstEntry.getString("e_corebilltype"));
            asstParamMap.put("recMainBillID", asstEntry.getLong("e_corebillid"));
            asstParamMap.put("recMainBillEntryID", asstEntry.getLong("e_corebillentryid"));
        }
        return asstParamMap;
    }

    /**
     * 准备匹配使用的参数
     * 结算信息:选源单对应的收款单，应退单对应的收退款单
     *
     * @param settleRecords 结算信息
     */
    @Override
    protected void prepareAsstParam(List<SettleRecordVO> settleRecords) {

        // Record bill ids are split by entity so that each bill type is loaded in one query.
        // Anything not named ar_receivedbill is treated as cas_recbill.
        List<Long> asstCasRecIds = new ArrayList<>(64);
        List<Long> asstArRecIds = new ArrayList<>(64);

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

        // Each load is skipped when its id list is empty, so no query runs with an empty "in"
        // filter. Bills from both loads share asstBillMap, keyed by bill id.
        if (!asstArRecIds.isEmpty()) {
            String selectors = "id,rectype";
            DynamicObject[] asstBills = BusinessDataServiceHelper.load("ar_receivedbill", selectors, new QFilter[]{new QFilter("id", "in", asstArRecIds)});
            for (DynamicObject asstBill : asstBills) {
                this.asstBillMap.put(asstBill.getLong("id"), asstBill);
            }
        }

        if (!asstCasRecIds.isEmpty()) {
            // Selects the header confirm flag plus the entry fields that the dimension key and
            // buildAsstParam read. Each entry is also cached under its own id, because a record
            // points at one specific cas_recbill entry through getBillEntryId.
            String selectors = "id,receivingtype,confirmlogo,e_corebilltype,e_corebillid,e_corebillentryid,entry.id,e_receivingtype";
            DynamicObject[] asstBills = BusinessDataServiceHelper.load("cas_recbill", selectors, new QFilter[]{new QFilter("id", "in", asstCasRecIds)});
            for (DynamicObject asstBill : asstBills) {
                this.asstBillMap.put(asstBill.getLong("id"), asstBill);
                DynamicObjectCollection entries = asstBill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    this.asstBillEntryMap.put(entry.getLong("id"), entry);
                }
            }
        }
    }

    @Override
    protected boolean isMainBillLegal(DynamicObject mainBill) {
        // Main bills whose istransfer flag is true are refused; all others pass.
        return !mainBill.getBoolean("istransfer");
    }

    /**
     * Returns detail entry id → dimension string → settlement records. Records are gathered per
     * detail entry, then each is bucketed by a key taken from its counterpart: the rectype
     * business type for ar_receivedbill. For cas_recbill the key is the entry business type, the
     * bill confirm flag, and the entry's core bill type, core bill id and core bill entry id,
     * concatenated. Records of other entities are dropped, and the two version branches differ
     * only in which plan entries feed each detail entry.
     */
    @Override
    protected Map<Long, Map<String, List<SettleRecordEntryVO>>> prepareAsstSameDimensionParam() {

        // The version is read from the first main bill only and then applied to all of them, so
        // mainBillMap must hold at least one bill; when it is empty, next() throws
        // NoSuchElementException.
        boolean isNewSettle = !SettleVersionServiceHelper.isOldVersion(mainBillMap.entrySet().iterator().next().getValue());

        Map<Long, Map<String, List<SettleRecordEntryVO>>> settleEntryIdToAsstSameDimensionMap = new HashMap<>(64);
        if (isNewSettle) {
            logger.info("ArPayCallOrderConServiceImpl.prepareAsstSameDimensionParam use new settle");
            // 主单ID->明细分录ID->拆分维度 缓存
            Map<Long, Map<Long, Long>> mainIdToDetailEntryIdToSplitDimension = new HashMap<>(8);
            // 主单ID->拆分维度ID->计划分摊分录ID 缓存
            Map<Long, Map<Long, List<Long>>> mainIdToSplitDimensionIdToPlanEntryIds = new HashMap<>(8);
            // A first pass builds two lookups per bill so the second pass can resolve a detail
            // entry's plan entries without rescanning: detail entry id → e_splitdimensionid, and
            // p_splitdimensionid → the plan entry ids that share it.
            for (Map.Entry<Long, DynamicObject> mainBillSet : mainBillMap.entrySet()) {
                Long mainBillId = mainBillSet.getKey();
                DynamicObject mainBill = mainBillSet.getValue();
                DynamicObjectCollection detailEntries = mainBill.getDynamicObjectCollection(this.entryName);
                Map<Long, Long> detailEntryIdToSplitDimension = new HashMap<>(detailEntries.size());
                for (DynamicObject detailEntry : detailEntries) {
                    detailEntryIdToSplitDimension.put(detailEntry.getLong("id"), detailEntry.getLong("e_splitdimensionid"));
                }
                mainIdToDetailEntryIdToSplitDimension.put(mainBillId, detailEntryIdToSplitDimension);
                DynamicObjectCollection planEntries = mainBill.getDynamicObjectCollection("planentity");
                Map<Long, List<Long>> splitDimensionIdToPlanEntryIds = new HashMap<>(8);
                for (DynamicObject planEntry : planEntries) {
                    long planEntryId = planEntry.getLong("id");
                    long splitDimensionId = planEntry.getLong("p_splitdimensionid");
                    // Fetches or creates the list, then puts it back; for an existing list the put
                    // just stores the same list again. For example, plan rows P1 and P2 with
                    // dimension 7 and P3 with dimension 8 give {7: [P1, P2], 8: [P3]}.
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
            for (Map.Entry<Long, DynamicObject> mainBillSet : mainBillMap.entrySet()) {
                // 主单ID
                Long mainBillId = mainBillSet.getKey();
                // 主单
                DynamicObject mainBill = mainBillSet.getValue();
                DynamicObjectCollection detailEntries = mainBill.getDynamicObjectCollection(this.entryName);
                for (DynamicObject detailEntry : detailEntries) {
                    // 明细分录ID
                    long detailEntryId = detailEntry.getLong("id");
                    List<SettleRecordEntryVO> recordEntryS = new ArrayList<>(8);
                    // With settle entry parameter 1, settlement records are keyed by detail entry
                    // id and are taken directly. With any other value they are keyed by plan entry
                    // id and are reached through the split dimension.
                    if (1 == scheme.getSettleEntryParam()) {
                        // 明细分录ID->关联结算信息的集合
                        List<SettleRecordEntryVO> settleRecordEntryVOS = this.settleRecordsMap.get(detailEntryId);
                        if (settleRecordEntryVOS != null && settleRecordEntryVOS.size() > 0) {
                            recordEntryS.addAll(this.settleRecordsMap.get(detailEntryId));
                        }
                    } else {
                        // 明细分录ID->拆分维度
                        Map<Long, Long> detailEntryIdToSplitDimension = mainIdToDetailEntryIdToSplitDimension.get(mainBillId);
                        // 拆分维度ID->计划分摊分录ID
                        Map<Long, List<Long>> splitDimensionIdToPlanEntryIds = mainIdToSplitDimensionIdToPlanEntryIds.get(mainBillId);
                        // 明细分录拆分维度对应的计划分录ID
                        List<Long> planEntryIds = splitDimensionIdToPlanEntryIds.get(detailEntryIdToSplitDimension.get(detailEntryId));
                        // A detail entry whose split dimension matches no plan row is skipped and
                        // gets no key in the result, unlike in the old-version branch. Tracing
                        // detail D1 with dimension 7 against {7: [P1, P2], 8: [P3]} collects the
                        // records under P1 and P2 only.
                        if (planEntryIds == null) {
                            continue;
                        }
                        for (Long planEntryId : planEntryIds) {
                            List<SettleRecordEntryVO> settleRecordEntryVOS = this.settleRecordsMap.get(planEntryId);
                            if (settleRecordEntryVOS != null && settleRecordEntryVOS.size() > 0) {
                                recordEntryS.addAll(this.settleRecordsMap.get(planEntryId));
                            }
                        }
                    }
                    // Using getOrDefault and then put means a detail entry id met a second time
                    // extends its existing groups instead of replacing them.
                    Map<String, List<SettleRecordEntryVO>> sameDimensionMap = settleEntryIdToAsstSameDimensionMap.getOrDefault(detailEntryId, new HashMap<>(64));
                    for (SettleRecordEntryVO recordEntry : recordEntryS) {
                        String asstBillEntity = recordEntry.getBillEntity();
                        DynamicObject asstBill = this.asstBillMap.get(recordEntry.getBillId());
                        DynamicObject asstEntry = this.asstBillEntryMap.get(recordEntry.getBillEntryId());
                        String dimension = null;
                        if ("ar_receivedbill".equals(asstBillEntity)) {
                            // 应收单业务类型
                            dimension = asstBill.getString("rectype.biztype");
                        } else if ("cas_recbill".equals(asstBillEntity)) {
                            // 收款单业务类型
                            // 收款确认标识
                            // 收款单核心单据类型
                            // 收款单核心单据编号
                            // 收款单核心单据分录编号
                            String bizType = asstEntry.getString("e_receivingtype.biztype");
                            boolean confirmLogo = asstBill.getBoolean("confirmlogo");
                            String eCoreBillType = asstEntry.getString("e_corebilltype");
                            long eCoreBillId = asstEntry.getLong("e_corebillid");
                            long eCoreBillEntryId = asstEntry.getLong("e_corebillentryid");
                            // The parts are joined with no separator, and a null business type or
                            // core bill type appears as "null". For example, type "B", flag true,
                            // core type "T", ids 100 and 200 give "BtrueT100200", and records with
                            // equal keys share one list.
                            dimension = bizType + confirmLogo + eCoreBillType + eCoreBillId + eCoreBillEntryId;
                        }
                        // Entities other than the two handled above leave the key null and are not
                        // grouped.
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
        } else {
            // Older settle version, with no split-dimension matching. Each detail entry receives
            // the records of every plan entry of its bill, so with several detail rows the same
            // records appear under each of them.
            for (Map.Entry<Long, DynamicObject> mainBillSet : mainBillMap.entrySet()) {
                // 主单
                DynamicObject mainBill = mainBillSet.getValue();
                DynamicObjectCollection detailEntries = mainBill.getDynamicObjectCollection(this.entryName);
                DynamicObjectCollection planEntries = mainBill.getDynamicObjectCollection("planentity");

                List<Long> planEntryIds = new ArrayList<>(planEntries.size());
                for (DynamicObject planEntry : planEntries) {
                    planEntryIds.add(planEntry.getLong("id"));
                }
                for (DynamicObject detailEntry : detailEntries) {
                    // 明细分录ID
                    long detailEntryId = detailEntry.getLong("id");
                    List<SettleRecordEntryVO> recordEntryS = new ArrayList<>(8);
                    // Same choice as in the new branch: parameter 1 reads records keyed by detail
                    // entry id, and any other value reads them through the plan entry ids gathered
                    // above.
                    if (1 == scheme.getSettleEntryParam()) {
                        // 明细分录ID->关联结算信息的集合
                        List<SettleRecordEntryVO> settleRecordEntryVOS = this.settleRecordsMap.get(detailEntryId);
                        if (settleRecordEntryVOS != null && settleRecordEntryVOS.size() > 0) {
                            recordEntryS.addAll(this.settleRecordsMap.get(detailEntryId));
                        }
                    } else {
                        for (Long planEntryId : planEntryIds) {
                            List<SettleRecordEntryVO> settleRecordEntryVOS = this.settleRecordsMap.get(planEntryId);
                            if (settleRecordEntryVOS != null && settleRecordEntryVOS.size() > 0) {
                                recordEntryS.addAll(this.settleRecordsMap.get(planEntryId));
                            }
                        }
                    }
                    Map<String, List<SettleRecordEntryVO>> sameDimensionMap = settleEntryIdToAsstSameDimensionMap.getOrDefault(detailEntryId, new HashMap<>(64));
                    for (SettleRecordEntryVO recordEntry : recordEntryS) {
                        String asstBillEntity = recordEntry.getBillEntity();
                        DynamicObject asstBill = this.asstBillMap.get(recordEntry.getBillId());
                        DynamicObject asstEntry = this.asstBillEntryMap.get(recordEntry.getBillEntryId());
                        String dimension = null;
                        if ("ar_receivedbill".equals(asstBillEntity)) {
                            // 应收单业务类型
                            dimension = asstBill.getString("rectype.biztype");
                        } else if ("cas_recbill".equals(asstBillEntity)) {
                            // 收款单业务类型
                            // 收款确认标识
                            // 收款单核心单据类型
                            // 收款单核心单据编号
                            // 收款单核心单据分录编号
                            String bizType = asstEntry.getString("e_receivingtype.biztype");
                            boolean confirmLogo = asstBill.getBoolean("confirmlogo");
                            String eCoreBillType = asstEntry.getString("e_corebilltype");
                            long eCoreBillId = asstEntry.getLong("e_corebillid");
                            long eCoreBillEntryId = asstEntry.getLong("e_corebillentryid");
                            dimension = bizType + confirmLogo + eCoreBillType + eCoreBillId + eCoreBillEntryId;
                        }
                        if (dimension == null) {
                            continue;
                        }
                        List<SettleRecordEntryVO> sameDimensionEntrys = sameDimensionMap.getOrDefault(dimension, new ArrayList<>(64));
                        sameDimensionEntrys.add(recordEntry);
                        sameDimensionMap.put(dimension, sameDimensionEntrys);
                    }
                    // Every detail entry is put into the result here, even with an empty group
                    // map, because this branch has no skip.
                    settleEntryIdToAsstSameDimensionMap.put(detailEntryId, sameDimensionMap);
                }
            }
        }
        return settleEntryIdToAsstSameDimensionMap;
    }

}
