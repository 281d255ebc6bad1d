/*
 * Writes lock information back to receivable bills from receivable liquidation bills, forward or
 * inverse depending on isDirect. Every public entry point ends in writeBack(bills, isDirect),
 * which splits the bills by create time against a data upgrade time. Bills created up to that time
 * are summed per source receivable bill, applied to that bill's plan entries through
 * ArPlanEntryDisposer, and saved. Later bills are passed entry by entry, with their source bill
 * and entry ids, to FinArLockWBServiceHelper. The deprecated overloads take a set of receivable
 * ids that is discarded.
 */
package kd.fi.arapcommon.service.writeback.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.UpgradeConfigHelper;
import kd.fi.arapcommon.service.fin.ArPlanEntryDisposer;
import kd.fi.arapcommon.service.fin.EntryDisposer;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.writeback.bill.DisposerInfo;
import kd.fi.arapcommon.service.writeback.bill.FinArLockWBServiceHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 应收核销单锁定回写服务
 * */
public class ArLiquWBFinBillServiceHelper {

    private static final Log logger = LogFactory.getLog(ArLiquWBFinBillServiceHelper.class);

    /**
     * 正向回写服务
     * @deprecated finArBillIds 不再使用，请使用 {@link #directWriteBack(DynamicObject[])}
     * @param finArBillIds     需回写的应收单id
     * @param liquidationBills 需回写的应收核销单
     */
    @Deprecated
    public static void directWriteBack(Set<Long> finArBillIds, DynamicObject[] liquidationBills) {
        writeBack(finArBillIds, liquidationBills, Boolean.TRUE);
    }

    /**
     * 逆向回写服务
     * @deprecated finArBillIds 不再使用，请使用 {@link #inverseWriteBack(DynamicObject[])}
     * @param finArBillIds     需回写的应收单id
     * @param liquidationBills 需回写的应收核销单
     */
    @Deprecated
    public static void inverseWriteBack(Set<Long> finArBillIds, DynamicObject[] liquidationBills) {
        writeBack(finArBillIds, liquidationBills, Boolean.FALSE);
    }

    /**
     * @deprecated finArBillIds 不再使用，直接委托给 writeBack(liquidationBills, isDirect)
     */
    @Deprecated
    private static void writeBack(Set<Long> finArBillIds, DynamicObject[] liquidationBills, boolean isDirect) {
        // The id set is dropped; the source bills are always derived from the liquidation entries
        // instead.
        writeBack(liquidationBills, isDirect);
    }

    /**
     * 正向回写服务
     *
     * @param liquidationBills 需回写的应收核销单
     */
    public static void directWriteBack(DynamicObject[] liquidationBills) {
        writeBack(liquidationBills, Boolean.TRUE);
    }

    /**
     * 逆向回写服务
     *
     * @param liquidationBills 需回写的应收核销单
     */
    public static void inverseWriteBack(DynamicObject[] liquidationBills) {
        writeBack(liquidationBills, Boolean.FALSE);
    }

