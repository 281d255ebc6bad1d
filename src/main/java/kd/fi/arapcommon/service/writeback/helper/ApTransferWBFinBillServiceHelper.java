/*
 * Moves amounts between the unlocked and locked fields of source payable bills when transfer bills
 * drawing on them are applied (direct) or reversed (inverse). writeBack sorts the source bills by
 * settlement version, then for each group totals the transfer bills' detail amounts per source
 * detail entry and reads the AP settlement parameter of the first transfer bill's organisation.
 * With the parameter equal to 1, plan-level amounts follow from the detail rows: old-version bills
 * pass a per-bill total to ApPlanEntryDisposer, new-version bills pass per-split-dimension totals
 * to a plan entry lock write-backer. Otherwise plan entries are adjusted directly from the
 * transfer bills' plan rows. Each version group is saved once at the end of its branch.
 */
package kd.fi.arapcommon.service.writeback.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.fin.ApPlanEntryDisposer;
import kd.fi.arapcommon.service.fin.EntryDisposer;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.service.writeback.WriteBackerFactory;
import kd.fi.arapcommon.service.writeback.decorate.IFinEntryWriteBacker;

public class ApTransferWBFinBillServiceHelper {

    private static final Log logger = LogFactory.getLog(ApTransferWBFinBillServiceHelper.class);

    /**
     * The source bills are not reloaded: their detailentry and planentity rows are read and
     * changed as passed in, then saved.
     */
    public static void directWriteBack(DynamicObject[] sourceFinBills, List<DynamicObject> transferBills) {
        writeBack(sourceFinBills,transferBills,true);
    }

    public static void inverseWriteBack(DynamicObject[] sourceFinBills, List<DynamicObject> transferBills) {
        writeBack(sourceFinBills,transferBills,false);
    }

