/*
 * Prepares settlement calls in which receipt bills (cas_recbill) on the settle records are the
 * counter side. prepareAsstParam loads the entries of each referenced receipt into the inherited
 * asstBillEntryMap. prepareAsstSameDimensionParam then groups the record entries of each main bill
 * by the receipt entry's core bill type, id and entry id. buildAsstParam turns one record entry
 * and an amount into a parameter map. Both later steps read asstBillEntryMap, so prepareAsstParam
 * must run before them; settleRecordsMap comes from the parent class.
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
import kd.fi.arapcommon.service.settle.callscmc.AbstractDimensionService;
import kd.fi.arapcommon.vo.CallSCMCParam;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * 应收方多笔原单核销:核销处理(单据上的核销方)
 */
public class RecSelfCallOrderConServiceImpl extends AbstractDimensionService {

    @Override
    public void initParam(CallSCMCParam callSCMCParam) {
        super.initParam(callSCMCParam);
        this.entryName = "entry";
        this.eSettleAmtName = "e_settledamt";
        this.eCoreBillIdName = "e_corebillid";
        this.eConBillIdName = "conbillid";
    }

    @Override
    protected void prepareAsstParam(List<SettleRecordVO> settleRecords) {
        // Only entries whose bill entity is cas_recbill contribute bill ids, so entries of other
        // types get no loaded entry in the map.
        List<Long> asstCasRecIds = new ArrayList<>(64);
        for (SettleRecordVO settleRecord : settleRecords) {
            List<SettleRecordEntryVO> recordEntrys = settleRecord.getEntrys();
            for (SettleRecordEntryVO recordEntry : recordEntrys) {
                if ("cas_recbill".equals(recordEntry.getBillEntity())) {
                    asstCasRecIds.add(recordEntry.getBillId());
                }
            }
        }
        // When no receipt entries exist, the query is skipped and asstBillEntryMap is left as it
        // was.
        if (!asstCasRecIds.isEmpty()) {
            String selectors = "e_corebilltype,e_corebillid,e_corebillentryid,entry.id";
            DynamicObject[] asstBills = BusinessDataServiceHelper.load("cas_recbill",
                selectors, new QFilter[] {new QFilter("id", "in", asstCasRecIds)});
            for (DynamicObject asstBill : asstBills) {
                DynamicObjectCollection entries = asstBill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    // The map is keyed by entry id, so later lookups through
                    // SettleRecordEntryVO.getBillEntryId find the loaded receipt entry.
                    asstBillEntryMap.put(entry.getLong("id"), entry);
                }
            }
        }
    }

    @Override
    protected boolean isMainBillLegal(DynamicObject mainBill) {
        // 不需要校验
        return true;
    }

    @Override
    protected Map<Long, Map<String, List<SettleRecordEntryVO>>> prepareAsstSameDimensionParam() {
        Map<Long, Map<String, List<SettleRecordEntryVO>>> asstSameDimensionMap = new HashMap<>(64);
        for (Map.Entry<Long, List<SettleRecordEntryVO>> entry : settleRecordsMap.entrySet()) {
            Long mainBillId = entry.getKey();
            // 主单据id下的核销维度：key:核心单据类型+核心单据id+核心单据分录id ,value:维度下的分录VO
            Map<String, List<SettleRecordEntryVO>> sameDimensionMap =
                asstSameDimensionMap.getOrDefault(mainBillId, new HashMap<>(64));
            List<SettleRecordEntryVO> recordEntryS = entry.getValue();
            for (SettleRecordEntryVO recordEntry : recordEntryS) {
                String asstBillEntity = recordEntry.getBillEntity();
                // For non-receipt entries this lookup may find nothing; the result is only
                // dereferenced inside the cas_recbill branch.
                DynamicObject asstEntry = asstBillEntryMap.get(recordEntry.getBillEntryId());
                // 收款单分录以核心单据类型、核心单据id和核心单据分录id作为一个核销维度
                if ("cas_recbill".equals(asstBillEntity)) {
                    String eCoreBillType = asstEntry.getString("e_corebilltype");
                    long eCoreBillId = asstEntry.getLong("e_corebillid");
                    long eCoreBillEntryId = asstEntry.getLong("e_corebillentryid");
                    // The key is a plain concatenation with no separator, for example type "X",
                    // core bill id 12 and entry id 3 give "X123".
                    String dimension = eCoreBillType + eCoreBillId + eCoreBillEntryId;
                    List<SettleRecordEntryVO> sameDimensionEntrys =
                        sameDimensionMap.getOrDefault(dimension, new ArrayList<>(64));
                    sameDimensionEntrys.add(recordEntry);
                    sameDimensionMap.put(dimension, sameDimensionEntrys);
                }
            }
            // The map is stored even when it stays empty, so every main bill id in
            // settleRecordsMap gets a key.
            asstSameDimensionMap.put(mainBillId, sameDimensionMap);
        }
        return asstSameDimensionMap;
    }

    @Override
    protected Map<String, Object> buildAsstParam(BigDecimal disposeAmt, SettleRecordEntryVO recordEntry) {
        Map<String, Object> asstParamMap = new HashMap<>(16);
        DynamicObject asstEntry = asstBillEntryMap.get(recordEntry.getBillEntryId());
        if ("cas_recbill".equals(recordEntry.getBillEntity())) {
            // The amount is sent negated, so a dispose amount of 100 becomes -100. The three
            // core-bill values come from the loaded receipt entry. Non-receipt entries get an
            // empty map back.
            asstParamMap.put("amount", disposeAmt.negate());
            asstParamMap.put("recMainBillEntity", asstEntry.getString("e_corebilltype"));
            asstParamMap.put("recMainBillID", asstEntry.getLong("e_corebillid"));
            asstParamMap.put("recMainBillEntryID", asstEntry.getLong("e_corebillentryid"));
        }
        return asstParamMap;
    }
}
