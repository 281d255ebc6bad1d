/*
 * Writes the entry amounts of generated receivable-transfer bills back into the locked and
 * unlocked fields of their source receivable bills, then saves those source bills. Source bills
 * are first split by settle version; each group gets its own pass and its own save. In each pass
 * the transfer bills' detail rows are summed per source detail-entry id, and the organization's
 * settle parameter decides how plan rows follow. Either the plan side is driven from the detail
 * totals, through a plan-entry disposer for older bills or per split dimension through a plan
 * write-backer for newer ones, or the plan side is driven from the transfer bills' own plan rows
 * matched by source entry id.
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
import kd.fi.arapcommon.service.fin.ArPlanEntryDisposer;
import kd.fi.arapcommon.service.fin.EntryDisposer;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.service.writeback.WriteBackerFactory;
import kd.fi.arapcommon.service.writeback.decorate.IFinEntryWriteBacker;

/**
 * 应收转应收方案 财务应收单回写相关
 */
public class ArTransferWBFinBillServiceHelper {

    private static final Log logger = LogFactory.getLog(ArTransferWBFinBillServiceHelper.class);

    /**
     * 正向回写来源财务应收单的锁定金额
     * @param sourceFinBills 来源财务应收单
     * @param transferBills 生成的转应收单
     */
    public static void directWriteBack(DynamicObject[] sourceFinBills, List<DynamicObject> transferBills) {
        // Forward: amounts move from unlocked to locked on the source bills' detail and plan rows.
        writeBack(sourceFinBills, transferBills, true);
    }

    /**
     * 转应收删除时 反向回写来源财务应收单的锁定金额
     * @param sourceFinBills 来源财务应收单
     * @param transferBills 生成的转应收单
     */
    public static void inverseWriteBack(DynamicObject[] sourceFinBills, List<DynamicObject> transferBills) {
        // Reverse: the same amounts are negated, moving them back from locked to unlocked.
        writeBack(sourceFinBills, transferBills, false);
    }

