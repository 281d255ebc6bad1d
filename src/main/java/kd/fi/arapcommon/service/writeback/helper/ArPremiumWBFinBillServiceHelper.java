/*
 * Moves a premium bill's receivable amount between the unlocked and locked fields of its source
 * receivable bill, forward when the premium bill is saved and in reverse when it is deleted. Both
 * public entry points funnel into one private writeBack that picks a path from the source bill's
 * settle version and, for the newer version, from the organization's settle parameter. On the
 * newer version the amount is split across one entry level in proportion to entry amounts, totals
 * are gathered per split dimension, and a write-backer then spreads each total over the other
 * level's entries of that dimension.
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
import kd.fi.arapcommon.writeback.entry.ArMaterialEntryWBService;
import kd.fi.arapcommon.writeback.entry.EntryWBParam;
import kd.fi.arapcommon.writeback.entry.PrePlanWBService;

/**
 * 应收溢价方案 财务应收单回写相关
 */
public class ArPremiumWBFinBillServiceHelper {

    /**
     * 正向回写来源财务应收单的锁定金额
     * @param sourceFinBill 来源财务应收单
     * @param premiumBill 生成的溢价单数据
     */
    public static void saveWriteBack(DynamicObject sourceFinBill, DynamicObject premiumBill) {
        // Forward direction: the premium amount is added to the locked fields and taken from the
        // unlocked fields of the source bill's entries.
        writeBack(sourceFinBill, premiumBill, true);
    }

    /**
     * 溢价单删除时 反向回写来源财务应收单的锁定金额
     * @param sourceFinBill 来源财务应收单
     * @param premiumBill 生成的溢价单数据
     */
    public static void deleteWriteBack(DynamicObject sourceFinBill, DynamicObject premiumBill) {
        // Reverse direction runs the same apportioning with the amount negated, so the unlocked
        // and locked fields move back by the premium amount.
        writeBack(sourceFinBill, premiumBill, false);
    }

