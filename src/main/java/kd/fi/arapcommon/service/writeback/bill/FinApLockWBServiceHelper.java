/*
 * Applies or reverses write-back amounts on financial payable bills (ap_finapbill) that are loaded
 * by id. SettleVersionServiceHelper splits the bills into old and new versions, and each org's
 * settlement parameter, fetched once in a batch, chooses between plan entries and detail entries.
 * Old-version bills go to EntryDisposer objects, either per request or per bill. For new-version
 * bills, amounts are summed by source entry, regrouped by split dimension and handed to the lock
 * write-backers from WriteBackerFactory. Each group of bills is saved once, at the end of its own
 * block.
 */
package kd.fi.arapcommon.service.writeback.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.fin.ApMaterialEntryDisposer;
import kd.fi.arapcommon.service.fin.ApPlanEntryDisposer;
import kd.fi.arapcommon.service.fin.EntryDisposer;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.service.writeback.WriteBackerFactory;
import kd.fi.arapcommon.service.writeback.decorate.IFinEntryWriteBacker;

public class FinApLockWBServiceHelper {

    private static final Log logger = LogFactory.getLog(FinApLockWBServiceHelper.class);

    /**
     * 直接核销回写
     *
     * @param finApBillIds    财务应付单id
     * @param disposerInfoMap 下推、回写时分录处理信息
     */
    public static void directWriteBack(Set<Long> finApBillIds, Map<Long, DisposerInfo> disposerInfoMap) {
        // The direct and inverse paths share one body; isDirect only picks saveDispose or
        // deleteDispose, and directWriteBack or inverseWriteBack, at each write.
        FinApLockWBServiceHelper.writeBack(finApBillIds, disposerInfoMap, true);
    }

    /**
     * 反向核销回写
     *
     * @param finApBillIds    财务应付单id
     * @param disposerInfoMap 下推、回写时分录处理信息
     */
    public static void inverseWriteBack(Set<Long> finApBillIds, Map<Long, DisposerInfo> disposerInfoMap) {
        FinApLockWBServiceHelper.writeBack(finApBillIds, disposerInfoMap, false);
    }

