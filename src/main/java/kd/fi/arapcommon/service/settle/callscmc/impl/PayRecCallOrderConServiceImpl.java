/*
 * Groups settlement records by the business type of their counterpart bill, ar_receivedbill or
 * cas_recbill, and builds write-off parameters carrying the negated amount. prepareAsstParam fills
 * the inherited asstBillMap and asstBillEntryMap, which prepareAsstSameDimensionParam and
 * buildAsstParam read afterwards, so it must run first. Every main bill is accepted.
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
 * 应付应退单-订单
 *
 */
public class PayRecCallOrderConServiceImpl extends AbstractDimensionService {

    @Override
    public void initParam(CallSCMCParam callSCMCParam) {
        super.initParam(callSCMCParam);
        // 指定动态表单属性名称
        this.entryName = "entry";
        this.eSettleAmtName = "e_settledamt";
        this.eCoreBillIdName = "e_corebillid";
        this.eConBillIdName = "conbillid";
    }

    /**
     * 准备匹配使用的参数
     * 结算信息:选源单对应的收款单，应退单对应的收退款单
     *
     * @param settleRecords 结算信息
     */
    @Override
    protected void prepareAsstParam(List<SettleRecordVO> settleRecords) {

        // Only cas_recbill is matched by name; any other entity is loaded as ar_receivedbill.
        List<Long> asstCasRecIds = new ArrayList<>(64);
        List<Long> asstArRecIds = new ArrayList<>(64);

        for (SettleRecordVO settleRecord : settleRecords) {
            List<SettleRecordEntryVO> recordEntrys = settleRecord.getEntrys();
            for (SettleRecordEntryVO recordEntry : recordEntrys) {
                if ("cas_recbill".equals(recordEntry.getBillEntity())) {
                    asstCasRecIds.add(recordEntry.getBillId());
                } else {
                    asstArRecIds.add(recordEntry.getBillId());
                }
            }
        }

        if (!asstArRecIds.isEmpty()) {
            String selectors = "id,rectype";
            DynamicObject[] asstBills = BusinessDataServiceHelper.load("ar_receivedbill", selectors, new QFilter[]{new QFilter("id", "in", asstArRecIds)});
            for (DynamicObject asstBill : asstBills) {
                this.asstBillMap.put(asstBill.getLong("id"), asstBill);
            }
        }

        if (!asstCasRecIds.isEmpty()) {
            // Only business type fields are selected, because the grouping key here is the
            // business type alone. Entries are still cached by their own id for the per-entry
            // lookups below.
            String selectors = "id,receivingtype,e_receivingtype";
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

    /**
     * Every main bill is accepted; no flag is checked.
     */
    @Override
    protected boolean isMainBillLegal(DynamicObject mainBill) {
        return true;
    }

    /**
     * Walks the inherited settlement-record map directly, so the outer key of the result is that
     * map's key. Each record is bucketed by a single business type string: the entry's
     * e_receivingtype for cas_recbill, or the bill's rectype for ar_receivedbill. Other entities
     * give a null key and are skipped, and a key whose records are all skipped still gets an empty
     * map.
     */
    @Override
    protected Map<Long, Map<String, List<SettleRecordEntryVO>>> prepareAsstSameDimensionParam() {
        Map<Long, Map<String, List<SettleRecordEntryVO>>> asstSameDimensionMap = new HashMap<>(64);
        for (Map.Entry<Long, List<SettleRecordEntryVO>> entry : this.settleRecordsMap.entrySet()) {
            Long mainBillId = entry.getKey();
            // Keys of the source map are unique, so this always starts a fresh group map.
            Map<String, List<SettleRecordEntryVO>> sameDimensionMap = asstSameDimensionMap.getOrDefault(mainBillId, new HashMap<>(64));
            List<SettleRecordEntryVO> recordEntryS = entry.getValue();
            for (SettleRecordEntryVO recordEntry : recordEntryS) {
                String asstBillEntity = recordEntry.getBillEntity();
                DynamicObject asstBill = this.asstBillMap.get(recordEntry.getBillId());
                DynamicObject asstEntry = this.asstBillEntryMap.get(recordEntry.getBillEntryId());
                String dimension = null;
                if ("cas_recbill".equals(asstBillEntity)) {
                    // 收款单业务类型
                    dimension = asstEntry.getString("e_receivingtype.biztype");
                } else if ("ar_receivedbill".equals(asstBillEntity)) {
                    // 应收单业务类型
                    dimension = asstBill.getString("rectype.biztype");
                }
                if (dimension == null) {
                    continue;
                }
                List<SettleRecordEntryVO> sameDimensionEntrys = sameDimensionMap.getOrDefault(dimension, new ArrayList<>(64));
                sameDimensionEntrys.add(recordEntry);
                sameDimensionMap.put(dimension, sameDimensionEntrys);
            }
            asstSameDimensionMap.put(mainBillId, sameDimensionMap);
        }
        return asstSameDimensionMap;
    }

    /**
     * @param disposeAmt  冲减金额
     * @param recordEntry 结算信息
     * @return 返回对应冲减参数
     */
    @Override
    protected Map<String, Object> buildAsstParam(BigDecimal disposeAmt, SettleRecordEntryVO recordEntry) {
        // The amount is sent negated, so a disposeAmt of 150.00 goes out as -150.00. The business
        // type goes under "recbill_rectype_biztype", taken from the cas_recbill entry or, for any
        // other entity, from the bill's rectype. Both lookups expect prepareAsstParam to have
        // cached the record's bill and entry.
        Map<String, Object> asstParamMap = new HashMap<>(16);
        DynamicObject asstBill = this.asstBillMap.get(recordEntry.getBillId());
        DynamicObject asstEntry = this.asstBillEntryMap.get(recordEntry.getBillEntryId());
        asstParamMap.put("amount", disposeAmt.negate());
        if ("cas_recbill".equals(recordEntry.getBillEntity())) {
            asstParamMap.put("recbill_rectype_biztype", asstEntry.getString("e_receivingtype.biztype"));
        } else {
            asstParamMap.put("recbill_rectype_biztype", asstBill.getString("rectype.biztype"));
        }
        return asstParamMap;
    }
}