    /**
     * 回写明细分录、计划分录的锁定相关金额，并保存来源单据
     *
     * @param sourceFinBills 财务应收单数据
     * @param transferBills 生成的转应收单据
     * @param isDirect 是否正向回写
     */
    public static void writeBack(DynamicObject[] sourceFinBills, List<DynamicObject> transferBills, boolean isDirect) {
        logger.info("ArTransferWBFinBillServiceHelper.writeBack start");
        // With no transfer bills or no source bills there is nothing to match, so the method
        // returns before logging any version branch and before any save.
        if (transferBills.size() == 0 || sourceFinBills.length == 0) {
            return;
        }
        // 新老版本
        Map<Long,DynamicObject> arBillOldMap = new HashMap<>(8);
        Map<Long,DynamicObject> arBillNewMap = new HashMap<>(8);
        for (DynamicObject arBill : sourceFinBills) {
            // Each source bill is routed by its own settle version, so one call may update and
            // save both an old-version group and a new-version group.
            boolean isOldVersion = SettleVersionServiceHelper.isOldVersion(arBill);
            if (isOldVersion) {
                // Keyed by bill id, so a source bill passed twice is kept once and its entries are
                // updated once.
                arBillOldMap.put(arBill.getLong("id"), arBill);
            } else {
                arBillNewMap.put(arBill.getLong("id"), arBill);
            }
        }

        if (arBillOldMap.size() > 0) {
            logger.info("ArTransferWBFinBillServiceHelper.writeBack olddata");
            // 来源应收明细分录ID {来源分录id - 锁定回写金额}
            Map<Long, BigDecimal> detailDisposeAmtMap = new HashMap<>(8);
            // Transfer detail rows that point at the same source detail entry are summed; rows
            // with e_srcentryid 1001 and e_recamount 40 and 60 give 1001 mapped to 100.
            for (DynamicObject transferBill : transferBills) {
                DynamicObjectCollection detailEntries = transferBill.getDynamicObjectCollection("entry");
                for (DynamicObject detailEntry : detailEntries) {
                    // 来源分录id
                    long sourceEntryId = detailEntry.getLong("e_srcentryid");
                    // 来源取应收基本金额
                    BigDecimal disposeAmt = detailEntry.getBigDecimal("e_recamount");
                    detailDisposeAmtMap.merge(sourceEntryId, disposeAmt, (a, b) -> b.add(a));
                }
            }

            Collection<DynamicObject> sourceArOldBills = arBillOldMap.values();
            // 校验结算参数 是否为明细维度
            long orgId = transferBills.get(0).getLong("org.id");
            // The settle parameter comes from the first transfer bill's organization and is
            // applied to every old-version source bill in this call.
            int settleParam = ArApHelper.getArSettleParam(orgId);

            if (1 == settleParam) {
                logger.info("ArTransferWBFinBillServiceHelper.writeBack olddata settleparam : detail");
                // One disposer instance serves every old-version source bill in the loop.
                EntryDisposer planEntryDisposer = new ArPlanEntryDisposer();

                for (DynamicObject sourceArBill : sourceArOldBills) {
                    // Reset for each source bill so that a bill's plan rows receive only the total
                    // of its own matched detail rows.
                    BigDecimal planDisposeAmt = BigDecimal.ZERO;
                    DynamicObjectCollection detailEntries = sourceArBill.getDynamicObjectCollection("entry");
                    // 明细
                    for (DynamicObject detailEntry : detailEntries) {
                        long entryId = detailEntry.getLong("id");
                        // A source detail row with no matching transfer row, or with a zero sum,
                        // is left unchanged and adds nothing to the plan total.
                        BigDecimal disposeAmt = detailDisposeAmtMap.get(entryId);
                        if (null == disposeAmt || disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        // 累计计划回写金额
                        planDisposeAmt = planDisposeAmt.add(disposeAmt);
                        // The plan total stays unsigned; the sign is applied only to the detail
                        // fields here and, on the plan side, by the choice of disposer method.
                        BigDecimal curDisposeAmt = isDirect ? disposeAmt : disposeAmt.negate();
                        detailEntry.set("e_unlockamt", detailEntry.getBigDecimal("e_unlockamt").subtract(curDisposeAmt));
                        detailEntry.set("e_lockedamt", detailEntry.getBigDecimal("e_lockedamt").add(curDisposeAmt));
                    }
                    // 计划回写
                    if (isDirect) {
                        // Called for every old-version bill even when none of its detail rows
                        // matched, in which case the amount passed is zero.
                        planEntryDisposer.saveDispose(sourceArBill, planDisposeAmt);
                    } else {
                        planEntryDisposer.deleteDispose(sourceArBill, planDisposeAmt);
                    }
                }

            } else {
                logger.info("ArTransferWBFinBillServiceHelper.writeBack olddata settleparam : plan");
                // Plan-driven branch: transfer plan rows are summed by p_sourcebillentryid using
                // planpricetax, and this map is later matched against source plan-row ids.
                Map<Long, BigDecimal> planDisposeAmtMap = new HashMap<>(8);
                for (DynamicObject transferBill : transferBills) {
                    // 处理计划
                    DynamicObjectCollection planEntries = transferBill.getDynamicObjectCollection("planentity");
                    for (DynamicObject planEntry : planEntries) {
                        // 来源分录id
                        long sourceEntryId = planEntry.getLong("p_sourcebillentryid");
                        // 来源取价税合计
                        BigDecimal disposeAmt = planEntry.getBigDecimal("planpricetax");
                        planDisposeAmtMap.merge(sourceEntryId, disposeAmt, (a, b) -> b.add(a));
                    }
                }

                // Detail rows and plan rows are updated independently here, each from its own map,
                // with no split-dimension grouping.
                for (DynamicObject sourceArBill : sourceArOldBills) {
                    // 处理明细
                    DynamicObjectCollection detailEntries = sourceArBill.getDynamicObjectCollection("entry");
                    for (DynamicObject detailEntry : detailEntries) {
                        long entryId = detailEntry.getLong("id");
                        BigDecimal disposeAmt = detailDisposeAmtMap.get(entryId);
                        if (null == disposeAmt || disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        BigDecimal curDisposeAmt = isDirect ? disposeAmt : disposeAmt.negate();
                        detailEntry.set("e_unlockamt", detailEntry.getBigDecimal("e_unlockamt").subtract(curDisposeAmt));
                        detailEntry.set("e_lockedamt", detailEntry.getBigDecimal("e_lockedamt").add(curDisposeAmt));
                    }
                    // 处理计划
                    DynamicObjectCollection planEntries = sourceArBill.getDynamicObjectCollection("planentity");
                    for (DynamicObject planEntry : planEntries) {
                        long entryId = planEntry.getLong("id");
                        // A source plan row with no matching transfer plan row, or with a zero
                        // sum, keeps its amounts.
                        BigDecimal disposeAmt = planDisposeAmtMap.get(entryId);
                        if (null == disposeAmt || disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        BigDecimal curDisposeAmt = isDirect ? disposeAmt : disposeAmt.negate();
                        planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt").subtract(curDisposeAmt));
                        planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt").add(curDisposeAmt));
                    }
                }
            }

            // 保存
            SaveServiceHelper.save(sourceArOldBills.toArray(new DynamicObject[0]));
        }

        // By this point the old-version bills have already been saved; the new-version group is
        // processed and saved on its own.
        if (arBillNewMap.size() > 0) {
            logger.info("ArTransferWBFinBillServiceHelper.writeBack newdata");
            // 来源应收明细分录ID {来源分录id - 锁定回写金额}
            Map<Long, BigDecimal> detailDisposeAmtMap = new HashMap<>(8);
            // The detail map is built the same way as in the old-version pass, from every transfer
            // bill, and is matched only against new-version source rows.
            for (DynamicObject transferBill : transferBills) {
                DynamicObjectCollection detailEntries = transferBill.getDynamicObjectCollection("entry");
                for (DynamicObject detailEntry : detailEntries) {
                    // 来源分录id
                    long sourceEntryId = detailEntry.getLong("e_srcentryid");
                    // 来源取应收基本金额
                    BigDecimal disposeAmt = detailEntry.getBigDecimal("e_recamount");
                    detailDisposeAmtMap.merge(sourceEntryId, disposeAmt, (a, b) -> b.add(a));
                }
            }

            Collection<DynamicObject> sourceArNewBills = arBillNewMap.values();
            // 校验结算参数 是否为明细维度
            long orgId = transferBills.get(0).getLong("org.id");
            // As in the old pass, the first transfer bill's organization decides the branch for
            // all new-version source bills.
            int settleParam = ArApHelper.getArSettleParam(orgId);

            if (1 == settleParam) {
                logger.info("ArTransferWBFinBillServiceHelper.writeBack newdata settleparam : detail");
                // Detail-driven branch for new-version bills: detail amounts are totalled per
                // split dimension, and each total is spread by the plan lock write-backer over
                // that bill's plan rows of the same dimension.
                IFinEntryWriteBacker planEntryLockWriteBacker = WriteBackerFactory.getPlanEntryLockWriteBacker("ar_finarbill");

                for (DynamicObject sourceArBill : sourceArNewBills) {
                    // 处理明细
                    DynamicObjectCollection detailEntries = sourceArBill.getDynamicObjectCollection("entry");
                    // Created per source bill, so dimension totals never mix amounts from
                    // different source bills.
                    Map<Long, BigDecimal> dimensionToNeedWriteBackAmtMap = new HashMap<>(8);
                    for (DynamicObject detailEntry : detailEntries) {
                        long entryId = detailEntry.getLong("id");
                        BigDecimal disposeAmt = detailDisposeAmtMap.get(entryId);
                        if (null == disposeAmt || disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        long dimensionId = detailEntry.getLong("e_splitdimensionid");
                        // Unsigned sum per dimension; detail rows of dimension 7 matched with 25
                        // and 15 leave 7 mapped to 40 for the plan write-back.
                        dimensionToNeedWriteBackAmtMap.merge(dimensionId, disposeAmt, (a, b) -> b.add(a));

                        BigDecimal curDisposeAmt = isDirect ? disposeAmt : disposeAmt.negate();
                        detailEntry.set("e_unlockamt", detailEntry.getBigDecimal("e_unlockamt").subtract(curDisposeAmt));
                        detailEntry.set("e_lockedamt", detailEntry.getBigDecimal("e_lockedamt").add(curDisposeAmt));
                    }

                    // 处理计划
                    Map<Long, List<DynamicObject>> dimensionToNeedWriteBackPlanEntriesMap = new HashMap<>(8);
                    DynamicObjectCollection planEntries = sourceArBill.getDynamicObjectCollection("planentity");
                    // Only plan rows whose dimension received a non-zero detail amount are grouped
                    // for the write-back.
                    for (DynamicObject planEntry : planEntries) {
                        long dimensionId = planEntry.getLong("p_splitdimensionid");
                        if (null == dimensionToNeedWriteBackAmtMap.get(dimensionId)) {
                            continue;
                        }
                        List<DynamicObject> writeBackEntries = dimensionToNeedWriteBackPlanEntriesMap.getOrDefault(dimensionId, new ArrayList<>(8));
                        writeBackEntries.add(planEntry);
                        dimensionToNeedWriteBackPlanEntriesMap.put(dimensionId, writeBackEntries);
                    }
                    for (Map.Entry<Long, BigDecimal> dimensionToNeedWriteBackAmt : dimensionToNeedWriteBackAmtMap.entrySet()) {
                        Long dimensionId = dimensionToNeedWriteBackAmt.getKey();
                        BigDecimal planDisposeAmt = dimensionToNeedWriteBackAmt.getValue();
                        List<DynamicObject> needWriteBackEntries = dimensionToNeedWriteBackPlanEntriesMap.get(dimensionId);
                        // A dimension with detail amounts but no plan rows on this bill is
                        // skipped, so that amount reaches no plan row.
                        if (needWriteBackEntries == null || needWriteBackEntries.size() == 0) {
                            continue;
                        }
                        DynamicObjectCollection needWriteBackEntryColl = new DynamicObjectCollection();
                        needWriteBackEntryColl.addAll(needWriteBackEntries);
                        // directWriteBack or inverseWriteBack receives the unsigned dimension
                        // total; the method chosen decides the direction.
                        if (isDirect) {
                            planEntryLockWriteBacker.directWriteBack(sourceArBill, needWriteBackEntryColl, planDisposeAmt);
                        } else {
                            planEntryLockWriteBacker.inverseWriteBack(sourceArBill, needWriteBackEntryColl, planDisposeAmt);
                        }
                    }
                }
            } else {
                logger.info("ArTransferWBFinBillServiceHelper.writeBack newdata settleparam : plan");
                // Plan-driven branch for new-version bills: plan sums keyed by source plan-entry
                // id, built from planpricetax as in the old-version pass.
                Map<Long, BigDecimal> planDisposeAmtMap = new HashMap<>(8);
                for (DynamicObject transferBill : transferBills) {
                    // 处理计划
                    DynamicObjectCollection planEntries = transferBill.getDynamicObjectCollection("planentity");
                    for (DynamicObject planEntry : planEntries) {
                        // 来源分录id
                        long sourceEntryId = planEntry.getLong("p_sourcebillentryid");
                        // 来源取价税合计
                        BigDecimal disposeAmt = planEntry.getBigDecimal("planpricetax");
                        planDisposeAmtMap.merge(sourceEntryId, disposeAmt, (a, b) -> b.add(a));
                    }
                }

                for (DynamicObject sourceArBill : sourceArNewBills) {
                    // 处理明细
                    DynamicObjectCollection detailEntries = sourceArBill.getDynamicObjectCollection("entry");
                    for (DynamicObject detailEntry : detailEntries) {
                        long entryId = detailEntry.getLong("id");
                        BigDecimal disposeAmt = detailDisposeAmtMap.get(entryId);
                        if (null == disposeAmt || disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        BigDecimal curDisposeAmt = isDirect ? disposeAmt : disposeAmt.negate();
                        detailEntry.set("e_unlockamt", detailEntry.getBigDecimal("e_unlockamt").subtract(curDisposeAmt));
                        detailEntry.set("e_lockedamt", detailEntry.getBigDecimal("e_lockedamt").add(curDisposeAmt));
                        // Only this new-version, plan-driven branch also moves e_fixlockedamt by
                        // the same signed amount as e_lockedamt.
                        detailEntry.set("e_fixlockedamt", detailEntry.getBigDecimal("e_fixlockedamt").add(curDisposeAmt));
                    }
                    // 处理计划
                    DynamicObjectCollection planEntries = sourceArBill.getDynamicObjectCollection("planentity");
                    for (DynamicObject planEntry : planEntries) {
                        long entryId = planEntry.getLong("id");
                        BigDecimal disposeAmt = planDisposeAmtMap.get(entryId);
                        if (null == disposeAmt || disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        // A plan share of 50 forward lowers unplanlockamt by 50 and raises
                        // planlockedamt by 50; reverse undoes both.
                        BigDecimal curDisposeAmt = isDirect ? disposeAmt : disposeAmt.negate();
                        planEntry.set("unplanlockamt", planEntry.getBigDecimal("unplanlockamt").subtract(curDisposeAmt));
                        planEntry.set("planlockedamt", planEntry.getBigDecimal("planlockedamt").add(curDisposeAmt));
                    }
                }
            }

            // 保存
            SaveServiceHelper.save(sourceArNewBills.toArray(new DynamicObject[0]));
        }
        logger.info("ArTransferWBFinBillServiceHelper.writeBack start");
    }

}