    /**
     * @param liquidationBills 需回写的应收核销单
     * @param isDirect         是否为正向回写
     */
    private static void writeBack(DynamicObject[] liquidationBills, boolean isDirect) {
        // BIZ_V6.0.001数据升级时间
        Date upgradeTime = UpgradeConfigHelper.getUpgradeTime("BIZ_V6.0.001_DataUpgrade");
        // Without a stored upgrade time, a fixed default cutoff is parsed so the split below
        // always has a date to compare against.
        if (upgradeTime == null) {
            // 没有升级配置时，使用默认时间
            upgradeTime = DateUtils.parseDate("2023-10-01","yyyy-MM-dd");
        }

        // 按创建时间是否晚于数据升级时间，区分旧单据与新单据
        List<DynamicObject> updateBeforeBills = new ArrayList<>(1), updateAfterBills = new ArrayList<>(liquidationBills.length);
        for (DynamicObject liquidation : liquidationBills) {
            Date billCreateTime = liquidation.getDate("createtime");
            // A bill created exactly at the cutoff counts as an old bill.
            if (billCreateTime.compareTo(upgradeTime) <= 0) {
                updateBeforeBills.add(liquidation);
            } else {
                updateAfterBills.add(liquidation);
            }
        }

        if (updateBeforeBills.size() > 0) {
            logger.info("BIZ_V6.0.001 version execute history invalid writeback");
            // 一、 升级前创建的核销单：按应收单汇总未结算金额，直接处理应收单计划行
            Set<Long> sourceIds = new HashSet<>(64);
            Map<Long, BigDecimal> disposeTotalMap = new HashMap<>(8);
            for (DynamicObject liquidation : updateBeforeBills) {
                DynamicObjectCollection entry = liquidation.getDynamicObjectCollection("entryentity");
                for (DynamicObject row : entry) {
                    long sourceBillId = row.getLong("sourcebillid");
                    BigDecimal unsettleamt = row.getBigDecimal("unsettleamt");

                    // Sums unsettleamt per source receivable bill, e.g. two rows of 30 and 20 on
                    // bill 5 give 50 for bill 5; entry-level detail is not kept on this path.
                    BigDecimal disposeAmount = disposeTotalMap.get(sourceBillId);
                    if (disposeAmount == null) {
                        disposeAmount = unsettleamt;
                    } else {
                        disposeAmount = disposeAmount.add(unsettleamt);
                    }

                    disposeTotalMap.put(sourceBillId, disposeAmount);
                    sourceIds.add(sourceBillId);
                }
            }

            // Loads only the fields in the lock write-back selector, for all referenced receivable
            // bills in one query.
            String selector = String.join(",", FinArBillHandleHelper.getLockWBSelector());
            DynamicObject[] srcFinArBills = BusinessDataServiceHelper.load("ar_finarbill", selector,
                    new QFilter[]{new QFilter("id", "in", sourceIds)});
            EntryDisposer planEntryDisposer = new ArPlanEntryDisposer();
            for (DynamicObject srcFinArBill : srcFinArBills) {
                BigDecimal disposeAmt = disposeTotalMap.get(srcFinArBill.getLong("id"));
                if(disposeAmt != null) {
                    // The same positive total goes to saveDispose for forward and to deleteDispose
                    // for inverse write-back; the disposer changes the loaded bill objects.
                    if (isDirect) {
                        planEntryDisposer.saveDispose(srcFinArBill, disposeAmt);
                    } else {
                        planEntryDisposer.deleteDispose(srcFinArBill, disposeAmt);
                    }
                }
            }

            // Persists all loaded receivable bills in one call; without it the plan-entry changes
            // made above would stay in memory only.
            SaveServiceHelper.save(srcFinArBills);
        }

        if (updateAfterBills.size() > 0) {
            // 二、 升级后创建的核销单：按核销单分录对应的应收单及分录回写锁定信息
            logger.info("BIZ_V6.0.001 version after execute writeback");

            Set<Long> sourceIds = new HashSet<>(64);
            Map<Long, DisposerInfo> liquEntryToAmtMap = new HashMap<>(8);
            for (DynamicObject liquidation : updateAfterBills) {
                DynamicObjectCollection entry = liquidation.getDynamicObjectCollection("entryentity");
                for (DynamicObject row : entry) {
                    long entryId = row.getLong("id");
                    long sourceBillId = row.getLong("sourcebillid");
                    long sourceEntryId = row.getLong("sourceentryid");
                    BigDecimal disposeAmt = row.getBigDecimal("unsettleamt");
                    // Keyed by liquidation entry id and carrying the source entry id, so the
                    // helper can target a specific receivable entry; the amount is passed with its
                    // sign unchanged.
                    liquEntryToAmtMap.put(entryId, new DisposerInfo(sourceBillId, sourceEntryId, disposeAmt));

                    sourceIds.add(sourceBillId);
                }
            }

            if (isDirect) {
                FinArLockWBServiceHelper.directWriteBack(sourceIds, liquEntryToAmtMap);
            } else {
                FinArLockWBServiceHelper.inverseWriteBack(sourceIds, liquEntryToAmtMap);
            }
        }
    }
}