    /**
     * isDirect true moves each matched amount from the unlocked fields to the locked fields; false
     * negates the amount so the same arithmetic moves it back.
     */
    public static void writeBack(DynamicObject[] sourceFinBills, List<DynamicObject> transferBills, boolean isDirect) {
        logger.info("ApTransferWBFinBillServiceHelper.writeBack start");
        // An empty input on either side returns without changing or saving any bill.
        if (transferBills.size() == 0 || sourceFinBills.length == 0) {
            return;
        }
        // 应付单按结算版本分为新旧两组
        Map<Long, DynamicObject> apBillOldMap = new HashMap<>(8);
        Map<Long, DynamicObject> apBillNewMap = new HashMap<>(8);
        for (DynamicObject apBill : sourceFinBills) {
            // The version is checked bill by bill, so one batch can mix versions and both branches
            // below may run in the same call.
            boolean isOldVersion = SettleVersionServiceHelper.isOldVersion(apBill);
            if (isOldVersion) {
                apBillOldMap.put(apBill.getLong("id"),apBill);
            }else {
                apBillNewMap.put(apBill.getLong("id"),apBill);
            }
        }

        if (apBillOldMap.size() > 0) {
            logger.info("ApTransferWBFinBillServiceHelper.writeBack olddata");
            Map<Long, BigDecimal> detailDisposeAmtMap = new HashMap<>(8);
            for (DynamicObject transferBill : transferBills) {
                DynamicObjectCollection detailEntries = transferBill.getDynamicObjectCollection("detailentry");
                for (DynamicObject detailEntry : detailEntries) {
                    final long sourceEntryId = detailEntry.getLong("e_sourcebillentryid");
                    BigDecimal disposeAmt = detailEntry.getBigDecimal("e_pricetaxtotal");
                    // Transfer detail rows aimed at the same source detail entry are summed: rows
                    // of 40 and 60 for entry 7 leave 7 mapped to 100.
                    detailDisposeAmtMap.merge(sourceEntryId,disposeAmt,(a,b)->b.add(a));
                }
            }

            Collection<DynamicObject> sourceApOldBills = apBillOldMap.values();
            // The settlement parameter is read from the first transfer bill's organisation only
            // and applied to every source bill of this group.
            long orgId = transferBills.get(0).getLong("org.id");
            int settleParam = ArApHelper.getApSettleParam(orgId);
            if (settleParam == 1) {
                logger.info("ApTransferWBFinBillServiceHelper.writeBack olddata settleparam : detail");
                final EntryDisposer planEntryDisposer = new ApPlanEntryDisposer();
                for (DynamicObject sourceApBill : sourceApOldBills) {
                    // Sum of this bill's matched detail amounts, always unsigned; the direction is
                    // expressed by the disposer method chosen after the loop.
                    BigDecimal planDisposeAmt = BigDecimal.ZERO;
                    DynamicObjectCollection detailEntries = sourceApBill.getDynamicObjectCollection("detailentry");
                    for (DynamicObject detailEntry : detailEntries) {
                        final long entryId = detailEntry.getLong("id");
                        BigDecimal disposeAmt = detailDisposeAmtMap.get(entryId);
                        // Entries with no transfer rows or a net zero amount are left unchanged
                        // and add nothing to the plan total.
                        if (disposeAmt == null || disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        planDisposeAmt = planDisposeAmt.add(disposeAmt);
                        // Negating on reversal lets the same two lines undo a direct pass:
                        // unlockamt 100 and lockedamt 0 with an amount of 30 become 70 and 30, and
                        // the inverse call with 30 brings them back to 100 and 0.
                        BigDecimal curDisposeAmt = isDirect ? disposeAmt : disposeAmt.negate();
                        detailEntry.set("unlockamt",detailEntry.getBigDecimal("unlockamt").subtract(curDisposeAmt));
                        detailEntry.set("lockedamt",detailEntry.getBigDecimal("lockedamt").add(curDisposeAmt));
                    }
                    if (isDirect) {
                        planEntryDisposer.saveDispose(sourceApBill,planDisposeAmt);
                    }else {
                        planEntryDisposer.deleteDispose(sourceApBill,planDisposeAmt);
                    }
                }
            }else {
                logger.info("ApTransferWBFinBillServiceHelper.writeBack olddata settleparam : plan");
                // Plan mode takes plan amounts from the transfer bills' own plan rows keyed by
                // p_sourcebillentryid, summed the same way as detail rows, instead of deriving
                // them from detail totals.
                Map<Long,BigDecimal> planDisposeAmtMap = new HashMap<>(8);
                for (DynamicObject transferBill : transferBills) {
                    DynamicObjectCollection planEntries = transferBill.getDynamicObjectCollection("planentity");
                    for (DynamicObject planEntry : planEntries) {
                        final long sourceEntryId = planEntry.getLong("p_sourcebillentryid");
                        BigDecimal disposeAmt = planEntry.getBigDecimal("planpricetax");
                        planDisposeAmtMap.merge(sourceEntryId,disposeAmt,(a,b)->b.add(a));
                    }
                }

                for (DynamicObject sourceApBill : sourceApOldBills) {
                    DynamicObjectCollection detailEntries = sourceApBill.getDynamicObjectCollection("detailentry");
                    // Detail rows are adjusted exactly as in detail mode, but no disposer is
                    // called for this bill.
                    for (DynamicObject detailEntry : detailEntries) {
                        final long entryId = detailEntry.getLong("id");
                        BigDecimal disposeAmt = detailDisposeAmtMap.get(entryId);
                        if (disposeAmt == null || disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        BigDecimal curDisposeAmt = isDirect ? disposeAmt : disposeAmt.negate();
                        detailEntry.set("unlockamt",detailEntry.getBigDecimal("unlockamt").subtract(curDisposeAmt));
                        detailEntry.set("lockedamt",detailEntry.getBigDecimal("lockedamt").add(curDisposeAmt));
                    }

                    DynamicObjectCollection planEntries = sourceApBill.getDynamicObjectCollection("planentity");
                    // Each plan entry moves its own summed amount between unplanlockamt and
                    // planlockedamt, with the same sign rule as the detail rows.
                    for (DynamicObject planEntry : planEntries) {
                        final long entryId = planEntry.getLong("id");
                        BigDecimal disposeAmt = planDisposeAmtMap.get(entryId);
                        if (disposeAmt == null || disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        BigDecimal curDisposeAmt = isDirect ? disposeAmt : disposeAmt.negate();
                        planEntry.set("unplanlockamt",planEntry.getBigDecimal("unplanlockamt").subtract(curDisposeAmt));
                        planEntry.set("planlockedamt",planEntry.getBigDecimal("planlockedamt").add(curDisposeAmt));
                    }
                }
            }
            // Saves every old-version bill of the batch, including those that no transfer row
            // touched.
            SaveServiceHelper.save(sourceApOldBills.toArray(new DynamicObject[0]));
        }

        if (apBillNewMap.size() > 0) {
            logger.info("ApTransferWBFinBillServiceHelper.writeBack newdata");
            // Rebuilt from the same transfer detail rows as in the old branch, so both version
            // groups see identical per-entry totals.
            Map<Long, BigDecimal> detailDisposeAmtMap = new HashMap<>(8);
            for (DynamicObject transferBill : transferBills) {
                DynamicObjectCollection detailEntries = transferBill.getDynamicObjectCollection("detailentry");
                for (DynamicObject detailEntry : detailEntries) {
                    final long sourceEntryId = detailEntry.getLong("e_sourcebillentryid");
                    BigDecimal disposeAmt = detailEntry.getBigDecimal("e_pricetaxtotal");
                    detailDisposeAmtMap.merge(sourceEntryId,disposeAmt,(a,b)->b.add(a));
                }
            }
            Collection<DynamicObject> sourceApNewBills = apBillNewMap.values();
            long orgId = transferBills.get(0).getLong("org.id");
            int settleParam = ArApHelper.getApSettleParam(orgId);
            if (settleParam == 1) {
                logger.info("ApTransferWBFinBillServiceHelper.writeBack newdata settleparam : detail");
                // One write-backer for ap_finapbill plan entries is shared by all new-version
                // bills in the batch.
                final IFinEntryWriteBacker planEntryLockWriteBacker = WriteBackerFactory.getPlanEntryLockWriteBacker("ap_finapbill");
                for (DynamicObject sourceApBill : sourceApNewBills) {
                    DynamicObjectCollection detailEntries = sourceApBill.getDynamicObjectCollection("detailentry");
                    // Per bill, matched detail amounts are regrouped by e_splitdimensionid so each
                    // dimension's total can go to the plan entries of that same dimension.
                    Map<Long, BigDecimal> dimensionToNeedWriteBackAmtMap = new HashMap<>(8);
                    for (DynamicObject detailEntry : detailEntries) {
                        final long entryId = detailEntry.getLong("id");
                        BigDecimal disposeAmt = detailDisposeAmtMap.get(entryId);
                        if (disposeAmt == null || disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        long dimensionId = detailEntry.getLong("e_splitdimensionid");
                        dimensionToNeedWriteBackAmtMap.merge(dimensionId,disposeAmt,(a,b)->b.add(a));
                        BigDecimal curDisposeAmt = isDirect ? disposeAmt : disposeAmt.negate();
                        detailEntry.set("unlockamt",detailEntry.getBigDecimal("unlockamt").subtract(curDisposeAmt));
                        detailEntry.set("lockedamt",detailEntry.getBigDecimal("lockedamt").add(curDisposeAmt));
                    }
                    final Map<Long, List<DynamicObject>> dimensionToNeedWriteBackPlanEntriesMap = new HashMap<>(8);
                    DynamicObjectCollection planEntries = sourceApBill.getDynamicObjectCollection("planentity");
                    for (DynamicObject planEntry : planEntries) {
                        long dimensionId = planEntry.getLong("p_splitdimensionid");
                        // Plan entries whose dimension had no matched detail amount are not
                        // collected and receive nothing.
                        if (dimensionToNeedWriteBackAmtMap.get(dimensionId) == null) {
                            continue;
                        }
                        // getOrDefault hands back a fresh list the first time a dimension is seen,
                        // and the put stores it so later entries of that dimension append to the
                        // same list.
                        List<DynamicObject> writeBackEntries = dimensionToNeedWriteBackPlanEntriesMap.getOrDefault(dimensionId, new ArrayList<>(8));
                        writeBackEntries.add(planEntry);
                        dimensionToNeedWriteBackPlanEntriesMap.put(dimensionId,writeBackEntries);
                    }
                    // Example: detail rows in dimension 5 totalling 80 and two plan entries in
                    // dimension 5 lead to one call with both plan entries and 80; how the 80 is
                    // spread over them is decided by the write-backer.
                    for (Map.Entry<Long, BigDecimal> dimensionToNeedWriteBackAmt : dimensionToNeedWriteBackAmtMap.entrySet()) {
                        final Long dimensionId = dimensionToNeedWriteBackAmt.getKey();
                        final BigDecimal planDisposeAmt = dimensionToNeedWriteBackAmt.getValue();
                        final List<DynamicObject> needWriteBackEntries = dimensionToNeedWriteBackPlanEntriesMap.get(dimensionId);
                        // A dimension with detail amounts but no plan entry gets no plan
                        // write-back, even though its detail rows were already adjusted above.
                        if (needWriteBackEntries == null || needWriteBackEntries.size() == 0) {
                            continue;
                        }
                        // The matched plan entries are copied into a new collection because the
                        // write-backer takes a DynamicObjectCollection rather than a list.
                        final DynamicObjectCollection needWriteBackEntryColl = new DynamicObjectCollection();
                        needWriteBackEntryColl.addAll(needWriteBackEntries);
                        if (isDirect) {
                            // The dimension total stays positive here; the direction is chosen by
                            // calling directWriteBack or inverseWriteBack.
                            planEntryLockWriteBacker.directWriteBack(sourceApBill,needWriteBackEntryColl,planDisposeAmt);
                        }else {
                            planEntryLockWriteBacker.inverseWriteBack(sourceApBill,needWriteBackEntryColl,planDisposeAmt);
                        }
                    }
                }
            }else {
                logger.info("ApTransferWBFinBillServiceHelper.writeBack newdata settleparam : plan");
                Map<Long,BigDecimal> planDisposeAmtMap = new HashMap<>(8);
                for (DynamicObject transferBill : transferBills) {
                    DynamicObjectCollection planEntries = transferBill.getDynamicObjectCollection("planentity");
                    for (DynamicObject planEntry : planEntries) {
                        final long sourceEntryId = planEntry.getLong("p_sourcebillentryid");
                        BigDecimal disposeAmt = planEntry.getBigDecimal("planpricetax");
                        planDisposeAmtMap.merge(sourceEntryId,disposeAmt,(a,b)->b.add(a));
                    }
                }

                for (DynamicObject sourceApBill : sourceApNewBills) {
                    DynamicObjectCollection detailEntries = sourceApBill.getDynamicObjectCollection("detailentry");
                    for (DynamicObject detailEntry : detailEntries) {
                        final long entryId = detailEntry.getLong("id");
                        BigDecimal disposeAmt = detailDisposeAmtMap.get(entryId);
                        if (disposeAmt == null || disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        BigDecimal curDisposeAmt = isDirect ? disposeAmt : disposeAmt.negate();
                        detailEntry.set("unlockamt",detailEntry.getBigDecimal("unlockamt").subtract(curDisposeAmt));
                        detailEntry.set("lockedamt",detailEntry.getBigDecimal("lockedamt").add(curDisposeAmt));
                        // Only the new-version plan-mode branch also moves the amount into
                        // e_fixlockedamt, with the same sign as lockedamt.
                        detailEntry.set("e_fixlockedamt",detailEntry.getBigDecimal("e_fixlockedamt").add(curDisposeAmt));
                    }

                    DynamicObjectCollection planEntries = sourceApBill.getDynamicObjectCollection("planentity");
                    for (DynamicObject planEntry : planEntries) {
                        final long entryId = planEntry.getLong("id");
                        BigDecimal disposeAmt = planDisposeAmtMap.get(entryId);
                        if (disposeAmt == null || disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        BigDecimal curDisposeAmt = isDirect ? disposeAmt : disposeAmt.negate();
                        planEntry.set("unplanlockamt",planEntry.getBigDecimal("unplanlockamt").subtract(curDisposeAmt));
                        planEntry.set("planlockedamt",planEntry.getBigDecimal("planlockedamt").add(curDisposeAmt));
                    }
                }
            }
            // Persists all new-version bills in one save, including those whose entries matched no
            // transfer row.
            SaveServiceHelper.save(sourceApNewBills.toArray(new DynamicObject[0]));
        }
        logger.info("ApTransferWBFinBillServiceHelper.writeBack start");
    }

}