    /**
     * 回写明细分录、计划分录的锁定相关金额
     *
     * @param sourceFinBill 财务应收单数据
     * @param premiumBill 生成的溢价单数据
     * @param isDirect 是否正向回写
     */
    private static void writeBack(DynamicObject sourceFinBill, DynamicObject premiumBill, boolean isDirect) {
        // 锁定回写金额
        BigDecimal disposeAmount = premiumBill.getBigDecimal("recamount");
        // 新老版本
        if (SettleVersionServiceHelper.isOldVersion(sourceFinBill)) {
            // Older settle version: both services receive one shared EntryWBParam of PUSH type
            // carrying the direction and the whole premium amount, and the detail service runs
            // before the plan service.
            PrePlanWBService planWBService = BeanFactory.getBean(PrePlanWBService.class);
            ArMaterialEntryWBService materialWBService = BeanFactory.getBean(ArMaterialEntryWBService.class);
            EntryWBParam param = new EntryWBParam();
            param.setWbType(EntryWBTypeEnum.PUSH.getValue());
            param.setForward(isDirect);
            param.setWbAmt(disposeAmount);
            // 明细
            materialWBService.execute(sourceFinBill, param);
            // 计划
            planWBService.execute(sourceFinBill, param);
        } else {
            // The settle parameter is read for the source bill's own organization; a value of 1
            // takes the detail-first path below, and any other value takes the plan-first path.
            int settleParam = ArApHelper.getArSettleParam(sourceFinBill.getLong("org.id"));
            if (1 == settleParam) {
                // 维度金额 {维度id - 锁定回写金额}
                DynamicObjectCollection detailEntries = sourceFinBill.getDynamicObjectCollection("entry");
                // The calculator weights each detail entry by its e_recamount, so the premium
                // amount is split across detail rows in proportion to their receivable amounts.
                IProportionCalculator calculator = new ProportionCalculator();
                // 按明细金额占比分摊回写金额
                EntryCalculateParam param = new EntryCalculateParam();
                param.setEntryPriceTaxTotalKey("e_recamount");
                param.setCurrencyKey("currency");
                calculator.init(param);
                // Holds unsigned per-dimension totals; the direction is applied later by choosing
                // directWriteBack or inverseWriteBack, so negating here would reverse the plan
                // write twice.
                Map<Long, BigDecimal> dimensionToNeedWriteBackAmtMap = new HashMap<>(8);

                // 明细
                Map<Long, BigDecimal> entryIdToWriteBackAmt = calculator.loadEntryWriteBackAmtMap(sourceFinBill, detailEntries, disposeAmount);
                for (DynamicObject detailEntry : detailEntries) {
                    BigDecimal entryWriteBackAmt = entryIdToWriteBackAmt.get(detailEntry.getLong("id"));
                    // Entries that received no share or a zero share are skipped, so their split
                    // dimension enters the map only if another entry of that dimension got a
                    // non-zero share.
                    if (null == entryWriteBackAmt || entryWriteBackAmt.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    long dimensionId = detailEntry.getLong("e_splitdimensionid");
                    // Sums shares per dimension; two detail rows of dimension 5 that received 30
                    // and 20 leave 5 mapped to 50.
                    dimensionToNeedWriteBackAmtMap.merge(dimensionId, entryWriteBackAmt, (a, b) -> b.add(a));

                    BigDecimal curDisposeAmt = isDirect ? entryWriteBackAmt : entryWriteBackAmt.negate();

                    // Forward with a share of 30 moves e_unlockamt from 100 to 70 and e_lockedamt
                    // from 0 to 30; reverse negates the share and restores 100 and 0.
                    detailEntry.set("e_unlockamt", detailEntry.getBigDecimal("e_unlockamt").subtract(curDisposeAmt));
                    detailEntry.set("e_lockedamt", detailEntry.getBigDecimal("e_lockedamt").add(curDisposeAmt));
                }

                // 计划锁定
                // 维度 {维度id - [计划]}
                Map<Long, List<DynamicObject>> dimensionToNeedWriteBackPlanEntriesMap = new HashMap<>(8);
                DynamicObjectCollection planEntries = sourceFinBill.getDynamicObjectCollection("planentity");
                // Only plan rows whose split dimension received a detail amount are collected,
                // grouped by that dimension.
                for (DynamicObject planEntry : planEntries) {
                    long dimensionId = planEntry.getLong("p_splitdimensionid");
                    if (null == dimensionToNeedWriteBackAmtMap.get(dimensionId)) {
                        continue;
                    }
                    // getOrDefault builds a fresh list when the dimension is new, so the put is
                    // what registers that list in the map.
                    List<DynamicObject> writeBackEntries = dimensionToNeedWriteBackPlanEntriesMap.getOrDefault(dimensionId, new ArrayList<>(8));
                    writeBackEntries.add(planEntry);
                    dimensionToNeedWriteBackPlanEntriesMap.put(dimensionId, writeBackEntries);
                }

                // A dimension that received an amount but has no matching plan rows is skipped, so
                // its amount is not written to any plan entry.
                IFinEntryWriteBacker planEntryLockWriteBacker = WriteBackerFactory.getPlanEntryLockWriteBacker("ar_finarbill");
                for (Map.Entry<Long, BigDecimal> dimensionToNeedWriteBackAmt : dimensionToNeedWriteBackAmtMap.entrySet()) {
                    Long dimensionId = dimensionToNeedWriteBackAmt.getKey();
                    BigDecimal planDisposeAmt = dimensionToNeedWriteBackAmt.getValue();
                    List<DynamicObject> needWriteBackEntries = dimensionToNeedWriteBackPlanEntriesMap.get(dimensionId);
                    if (needWriteBackEntries == null || needWriteBackEntries.size() == 0) {
                        continue;
                    }
                    DynamicObjectCollection needWriteBackEntryColl = new DynamicObjectCollection();
                    needWriteBackEntryColl.addAll(needWriteBackEntries);
                    // The same unsigned dimension total goes to either direction; the write-backer
                    // method chosen decides the sign.
                    if (isDirect) {
                        planEntryLockWriteBacker.directWriteBack(sourceFinBill, needWriteBackEntryColl, planDisposeAmt);
                    } else {
                        planEntryLockWriteBacker.inverseWriteBack(sourceFinBill, needWriteBackEntryColl, planDisposeAmt);
                    }
                }
            } else {
                // 计划锁定
                DynamicObjectCollection planEntries = sourceFinBill.getDynamicObjectCollection("planentity");
                // Mirror of the branch above: the amount is split across plan rows in proportion
                // to planpricetax, and the detail rows are then handled per dimension by the
                // detail lock write-backer.
                IProportionCalculator calculator = new ProportionCalculator();
                // 按计划金额占比分摊回写金额
                EntryCalculateParam param = new EntryCalculateParam();
                param.setEntryPriceTaxTotalKey("planpricetax");
                param.setCurrencyKey("currency");
                calculator.init(param);
                Map<Long, BigDecimal> dimensionToNeedWriteBackAmtMap = new HashMap<>(8);
                // 计划行金额
                Map<Long, BigDecimal> entryIdToWriteBackAmt = calculator.loadEntryWriteBackAmtMap(sourceFinBill, planEntries, disposeAmount);
                for (DynamicObject planEntry : planEntries) {
                    BigDecimal entryWriteBackAmt = entryIdToWriteBackAmt.get(planEntry.getLong("id"));
                    if (null == entryWriteBackAmt || entryWriteBackAmt.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    long dimensionId = planEntry.getLong("p_splitdimensionid");
                    // Sums plan-row shares per split dimension; this total is what the matching
                    // detail rows later receive.
                    dimensionToNeedWriteBackAmtMap.merge(dimensionId, entryWriteBackAmt, (a, b) -> b.add(a));

                    BigDecimal curDisposeAmt = isDirect ? entryWriteBackAmt : entryWriteBackAmt.negate();

                    // The plan row's unplanlockamt falls and planlockedamt rises by the signed
                    // share, as on the detail rows in the other branch.
                    planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt").subtract(curDisposeAmt));
                    planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt").add(curDisposeAmt));
                }

                // 明细锁定
                // 维度 {维度id - [明细]}
                Map<Long, List<DynamicObject>> dimensionToNeedWriteBackDetailEntriesMap = new HashMap<>(8);
                DynamicObjectCollection detailEntries = sourceFinBill.getDynamicObjectCollection("entry");
                // Detail rows are grouped only for dimensions where some plan row received a
                // non-zero share.
                for (DynamicObject detailEntry : detailEntries) {
                    long dimensionId = detailEntry.getLong("e_splitdimensionid");
                    if (null == dimensionToNeedWriteBackAmtMap.get(dimensionId)) {
                        continue;
                    }
                    List<DynamicObject> writeBackEntries = dimensionToNeedWriteBackDetailEntriesMap.getOrDefault(dimensionId, new ArrayList<>(8));
                    writeBackEntries.add(detailEntry);
                    dimensionToNeedWriteBackDetailEntriesMap.put(dimensionId, writeBackEntries);
                }

                // Each dimension total is handed to the detail lock write-backer together with
                // that dimension's detail rows of the source bill.
                IFinEntryWriteBacker detailEntryLockWriteBacker = WriteBackerFactory.getDetailEntryLockWriteBacker("ar_finarbill");
                for (Map.Entry<Long, BigDecimal> dimensionToNeedWriteBackAmt : dimensionToNeedWriteBackAmtMap.entrySet()) {
                    Long dimensionId = dimensionToNeedWriteBackAmt.getKey();
                    BigDecimal detailDisposeAmt = dimensionToNeedWriteBackAmt.getValue();
                    List<DynamicObject> needWriteBackEntries = dimensionToNeedWriteBackDetailEntriesMap.get(dimensionId);
                    if (needWriteBackEntries == null || needWriteBackEntries.size() == 0) {
                        continue;
                    }
                    DynamicObjectCollection needWriteBackEntryColl = new DynamicObjectCollection();
                    needWriteBackEntryColl.addAll(needWriteBackEntries);
                    if (isDirect) {
                        detailEntryLockWriteBacker.directWriteBack(sourceFinBill, needWriteBackEntryColl, detailDisposeAmt);
                    } else {
                        detailEntryLockWriteBacker.inverseWriteBack(sourceFinBill, needWriteBackEntryColl, detailDisposeAmt);
                    }
                }
            }
        }
    }

}
