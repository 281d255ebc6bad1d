/*
 * Prepayment settlement write-back that merges all settlement records of one main bill into a
 * single record, so material and plan entries are written once per bill rather than once per
 * record. writeBack builds the merged map and per-bill countdowns before delegating to the parent.
 * Each override call for a bill lowers its countdown, and only the call that finds a count of one
 * writes the merged amounts.
 */
package kd.fi.arapcommon.writeback.settle;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.arapcommon.enums.EntryWBTypeEnum;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.writeback.entry.EntryWBParam;

/**
 * description: 预付款核销回写
 */
public class PreSettleWBService extends FinApSettleWBService {
    @Deprecated
    protected Set<Long> wbMaterialBillIdSet = new HashSet<>(2);
    @Deprecated
    protected Set<Long> wbPlanBillIdSet = new HashSet<>(2);
    /**
     * Merged record per main bill id, rebuilt on each writeBack. While it is null, or has no entry
     * for a bill, the overrides write the given record directly.
     */
    protected Map<Long, SettleRecordVO> settleRecordMap;
    /**
     * Remaining calls per bill id before the merged write happens. Material and plan keep separate
     * counters so each entry kind is written once per bill.
     */
    protected Map<Long, Integer> settleRecordSize4MaterialMap = new HashMap<>(16);
    protected Map<Long, Integer> settleRecordSize4PlanMap = new HashMap<>(16);

    @Override
    public void writeBack(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        // Must run before the parent write-back, because the overrides read settleRecordMap and
        // the counters it fills.
        settleRecordMap = getSettleRecordGroupMap(voList);
        super.writeBack(voList, scheme);
    }

    @Override
    protected void wbMaterialEntry(DynamicObject bill, DynamicObject entry,
                                   SettleRecordVO result, SettleSchemeVO scheme, boolean isWBLock) {
        long id = bill.getLong("id");
        if (settleRecordMap != null && settleRecordMap.get(id) != null) {
            Integer settleRecordSize = settleRecordSize4MaterialMap.get(id);
            // Example: three records for bill 100 set the count to 3. The first two calls lower it
            // to 2 and then 1 and write nothing. The third call writes the merged record, whose
            // amounts sum all three, in place of its own result.
            if (settleRecordSize == 1) {
                SettleRecordVO settleRecordVO = this.settleRecordMap.get(id);
                super.wbMaterialEntryByStrategy(bill, settleRecordVO, scheme, isWBLock);
            } else {
                settleRecordSize4MaterialMap.put(id, --settleRecordSize);
            }
        } else {
            // Bills without a merged record write the given record; the entry argument is unused
            // on both paths.
            super.wbMaterialEntryByStrategy(bill, result, scheme, isWBLock);
        }
    }

    @Override
    protected void wbPlanEntry(DynamicObject bill, SettleRecordVO result, SettleSchemeVO scheme, boolean isWBLock) {
        long id = bill.getLong("id");
        EntryWBParam param = new EntryWBParam();
        param.setNeedWBLock(isWBLock);
        param.setForward(scheme.isSettle());
        param.setWbType(EntryWBTypeEnum.SETTLE.getValue());
        // These defaults from the current record are used only on the fallback path; the merged
        // branch overwrites both amounts.
        param.setWbAmt(result.getTotalSettleAmt());
        param.setWbLocalAmt(result.getLocalTotalSettleamt());
        if (settleRecordMap != null && settleRecordMap.get(id) != null) {
            Integer settleRecordSize = settleRecordSize4PlanMap.get(id);
            // Same countdown as for material entries but on its own counter, so a bill's plan
            // entries are written once with the summed amounts.
            if (settleRecordSize == 1) {
                SettleRecordVO settleRecordVO = this.settleRecordMap.get(id);
                param.setWbAmt(settleRecordVO.getTotalSettleAmt());
                param.setWbLocalAmt(settleRecordVO.getLocalTotalSettleamt());
                prePlanWBService.execute(bill, param);
            } else {
                settleRecordSize4PlanMap.put(id, --settleRecordSize);
            }
        } else {
            prePlanWBService.execute(bill, param);
        }

    }

    @Override
    protected boolean needWBLock(SettleRecordVO result, SettleSchemeVO scheme, String... possibleSources) {
        // Lock write-back applies only to simple list unsettle. The base rules on scheme flags,
        // settle type and source are not consulted.
        if (scheme.isUnSettleByListOP()) {// 列表简单反核销
            return true;
        }else{
            return false;
        }
    }

    /**
     * 获取核销记录分组后的Map
     *
     * @param voList 核销记录
     * @return 核销记录分组后的Map
     */
    private Map<Long, SettleRecordVO> getSettleRecordGroupMap(List<SettleRecordVO> voList) {
        Map<Long, SettleRecordVO> settleRecordGroupMap = new HashMap<>(voList.size());
        // A record with a null main bill id makes groupingBy throw NullPointerException.
        Map<Long, List<SettleRecordVO>> recordMap = voList.stream()
                .collect(Collectors.groupingBy(record -> record.getMainBillId()));
        for (Map.Entry<Long, List<SettleRecordVO>> entry : recordMap.entrySet()) {
            Long billId = entry.getKey();
            List<SettleRecordVO> value = entry.getValue();
            if (value == null || value.isEmpty()) {
                continue;
            }
            if (value.size() == 1) {
                settleRecordGroupMap.put(billId, value.get(0));
            } else {
                // 根据json深拷贝第一条记录
                String firstRecordJson = SerializationUtils.toJsonString(value.get(0));
                SettleRecordVO wbRecordVO = SerializationUtils.fromJsonString(firstRecordJson, SettleRecordVO.class);
                wbRecordVO.setTotalSettleAmt(BigDecimal.ZERO);
                wbRecordVO.setLocalTotalSettleamt(BigDecimal.ZERO);
                for (SettleRecordVO settleRecordVO : value) {
                    wbRecordVO.setTotalSettleAmt(wbRecordVO.getTotalSettleAmt().add(settleRecordVO.getTotalSettleAmt()));
                    wbRecordVO.setLocalTotalSettleamt(wbRecordVO.getLocalTotalSettleamt().add(settleRecordVO.getLocalTotalSettleamt()));
                }
                settleRecordGroupMap.put(billId, wbRecordVO);
            }
            // Counters are set for every bill, including single-record bills, which then write on
            // their first call.
            settleRecordSize4MaterialMap.put(billId, value.size());
            settleRecordSize4PlanMap.put(billId, value.size());
        }
        return settleRecordGroupMap;
    }
}
