/*
 * Moves an amount on a receivable bill between the unlocked and locked advance amounts of its
 * entries and plan entries. occupy locks the amount and release unlocks it, and both go through
 * writeBack with only the direction flag differing. Old-settle-version bills pass the full amount
 * to two bean-provided entry services. Otherwise the organisation's settle parameter decides which
 * collection is split first. Its lock fields are changed entry by entry, its shares are totalled
 * per split dimension, and each total is written back to the matching entries of the other
 * collection.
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
 * 应收退单回写预收计划服务类
 */
public class FinArExitPremiumWBServiceHelper {

    /**
     * Locking direction: shares move from e_unlockamt or unplanlockamt into the locked field, and
     * directWriteBack is used.
     */
    public static void occupy(DynamicObject finArBill, BigDecimal premiumAmt) {
        writeBack(finArBill, premiumAmt, true);
    }

    /**
     * Unlocking direction: the same steps run with each share negated, and inverseWriteBack is
     * used.
     */
    public static void release(DynamicObject finArBill, BigDecimal premiumAmt) {
        writeBack(finArBill, premiumAmt, false);
    }

    /**
     * isDirect sets the direction of every step below, including setForward on the old-version
     * path; disposeAmount is the total to be split.
     */
    private static void writeBack(DynamicObject finArBill, BigDecimal disposeAmount, boolean isDirect) {
        if (SettleVersionServiceHelper.isOldVersion(finArBill)) {
            // On the old settle version nothing is split by dimension here; both services get the
            // bill and one shared param with the PUSH type, the direction and the whole amount.
            PrePlanWBService planWBService = BeanFactory.getBean(PrePlanWBService.class);
            ArMaterialEntryWBService materialWBService = BeanFactory.getBean(ArMaterialEntryWBService.class);
            EntryWBParam param = new EntryWBParam();
            param.setWbType(EntryWBTypeEnum.PUSH.getValue());
            param.setForward(isDirect);
            param.setWbAmt(disposeAmount);
            // Material entries are handled before the plan, and both calls act on the same bill
            // and param objects.
            materialWBService.execute(finArBill, param);
            planWBService.execute(finArBill, param);
        } else {
            // Only the value 1 of the organisation's receivable settle parameter selects the
            // entry-first branch; every other value goes to the plan-first branch.
            int settleParam = ArApHelper.getArSettleParam(finArBill.getLong("org.id"));
            if (1 == settleParam) {
                DynamicObjectCollection detailEntries = finArBill.getDynamicObjectCollection("entry");

                // The calculator is set up with e_recamount as the entry amount field and with the
                // currency field, and then splits disposeAmount over the entries.
                IProportionCalculator calculator = new ProportionCalculator();
                EntryCalculateParam param = new EntryCalculateParam();
                param.setEntryPriceTaxTotalKey("e_recamount");
                param.setCurrencyKey("currency");
                calculator.init(param);
                // Per split dimension, the total of the shares given to entries in this call.
                Map<Long, BigDecimal> dimensionToNeedWriteBackAmtMap = new HashMap<>(8);
                Map<Long, BigDecimal> entryIdToWriteBackAmt = calculator.loadEntryWriteBackAmtMap(finArBill, detailEntries, disposeAmount);
                for (DynamicObject detailEntry : detailEntries) {
                    // Shares are keyed by entry id; a null or zero share leaves the entry and its
                    // dimension untouched.
                    BigDecimal entryWriteBackAmt = entryIdToWriteBackAmt.get(detailEntry.getLong("id"));
                    if (entryWriteBackAmt != null && entryWriteBackAmt.compareTo(BigDecimal.ZERO) != 0) {
                        long dimensionId = detailEntry.getLong("e_splitdimensionid");
                        // Adds up shares per dimension: entries in dimension 7 with shares 12 and
                        // 8 leave 20 for dimension 7.
                        dimensionToNeedWriteBackAmtMap.merge(dimensionId, entryWriteBackAmt, (a, b) -> b.add(a));

                        // On occupy a share of 12 takes 12 off e_unlockamt and adds 12 to
                        // e_lockedamt. On release it is -12, so the move is reversed and the sum
                        // of the two fields stays the same.
                        BigDecimal curDisposeAmt = isDirect ? entryWriteBackAmt : entryWriteBackAmt.negate();
                        detailEntry.set("e_unlockamt", detailEntry.getBigDecimal("e_unlockamt").subtract(curDisposeAmt));
                        detailEntry.set("e_lockedamt", detailEntry.getBigDecimal("e_lockedamt").add(curDisposeAmt));
                    }
                }

                Map<Long, List<DynamicObject>> dimensionToNeedWriteBackPlanEntriesMap = new HashMap<>(8);
                // 预收计划的预收锁定数回写，以维度为单位组织数据
                DynamicObjectCollection planEntries = finArBill.getDynamicObjectCollection("planentity");
                for (DynamicObject planEntry : planEntries) {
                    long dimensionId = planEntry.getLong("p_splitdimensionid");
                    // A plan entry is grouped only if its dimension received a nonzero share from
                    // the entries.
                    if (dimensionToNeedWriteBackAmtMap.get(dimensionId) == null) {
                        continue;
                    }
                    // The first entry of a dimension gets a new list from getOrDefault; later
                    // entries get the stored list, which put stores again.
                    List<DynamicObject> writeBackEntries = dimensionToNeedWriteBackPlanEntriesMap.getOrDefault(dimensionId, new ArrayList<>(8));
                    writeBackEntries.add(planEntry);
                    dimensionToNeedWriteBackPlanEntriesMap.put(dimensionId, writeBackEntries);
                }

                // A single plan-entry lock write-backer for this bill type serves all dimensions.
                IFinEntryWriteBacker planEntryLockWriteBacker = WriteBackerFactory.getPlanEntryLockWriteBacker("ar_finarbill");
                // 以维度为单位按比例回写出计划上的预收锁定数据再回写
                for (Map.Entry<Long, BigDecimal> dimensionToNeedWriteBackAmt : dimensionToNeedWriteBackAmtMap.entrySet()) {
                    Long dimensionId = dimensionToNeedWriteBackAmt.getKey();
                    BigDecimal planDisposeAmt = dimensionToNeedWriteBackAmt.getValue();
                    // Returns null, not an empty list, if no plan entry has this dimension, so null
                    // is checked before the size.
                    List<DynamicObject> needWriteBackEntries = dimensionToNeedWriteBackPlanEntriesMap.get(dimensionId);
                    if (needWriteBackEntries == null || needWriteBackEntries.size() == 0) {
                        continue;
                    }
                    // The grouped plan entries go into a DynamicObjectCollection, as the
                    // write-backer methods require, together with the dimension's whole total,
                    // such as 20.
                    DynamicObjectCollection needWriteBackEntryColl = new DynamicObjectCollection();
                    needWriteBackEntryColl.addAll(needWriteBackEntries);
                    // HashMap iteration order is unspecified, so dimensions are written back in no
                    // fixed order.
                    if(isDirect) {
                        planEntryLockWriteBacker.directWriteBack(finArBill, needWriteBackEntryColl, planDisposeAmt);
                    } else {
                        planEntryLockWriteBacker.inverseWriteBack(finArBill, needWriteBackEntryColl, planDisposeAmt);
                    }
                }
            } else {
                // 预收金额回写到预收计划行
                DynamicObjectCollection planEntries = finArBill.getDynamicObjectCollection("planentity");
                // Mirrors the branch above with the roles swapped. Plan entries are split by
                // planpricetax, and their own lock fields are changed directly.
                IProportionCalculator calculator = new ProportionCalculator();
                EntryCalculateParam param = new EntryCalculateParam();
                param.setEntryPriceTaxTotalKey("planpricetax");
                param.setCurrencyKey("currency");
                calculator.init(param);
                Map<Long, BigDecimal> dimensionToNeedWriteBackAmtMap = new HashMap<>(8);
                // 预收计划的预收锁定数回写，以维度为单位汇总金额
                Map<Long, BigDecimal> entryIdToWriteBackAmt = calculator.loadEntryWriteBackAmtMap(finArBill, planEntries, disposeAmount);
                for (DynamicObject planEntry : planEntries) {
                    // A plan entry without a share, or with a zero share, is skipped and adds
                    // nothing to its dimension total.
                    BigDecimal entryWriteBackAmt = entryIdToWriteBackAmt.get(planEntry.getLong("id"));
                    if (entryWriteBackAmt != null && entryWriteBackAmt.compareTo(BigDecimal.ZERO) != 0) {
                        long dimensionId = planEntry.getLong("p_splitdimensionid");
                        dimensionToNeedWriteBackAmtMap.merge(dimensionId, entryWriteBackAmt, (a, b) -> b.add(a));

                        // Same sign rule applied to the plan fields: a share of 25 on occupy
                        // lowers unplanlockamt by 25 and raises planlockedamt by 25, and release
                        // reverses it.
                        BigDecimal curDisposeAmt = isDirect ? entryWriteBackAmt : entryWriteBackAmt.negate();
                        planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt").subtract(curDisposeAmt));
                        planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt").add(curDisposeAmt));
                    }
                }

                Map<Long, List<DynamicObject>> dimensionToNeedWriteBackDetailEntriesMap = new HashMap<>(8);
                // 应收明细的预收金额回写，以维度为单位组织数据
                DynamicObjectCollection detailEntries = finArBill.getDynamicObjectCollection("entry");
                for (DynamicObject detailEntry : detailEntries) {
                    long dimensionId = detailEntry.getLong("e_splitdimensionid");
                    // An entry is grouped only when its dimension collected a nonzero plan share
                    // above.
                    if (dimensionToNeedWriteBackAmtMap.get(dimensionId) == null) {
                        continue;
                    }
                    List<DynamicObject> writeBackEntries = dimensionToNeedWriteBackDetailEntriesMap.getOrDefault(dimensionId, new ArrayList<>(8));
                    writeBackEntries.add(detailEntry);
                    dimensionToNeedWriteBackDetailEntriesMap.put(dimensionId, writeBackEntries);
                }

                // A single detail-entry lock write-backer for this bill type is reused for each
                // dimension total.
                IFinEntryWriteBacker detailEntryLockWriteBacker = WriteBackerFactory.getDetailEntryLockWriteBacker("ar_finarbill");
                // 以维度为单位按比例回写出每个明细行上的数据再回写
                for (Map.Entry<Long, BigDecimal> dimensionToNeedWriteBackAmt : dimensionToNeedWriteBackAmtMap.entrySet()) {
                    Long dimensionId = dimensionToNeedWriteBackAmt.getKey();
                    BigDecimal detailDisposeAmt = dimensionToNeedWriteBackAmt.getValue();
                    // Null, not empty, when no detail entry matches the dimension, so null is
                    // checked before the size.
                    List<DynamicObject> needWriteBackEntries = dimensionToNeedWriteBackDetailEntriesMap.get(dimensionId);
                    if (needWriteBackEntries == null || needWriteBackEntries.size() == 0) {
                        continue;
                    }
                    DynamicObjectCollection needWriteBackEntryColl = new DynamicObjectCollection();
                    needWriteBackEntryColl.addAll(needWriteBackEntries);
                    // Direct or inverse write-back matches the isDirect flag that set the sign on
                    // the plan fields above.
                    if(isDirect) {
                        detailEntryLockWriteBacker.directWriteBack(finArBill, needWriteBackEntryColl, detailDisposeAmt);
                    } else {
                        detailEntryLockWriteBacker.inverseWriteBack(finArBill, needWriteBackEntryColl, detailDisposeAmt);
                    }
                }
            }
        }
    }

}
