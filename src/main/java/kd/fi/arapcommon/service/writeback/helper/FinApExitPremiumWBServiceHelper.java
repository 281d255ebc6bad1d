/*
 * Moves an amount on a payable bill between the unlocked and locked prepayment amounts of its
 * detail entries and plan entries. occupy locks the amount and release unlocks it, and both run
 * writeBack with only the direction flag differing. Bills on the old settle version hand the whole
 * amount to two bean-provided entry services. Otherwise the organisation's settle parameter picks
 * which collection is split first. That side's lock fields are adjusted entry by entry, its shares
 * are summed per split dimension, and each total goes to a write-backer for the other collection's
 * entries with the same dimension.
 */
package kd.fi.arapcommon.service.writeback.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.enums.EntryWBTypeEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.service.writeback.WriteBackerFactory;
import kd.fi.arapcommon.service.writeback.base.EntryCalculateParam;
import kd.fi.arapcommon.service.writeback.base.IProportionCalculator;
import kd.fi.arapcommon.service.writeback.base.ProportionCalculator;
import kd.fi.arapcommon.service.writeback.decorate.IFinEntryWriteBacker;
import kd.fi.arapcommon.writeback.entry.ApMaterialEntryWBService;
import kd.fi.arapcommon.writeback.entry.EntryWBParam;
import kd.fi.arapcommon.writeback.entry.PrePlanWBService;

/**
 * 应付退单回写预付计划服务类
 */
public class FinApExitPremiumWBServiceHelper {

    /**
     * Locks the amount: writeBack with isDirect true moves each entry's share from the unlocked
     * field to the locked field and then calls directWriteBack.
     */
    public static void occupy(DynamicObject finApBill, BigDecimal premiumAmt) {
        writeBack(finApBill, premiumAmt, true);
    }

    /**
     * Reverse of occupy: each share is negated before it touches the entry fields, and
     * inverseWriteBack is used instead of directWriteBack.
     */
    public static void release(DynamicObject finApBill, BigDecimal premiumAmt) {
        writeBack(finApBill, premiumAmt, false);
    }