    /**
     * The keys of disposerInfoMap are never read; only the DisposerInfo values drive the work, and
     * they are matched to bills through getSourceId.
     */
    private static void writeBack(Set<Long> finApBillIds, Map<Long, DisposerInfo> disposerInfoMap, boolean isDirect) {
        List<String> disposeSelectors = FinApBillHandleHelper.getLockWBSelector();
        // Ids with no matching bill just give fewer loaded bills, and their requests are dropped
        // later because the map lookups return null.
        DynamicObject[] apBills = BusinessDataServiceHelper.load("ap_finapbill",
                String.join(",", disposeSelectors), new QFilter[] {new QFilter("id", "in", finApBillIds.toArray())});
        logger.info("FinApLockWBServiceHelper.writeBack load bill size : "+apBills.length+",isDirect:"+isDirect);
        if (apBills.length == 0) {
            return;
        }
        Map<Long, DynamicObject> apBillOldMap = new HashMap<>(8);
        Map<Long, DynamicObject> apBillNewMap = new HashMap<>(8);
        for (DynamicObject apBill : apBills) {
            // Each bill goes into exactly one map, so each request is handled by at most one of
            // the two blocks below.
            boolean isOldVersion = SettleVersionServiceHelper.isOldVersion(apBill);
            if (isOldVersion) {
                apBillOldMap.put(apBill.getLong("id"), apBill);
            } else {
                apBillNewMap.put(apBill.getLong("id"), apBill);
            }
        }
        // 提前查询ap无码流结算参数批量查询
        Set<Long> orgIds = Arrays.stream(apBills).map(bill -> bill.getLong("org.id")).collect(Collectors.toSet());
        // This is one batched lookup for all orgs. A value of 1 selects the plan-entry route
        // below, and any other value selects the detail-entry route.
        Map<Long, Integer> settleParamMap = ArApHelper.batchGetApSettleParam(orgIds);
        // 老版本回写
        if (apBillOldMap.size() > 0) {
            logger.info("FinApLockWBServiceHelper.writeBack olddata");
            // Per-bill sums for orgs whose parameter is 1, so that the plan disposer runs once per
            // bill rather than once per request.
            Map<Long, BigDecimal> planEntryWriteBackAmtMap = new HashMap<>(8);
            EntryDisposer detailEntryDisposer = new ApMaterialEntryDisposer();
            EntryDisposer planEntryDisposer = new ApPlanEntryDisposer();
            for (Map.Entry<Long, DisposerInfo> entry : disposerInfoMap.entrySet()) {
                DisposerInfo disposerInfo = entry.getValue();
                BigDecimal disposeAmt = disposerInfo.getDisposeAmt();
                if (disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                Long sourceId = disposerInfo.getSourceId();
                DynamicObject finBill = apBillOldMap.get(sourceId);
                // Null when the bill was not loaded or is a new-version bill; the new block
                // handles the latter.
                if (finBill == null) {
                    continue;
                }
                Long orgId = finBill.getLong("org.id");
                // 无码流
                if (settleParamMap.get(orgId) == 1) {
                    // For example, requests of 30 and 20 for bill 9 become a single plan-entry
                    // call with 50.
                    planEntryWriteBackAmtMap.merge(sourceId, disposeAmt, (a, b) -> b.add(a));
                    continue;
                }
                // For other orgs, the detail disposer runs right away, once per request, in map
                // iteration order.
                if (isDirect) {
                    detailEntryDisposer.saveDispose(finBill, disposeAmt);
                } else {
                    detailEntryDisposer.deleteDispose(finBill, disposeAmt);
                }
            }

            // 无码流按计划分录回写
            for (Map.Entry<Long, BigDecimal> writeBackInfo : planEntryWriteBackAmtMap.entrySet()) {
                if (isDirect) {
                    planEntryDisposer.saveDispose(apBillOldMap.get(writeBackInfo.getKey()), writeBackInfo.getValue());
                } else {
                    planEntryDisposer.deleteDispose(apBillOldMap.get(writeBackInfo.getKey()), writeBackInfo.getValue());
                }
            }
            // Every old-version bill is saved, including any that received no request.
            SaveServiceHelper.save(apBillOldMap.values().toArray(new DynamicObject[0]));
        }

        // 新版本回写
        if (apBillNewMap.size() > 0) {
            logger.info("FinApLockWBServiceHelper.writeBack newdata");
            // Keyed by source entry id alone, across all new-version bills together.
            Map<Long, BigDecimal> sourceEntryIdToWriteBackAmtMap = new HashMap<>(8);
            for (Map.Entry<Long, DisposerInfo> entry : disposerInfoMap.entrySet()) {
                DisposerInfo disposerInfo = entry.getValue();
                BigDecimal disposeAmt = disposerInfo.getDisposeAmt();
                if (disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                Long sourceId = disposerInfo.getSourceId(); // 上游单据id
                Long sourceEntryId = disposerInfo.getSourceEntryId(); // 对应的上游单据的分录id
                DynamicObject finBill = apBillNewMap.get(sourceId);
                if (finBill != null) {
                    // 以源分录id为key汇总回写金额
                    sourceEntryIdToWriteBackAmtMap.merge(sourceEntryId, disposeAmt, (a, b) -> b.add(a));
                }
            }

            // <单据id, <核算维度id, 需要回写的金额>>
            Map<Long, Map<Long, BigDecimal>> billToDimensionToNeedWriteBackAmtMap = new HashMap<>(8);
            // <单据id, <核算维度id, 需要回写的分录列表>>
            Map<Long, Map<Long, List<DynamicObject>>> billToDimensionToNeedWriteBackEntriesMap = new HashMap<>(8);

            // For each bill, amounts are gathered on one entry collection and target entries on
            // the other, linked by split dimension. With parameter 1, amounts come from detail
            // entries and the targets are plan entries; otherwise it is the reverse.
            for (Map.Entry<Long, DynamicObject> finBillSet : apBillNewMap.entrySet()) {
                DynamicObject finBill = finBillSet.getValue();
                // <核算维度id, 需要回写的金额>
                Map<Long, BigDecimal> dimensionToNeedWriteBackAmtMap = new HashMap<>(8);
                // Both maps are registered for every new-version bill, even one with nothing to
                // write, and the write loop then finds them empty.
                billToDimensionToNeedWriteBackAmtMap.put(finBill.getLong("id"), dimensionToNeedWriteBackAmtMap);

                // <核算维度id, 需要回写的分录列表>
                Map<Long, List<DynamicObject>> needWriteBackEntriesByDimension = new HashMap<>(8);
                billToDimensionToNeedWriteBackEntriesMap.put(finBill.getLong("id"), needWriteBackEntriesByDimension);

                Long orgId = finBill.getLong("org.id");
                // 根据结算参数决定按明细分录还是计划分录汇总回写金额
                if (settleParamMap.get(orgId) == 1) {
                    // 无码流
                    DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("detailentry");
                    for (DynamicObject detailEntry : detailEntries) {
                        long entryId = detailEntry.getLong("id"); // 记录源分录id
                        // Entry ids with no request, or whose summed request is zero, add nothing
                        // to any dimension.
                        BigDecimal writeBackAmt = sourceEntryIdToWriteBackAmtMap.get(entryId);
                        if (writeBackAmt == null || writeBackAmt.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }

                        long dimensionId = detailEntry.getLong("e_splitdimensionid");
                        // For example, detail entries of dimension 7 with requests of 40 and 60
                        // give dimension 7 a need of 100.
                        dimensionToNeedWriteBackAmtMap.merge(dimensionId, writeBackAmt, (a, b) -> b.add(a));
                    }

                    DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
                    for (DynamicObject planEntry : planEntries) {
                        long dimensionId = planEntry.getLong("p_splitdimensionid");
                        // Only dimensions that received an amount collect targets, so in the
                        // example each plan entry of dimension 7 joins that list.
                        if (dimensionToNeedWriteBackAmtMap.get(dimensionId) == null) {
                            // 获取不到核算维度，说明本次无需进行回写
                            continue;
                        }

                        List<DynamicObject> writeBackEntries = needWriteBackEntriesByDimension.getOrDefault(dimensionId, new ArrayList<>(8));
                        writeBackEntries.add(planEntry);

                        // getOrDefault does not store the new list, so this put is what keeps it
                        // in the map.
                        needWriteBackEntriesByDimension.put(dimensionId, writeBackEntries);
                    }
                } else {
                    // 有码流
                    DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
                    for (DynamicObject planEntry : planEntries) {
                        // This mirrors the branch above with the roles swapped: plan entry ids
                        // match requests, and detail entries become the targets.
                        long entryId = planEntry.getLong("id"); // 记录源分录id
                        BigDecimal writeBackAmt = sourceEntryIdToWriteBackAmtMap.get(entryId);
                        if (writeBackAmt == null || writeBackAmt.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        long dimensionId = planEntry.getLong("p_splitdimensionid");
                        dimensionToNeedWriteBackAmtMap.merge(dimensionId, writeBackAmt, (a, b) -> b.add(a));
                    }

                    DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("detailentry");
                    for (DynamicObject detailEntry : detailEntries) {
                        long dimensionId = detailEntry.getLong("e_splitdimensionid");
                        if (dimensionToNeedWriteBackAmtMap.get(dimensionId) == null) {
                            // 获取不到核算维度，说明本次无需进行回写
                            continue;
                        }
                        List<DynamicObject> writeBackEntries = needWriteBackEntriesByDimension.getOrDefault(dimensionId, new ArrayList<>(8));
                        writeBackEntries.add(detailEntry);
                        needWriteBackEntriesByDimension.put(dimensionId, writeBackEntries);
                    }
                }
            }

            // The writers are fetched once for the bill type and reused for every bill and
            // dimension.
            IFinEntryWriteBacker detailEntryLockWriteBacker = WriteBackerFactory.getDetailEntryLockWriteBacker("ap_finapbill");
            IFinEntryWriteBacker planEntryLockWriteBacker = WriteBackerFactory.getPlanEntryLockWriteBacker("ap_finapbill");
            for (Map.Entry<Long, Map<Long, BigDecimal>> writeBackInfo : billToDimensionToNeedWriteBackAmtMap.entrySet()) {
                Long finBillId = writeBackInfo.getKey();
                // Never null, because the outer map only has keys for bills taken from
                // apBillNewMap.
                DynamicObject finBill = apBillNewMap.get(finBillId);
                Long orgId = finBill.getLong("org.id");
                // 按维度回写
                Map<Long, BigDecimal> dimensionToNeedWriteBackAmtMap = writeBackInfo.getValue();
                Map<Long, List<DynamicObject>> dimensionToNeedWriteBackEntriesMap = billToDimensionToNeedWriteBackEntriesMap.get(finBillId);
                for (Map.Entry<Long, BigDecimal> dimensionToNeedWriteBackAmt : dimensionToNeedWriteBackAmtMap.entrySet()) {
                    Long dimensionId = dimensionToNeedWriteBackAmt.getKey();
                    BigDecimal writeBackAmt = dimensionToNeedWriteBackAmt.getValue();
                    // A dimension's sum can return to zero when amounts cancel, for example 5 and
                    // −5; that dimension is skipped even though it has targets.
                    if (writeBackAmt.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    // A target list exists only for dimensions that also appear on the other entry
                    // collection. If a summed dimension has no matching entries, this value is
                    // null and the dimension is skipped.
                    List<DynamicObject> needWriteBackEntries = dimensionToNeedWriteBackEntriesMap.get(dimensionId);
                    if (needWriteBackEntries == null || needWriteBackEntries.size() == 0) {
                        continue;
                    }
                    // The targets are wrapped in a DynamicObjectCollection, the type the writers
                    // take, in the order they appear on the bill.
                    DynamicObjectCollection needWriteBackEntryColl = new DynamicObjectCollection();
                    needWriteBackEntryColl.addAll(needWriteBackEntries);
                    // 按汇总后的金额，进行对应分录的回写
                    if (settleParamMap.get(orgId) == 1) {
                        // 无码流
                        if (isDirect) {
                            // The route must match the one used when the amounts were gathered:
                            // parameter 1 put targets on plan entries, so the plan-entry writer
                            // runs here.
                            planEntryLockWriteBacker.directWriteBack(finBill, needWriteBackEntryColl, writeBackAmt);
                        } else {
                            planEntryLockWriteBacker.inverseWriteBack(finBill, needWriteBackEntryColl, writeBackAmt);
                        }
                    } else {
                        if (isDirect) {
                            detailEntryLockWriteBacker.directWriteBack(finBill, needWriteBackEntryColl, writeBackAmt);
                        } else {
                            detailEntryLockWriteBacker.inverseWriteBack(finBill, needWriteBackEntryColl, writeBackAmt);
                        }
                    }
                }
            }
            // 保存单据
            SaveServiceHelper.save(apBillNewMap.values().toArray(new DynamicObject[0]));
        }
    }

}
