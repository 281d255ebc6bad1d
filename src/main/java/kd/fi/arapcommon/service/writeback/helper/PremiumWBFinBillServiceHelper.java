/*
 * Moves a premium bill's price-tax total into, or back out of, the locked amounts of a source AP
 * financial bill. Save and delete both go through one routine and differ only in direction. That
 * routine picks a path by settlement version. The old-version path hands the whole amount to a
 * material write-back service and a plan write-back service through one shared parameter. The
 * newer path splits the amount over one entry collection, shifts each entry's unlocked and locked
 * amounts, sums the shares per split dimension, and has a lock write-backer apply each dimension's
 * sum to the other collection's entries of that dimension.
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

public class PremiumWBFinBillServiceHelper {

    /**
     * Forward direction: in the newer path, each entry's share of the premium total is taken from
     * its unlocked amount, added to its locked amount, and the dimension totals go through
     * directWriteBack.
     */
    public static void saveWriteBack(DynamicObject sourceFinBill,DynamicObject premiumBill) {
        writeBack(sourceFinBill, premiumBill, true);
    }

    /**
     * Reverse direction: passes isDirect false, which negates each entry's share in the newer path
     * and selects inverseWriteBack for the dimension totals.
     */
    public static void deleteWriteBack(DynamicObject sourceFinBill,DynamicObject premiumBill) {
        writeBack(sourceFinBill, premiumBill, false);
    }

    /**
     * isDirect is true for save and false for delete; entry fields of sourceFinBill are changed on
     * the passed objects.
     */
    private static void writeBack(DynamicObject sourceFinBill, DynamicObject premiumBill, boolean isDirect) {
        //本次处理总金额
        BigDecimal disposeAmount = premiumBill.getBigDecimal("pricetaxtotal");
        // Old-version bills get no proportional split here; both services receive the full premium
        // total together with the push type and the direction.
        if (SettleVersionServiceHelper.isOldVersion(sourceFinBill)){
            PrePlanWBService planWBService = BeanFactory.getBean(PrePlanWBService.class);
            ApMaterialEntryWBService materialWBService = BeanFactory.getBean(ApMaterialEntryWBService.class);
            // One parameter object is shared by both calls, so material settlement and plan
            // collection see the same amount, type and direction.
            EntryWBParam param = new EntryWBParam();
            param.setWbType(EntryWBTypeEnum.PUSH.getValue());
            param.setForward(isDirect);
            param.setWbAmt(disposeAmount);
            //回写物料结算
            materialWBService.execute(sourceFinBill, param);
            //回写计划归集
            planWBService.execute(sourceFinBill,param);
        }else{
            //新版本回写
            int settleParam = ArApHelper.getApSettleParam(sourceFinBill.getLong("org.id"));
            // Setting value 1 makes detail entries carry the split and plan entries receive the
            // per-dimension totals; any other value, handled in the else branch, swaps the roles
            // of the two collections.
            if (1==settleParam){
                //等额拆分
                DynamicObjectCollection detailEntries = sourceFinBill.getDynamicObjectCollection("detailentry");
                //按 比例 计算回写金额
                IProportionCalculator calculator = new ProportionCalculator();
                EntryCalculateParam param = new EntryCalculateParam();
                // The calculator is told which entry field holds the price-tax total and which
                // field holds the currency, and init runs before loadEntryWriteBackAmtMap; if
                // shares follow e_pricetaxtotal, a premium of 100 over entries of 300 and 100
                // gives 75 and 25.
                param.setEntryPriceTaxTotalKey("e_pricetaxtotal");
                param.setCurrencyKey("currency");
                calculator.init(param);
                Map<Long, BigDecimal> dimensionToNeedWriteBackAmtMap = new HashMap<>(8);
                // Shares are keyed by entry id; an entry with no share or a zero share is skipped
                // below and gets no amount change.
                Map<Long, BigDecimal> entryIdToWriteBackAmt = calculator.loadEntryWriteBackAmtMap(sourceFinBill, detailEntries, disposeAmount);
                for(DynamicObject detailEntry : detailEntries) {
                    BigDecimal entryWriteBackAmt = entryIdToWriteBackAmt.get(detailEntry.getLong("id"));
                    if(entryWriteBackAmt == null || entryWriteBackAmt.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    // Shares of entries on the same split dimension are summed, e.g. shares 75 and
                    // 25 on one dimension give that dimension a total of 100.
                    long dimensionId = detailEntry.getLong("e_splitdimensionid");
                    //维度id + 金额
                    dimensionToNeedWriteBackAmtMap.merge(dimensionId, entryWriteBackAmt, (a, b) -> b.add(a));
                    // The dimension totals stay positive in both directions; only the per-entry
                    // adjustment is negated on delete, while the plan side takes its direction
                    // from directWriteBack versus inverseWriteBack.
                    BigDecimal curDisposeAmt = isDirect ? entryWriteBackAmt : entryWriteBackAmt.negate();
                    // A share of 75 on save moves 75 from unlockamt to lockedamt, and the same
                    // share on delete moves it back; the sum of the two fields is unchanged either
                    // way.
                    detailEntry.set("unlockamt", detailEntry.getBigDecimal("unlockamt").subtract(curDisposeAmt));
                    detailEntry.set("lockedamt", detailEntry.getBigDecimal("lockedamt").add(curDisposeAmt));
                }
                //按照维度id 分组 获取需要回写的计划分录
                Map<Long, List<DynamicObject>> dimensionToNeedWriteBackPlanEntriesMap = new HashMap<>(8);
                DynamicObjectCollection planEntries = sourceFinBill.getDynamicObjectCollection("planentity");
                for (DynamicObject planEntry : planEntries) {
                    // 获取当前计划分录所对应的维度Id， 如果当前获取维度在 map 里面没有，代表不需要回写
                    long dimensionId = planEntry.getLong("p_splitdimensionid");
                    // Only plan entries whose dimension got a nonzero total are collected; plan
                    // entries of other dimensions are not touched.
                    if(dimensionToNeedWriteBackAmtMap.get(dimensionId) == null) {
                        continue;
                    }
                    // 存入对应的计划分录用于后续处理
                    List<DynamicObject> writeBackEntries = dimensionToNeedWriteBackPlanEntriesMap.getOrDefault(dimensionId, new ArrayList<>(8));
                    writeBackEntries.add(planEntry);
                    dimensionToNeedWriteBackPlanEntriesMap.put(dimensionId, writeBackEntries);
                }
                //回写计划单分录
                IFinEntryWriteBacker planEntryLockWriteBacker = WriteBackerFactory.getPlanEntryLockWriteBacker("ap_finapbill");
                //循环已按维度划分的维度 + 需要回写的金额mapping关系，进行回写
                for(Map.Entry<Long, BigDecimal> dimensionToNeedWriteBackAmt : dimensionToNeedWriteBackAmtMap.entrySet()) {
                    Long dimensionId = dimensionToNeedWriteBackAmt.getKey();
                    BigDecimal planDisposeAmt = dimensionToNeedWriteBackAmt.getValue();
                    // 获取对应维度的计划分录
                    List<DynamicObject> needWriteBackEntries = dimensionToNeedWriteBackPlanEntriesMap.get(dimensionId);
                    // A dimension whose detail entries got shares but that has no plan entry gets
                    // no plan write-back, while its detail amounts were already shifted above.
                    if(needWriteBackEntries == null || needWriteBackEntries.size() == 0) {
                        continue;
                    }
                    // 按对应维度的金额进行回写
                    DynamicObjectCollection needWriteBackEntryColl = new DynamicObjectCollection();
                    needWriteBackEntryColl.addAll(needWriteBackEntries);
                    if(isDirect) {
                        planEntryLockWriteBacker.directWriteBack(sourceFinBill, needWriteBackEntryColl, planDisposeAmt);
                    } else {
                        planEntryLockWriteBacker.inverseWriteBack(sourceFinBill, needWriteBackEntryColl, planDisposeAmt);
                    }
                }
            }else{
                //不等额拆分
                DynamicObjectCollection planEntries = sourceFinBill.getDynamicObjectCollection("planentity");
                //按 比例 计算回写金额
                IProportionCalculator calculator = new ProportionCalculator();
                // Mirror of the branch above with the roles swapped: plan entries are weighed by
                // planpricetax and have their plan lock amounts shifted, then detail entries
                // grouped by e_splitdimensionid receive the per-dimension totals.
                EntryCalculateParam param = new EntryCalculateParam();
                param.setEntryPriceTaxTotalKey("planpricetax");
                param.setCurrencyKey("currency");
                calculator.init(param);
                Map<Long, BigDecimal> dimensionToNeedWriteBackAmtMap = new HashMap<>(8);
                Map<Long, BigDecimal> entryIdToWriteBackAmt = calculator.loadEntryWriteBackAmtMap(sourceFinBill, planEntries, disposeAmount);
                for(DynamicObject planEntry : planEntries) {
                    BigDecimal entryWriteBackAmt = entryIdToWriteBackAmt.get(planEntry.getLong("id"));
                    if(entryWriteBackAmt == null || entryWriteBackAmt.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    long dimensionId = planEntry.getLong("p_splitdimensionid");
                    //维度id + 金额
                    dimensionToNeedWriteBackAmtMap.merge(dimensionId, entryWriteBackAmt, (a, b) -> b.add(a));
                    BigDecimal curDisposeAmt = isDirect ? entryWriteBackAmt : entryWriteBackAmt.negate();
                    // Same move as on the detail side: a save share leaves unplanlockamt and is
                    // added to planlockedamt, and a delete share moves back, keeping their sum
                    // fixed.
                    planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt").subtract(curDisposeAmt));
                    planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt").add(curDisposeAmt));
                }
                //按照维度id 分组 获取需要回写的明细分录
                Map<Long, List<DynamicObject>> dimensionToNeedWriteBackDetailEntriesMap = new HashMap<>(8);
                DynamicObjectCollection detailEntries = sourceFinBill.getDynamicObjectCollection("detailentry");
                for (DynamicObject detailEntry : detailEntries) {
                    // 获取当前明细分录所对应的维度Id， 如果当前获取维度在 map 里面没有，代表不需要回写
                    long dimensionId = detailEntry.getLong("e_splitdimensionid");
                    // Detail entries of dimensions with no plan share are left out of the
                    // write-back.
                    if(dimensionToNeedWriteBackAmtMap.get(dimensionId) == null) {
                        continue;
                    }
                    // 存入对应的明细分录用于后续处理
                    List<DynamicObject> writeBackEntries = dimensionToNeedWriteBackDetailEntriesMap.getOrDefault(dimensionId, new ArrayList<>(8));
                    writeBackEntries.add(detailEntry);
                    dimensionToNeedWriteBackDetailEntriesMap.put(dimensionId, writeBackEntries);
                }
                //回写明细分录
                IFinEntryWriteBacker detailEntryLockWriteBacker = WriteBackerFactory.getDetailEntryLockWriteBacker("ap_finapbill");
                //循环已按维度划分的维度 + 需要回写的金额mapping关系，进行回写
                for(Map.Entry<Long, BigDecimal> dimensionToNeedWriteBackAmt : dimensionToNeedWriteBackAmtMap.entrySet()) {
                    Long dimensionId = dimensionToNeedWriteBackAmt.getKey();
                    BigDecimal detailDisposeAmt = dimensionToNeedWriteBackAmt.getValue();
                    // 获取对应维度的明细分录
                    List<DynamicObject> needWriteBackEntries = dimensionToNeedWriteBackDetailEntriesMap.get(dimensionId);
                    // A dimension with plan shares but no detail entry is skipped, while its plan
                    // amounts were already shifted above.
                    if(needWriteBackEntries == null || needWriteBackEntries.size() == 0) {
                        continue;
                    }
                    // 按对应维度的金额进行回写
                    DynamicObjectCollection needWriteBackEntryColl = new DynamicObjectCollection();
                    needWriteBackEntryColl.addAll(needWriteBackEntries);
                    // Save applies the dimension total directly and delete inversely; the amount
                    // passed is positive in both cases.
                    if(isDirect) {
                        detailEntryLockWriteBacker.directWriteBack(sourceFinBill, needWriteBackEntryColl, detailDisposeAmt);
                    } else {
                        detailEntryLockWriteBacker.inverseWriteBack(sourceFinBill, needWriteBackEntryColl, detailDisposeAmt);
                    }
                }
            }
        }
    }
}