    /**
     * disposeAmount is the whole amount to spread, and isDirect sets the direction of every step
     * below, including the old-version path through setForward.
     */
    private static void writeBack(DynamicObject finApBill, BigDecimal disposeAmount, boolean isDirect) {
        if (SettleVersionServiceHelper.isOldVersion(finApBill)) {
            // Old settle version: no split by dimension is done here, and both services get the
            // bill plus one shared param carrying the PUSH type, the direction and the full
            // amount.
            PrePlanWBService planWBService = BeanFactory.getBean(PrePlanWBService.class);
            ApMaterialEntryWBService materialWBService = BeanFactory.getBean(ApMaterialEntryWBService.class);
            EntryWBParam param = new EntryWBParam();
            param.setWbType(EntryWBTypeEnum.PUSH.getValue());
            param.setForward(isDirect);
            param.setWbAmt(disposeAmount);
            // Material entries are processed before plan entries, and both calls work on the same
            // bill object and the same param.
            materialWBService.execute(finApBill, param);
            planWBService.execute(finApBill, param);
        } else {
            // The settle parameter is read for the bill's organisation. Only the value 1 takes the
            // detail-first branch, and any other value takes the plan-first branch.
            int settleParam = ArApHelper.getApSettleParam(finApBill.getLong("org.id"));
            if (1 == settleParam) {
                DynamicObjectCollection detailEntries = finApBill.getDynamicObjectCollection("detailentry");

                // The calculator is initialised with the detail entries' price-tax total field and
                // the currency field before it splits disposeAmount.
                IProportionCalculator calculator = new ProportionCalculator();
                EntryCalculateParam param = new EntryCalculateParam();
                param.setEntryPriceTaxTotalKey("e_pricetaxtotal");
                param.setCurrencyKey("currency");
                calculator.init(param);
                // Holds, per split dimension, the sum of the shares given to detail entries in
                // this call; this total later drives the plan write-back.
                Map<Long, BigDecimal> dimensionToNeedWriteBackAmtMap = new HashMap<>(8);
                // Shares are looked up by detail entry id; an entry missing from the map, or with
                // a zero share, is left untouched and adds nothing to its dimension.
                Map<Long, BigDecimal> entryIdToWriteBackAmt = calculator.loadEntryWriteBackAmtMap(finApBill, detailEntries,
                        disposeAmount);

                // 明细的预付锁定数回写，以维度为单位汇总数据
                for (DynamicObject detailEntry : detailEntries) {
                    BigDecimal entryWriteBackAmt = entryIdToWriteBackAmt.get(detailEntry.getLong("id"));
                    if (entryWriteBackAmt != null && entryWriteBackAmt.compareTo(BigDecimal.ZERO) != 0) {
                        long dimensionId = detailEntry.getLong("e_splitdimensionid");
                        // Sums shares per dimension: two entries in dimension 5 with shares 30 and
                        // 20 leave 50 for dimension 5.
                        dimensionToNeedWriteBackAmtMap.merge(dimensionId, entryWriteBackAmt, (a, b) -> b.add(a));

                        // The sign carries the direction. On occupy a share of 30 lowers unlockamt
                        // by 30 and raises lockedamt by 30. On release it becomes -30, so
                        // unlockamt rises by 30 and lockedamt falls by 30, and the sum of the two
                        // fields stays the same.
                        BigDecimal curDisposeAmt = isDirect ? entryWriteBackAmt : entryWriteBackAmt.negate();
                        detailEntry.set("unlockamt", detailEntry.getBigDecimal("unlockamt").subtract(curDisposeAmt));
                        detailEntry.set("lockedamt", detailEntry.getBigDecimal("lockedamt").add(curDisposeAmt));
                    }
                }

                Map<Long, List<DynamicObject>> dimensionToNeedWriteBackPlanEntriesMap = new HashMap<>(8);
                // 预付计划的预付锁定数回写，以维度为单位组织数据
                DynamicObjectCollection planEntries = finApBill.getDynamicObjectCollection("planentity");
                for (DynamicObject planEntry : planEntries) {
                    long dimensionId = planEntry.getLong("p_splitdimensionid");
                    // Plan entries whose dimension received no share are skipped, so only
                    // dimensions touched above get a list.
                    if (dimensionToNeedWriteBackAmtMap.get(dimensionId) == null) {
                        continue;
                    }
                    // For a dimension seen for the first time, getOrDefault gives a new list and
                    // put stores it; for later entries it returns the stored list and put stores
                    // it again.
                    List<DynamicObject> writeBackEntries = dimensionToNeedWriteBackPlanEntriesMap.getOrDefault(dimensionId, new ArrayList<>(8));
                    writeBackEntries.add(planEntry);
                    dimensionToNeedWriteBackPlanEntriesMap.put(dimensionId, writeBackEntries);
                }

                // One plan-entry lock write-backer for this bill type is reused for every
                // dimension.
                IFinEntryWriteBacker planEntryLockWriteBacker = WriteBackerFactory.getPlanEntryLockWriteBacker("ap_finapbill");
                // 以维度为单位按比例回写出每个计划上的回写数据再回写
                for (Map.Entry<Long, BigDecimal> dimensionToNeedWriteBackAmt : dimensionToNeedWriteBackAmtMap.entrySet()) {
                    Long dimensionId = dimensionToNeedWriteBackAmt.getKey();
                    BigDecimal planDisposeAmt = dimensionToNeedWriteBackAmt.getValue();
                    // A dimension with amount but no matching plan entry yields null here, not an
                    // empty list, so the check below tests for null first.
                    List<DynamicObject> needWriteBackEntries = dimensionToNeedWriteBackPlanEntriesMap.get(dimensionId);
                    if (needWriteBackEntries == null || needWriteBackEntries.size() == 0) {
                        continue;
                    }
                    // The grouped entries are copied into a DynamicObjectCollection, the type the
                    // write-backer methods take, and are passed with the dimension's whole total,
                    // such as 50.
                    DynamicObjectCollection needWriteBackEntryColl = new DynamicObjectCollection();
                    needWriteBackEntryColl.addAll(needWriteBackEntries);
                    // Dimensions are visited in HashMap order, which is unspecified, so the order
                    // of write-back calls across dimensions is not fixed.
                    if(isDirect) {
                        planEntryLockWriteBacker.directWriteBack(finApBill, needWriteBackEntryColl, planDisposeAmt);
                    } else {
                        planEntryLockWriteBacker.inverseWriteBack(finApBill, needWriteBackEntryColl, planDisposeAmt);
                    }
                }
            } else {
                // 预付计划回写明细的预付锁定数
                DynamicObjectCollection planEntries = finApBill.getDynamicObjectCollection("planentity");
                // Mirrors the branch above with the roles swapped. Shares are split over plan
                // entries by the plan price-tax field, and the plan lock fields are adjusted
                // directly.
                IProportionCalculator calculator = new ProportionCalculator();
                EntryCalculateParam param = new EntryCalculateParam();
                param.setEntryPriceTaxTotalKey("planpricetax");
                param.setCurrencyKey("currency");
                calculator.init(param);
                Map<Long, BigDecimal> dimensionToNeedWriteBackAmtMap = new HashMap<>(8);
                // 预付计划的预付金额回写，以维度为单位汇总要回写的数据
                Map<Long, BigDecimal> entryIdToWriteBackAmt = calculator.loadEntryWriteBackAmtMap(finApBill, planEntries, disposeAmount);
                for (DynamicObject planEntry : planEntries) {
                    // A plan entry missing from the map, or with a zero share, is skipped and adds
                    // nothing to its dimension total.
                    BigDecimal entryWriteBackAmt = entryIdToWriteBackAmt.get(planEntry.getLong("id"));
                    if (entryWriteBackAmt != null && entryWriteBackAmt.compareTo(BigDecimal.ZERO) != 0) {
                        long dimensionId = planEntry.getLong("p_splitdimensionid");
                        dimensionToNeedWriteBackAmtMap.merge(dimensionId, entryWriteBackAmt, (a, b) -> b.add(a));

                        // Same sign rule as the detail branch, applied to the plan fields: a
                        // release with a share of 40 raises unplanlockamt by 40 and lowers
                        // planlockedamt by 40.
                        BigDecimal curDisposeAmt = isDirect ? entryWriteBackAmt : entryWriteBackAmt.negate();
                        planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt").subtract(curDisposeAmt));
                        planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt").add(curDisposeAmt));
                    }
                }

                Map<Long, List<DynamicObject>> dimensionToNeedWriteBackDetailEntriesMap = new HashMap<>(8);
                // 应付明细的预付金额回写，以维度为单位组织数据
                DynamicObjectCollection detailEntries = finApBill.getDynamicObjectCollection("detailentry");
                for (DynamicObject detailEntry : detailEntries) {
                    long dimensionId = detailEntry.getLong("e_splitdimensionid");
                    // Only detail entries whose dimension received a nonzero plan share are
                    // grouped for the write-back.
                    if (dimensionToNeedWriteBackAmtMap.get(dimensionId) == null) {
                        continue;
                    }
                    List<DynamicObject> writeBackEntries = dimensionToNeedWriteBackDetailEntriesMap.getOrDefault(dimensionId, new ArrayList<>(8));
                    writeBackEntries.add(detailEntry);
                    dimensionToNeedWriteBackDetailEntriesMap.put(dimensionId, writeBackEntries);
                }

                // One detail-entry lock write-backer for this bill type is reused for each
                // dimension total.
                IFinEntryWriteBacker detailEntryLockWriteBacker = WriteBackerFactory.getDetailEntryLockWriteBacker("ap_finapbill");
                // 以维度为单位按比例回写出每个明细行上的数据再回写
                for (Map.Entry<Long, BigDecimal> dimensionToNeedWriteBackAmt : dimensionToNeedWriteBackAmtMap.entrySet()) {
                    Long dimensionId = dimensionToNeedWriteBackAmt.getKey();
                    BigDecimal detailDisposeAmt = dimensionToNeedWriteBackAmt.getValue();
                    // Returns null, not an empty list, when no detail entry shares this dimension,
                    // so the check tests for null first.
                    List<DynamicObject> needWriteBackEntries = dimensionToNeedWriteBackDetailEntriesMap.get(dimensionId);
                    if (needWriteBackEntries == null || needWriteBackEntries.size() == 0) {
                        continue;
                    }
                    DynamicObjectCollection needWriteBackEntryColl = new DynamicObjectCollection();
                    needWriteBackEntryColl.addAll(needWriteBackEntries);
                    // Direct or inverse write-back follows the same isDirect flag that set the
                    // sign on the plan fields above.
                    if(isDirect) {
                        detailEntryLockWriteBacker.directWriteBack(finApBill, needWriteBackEntryColl, detailDisposeAmt);
                    } else {
                        detailEntryLockWriteBacker.inverseWriteBack(finApBill, needWriteBackEntryColl, detailDisposeAmt);
                    }
                }
            }
        }
    }

}
