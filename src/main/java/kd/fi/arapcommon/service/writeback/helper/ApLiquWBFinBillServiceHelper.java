/*
 * Writes the amounts settled by liquidation bills (prepayment offset against payables) back to
 * their source payable bills, either applying them (direct) or reversing them (inverse). Every
 * public overload ends in the private array-only writeBack, which splits the bills by creation
 * time against a data-upgrade time. Bills created at or before that time take the history path:
 * each source bill's unsettled amounts are totalled, the source payables are loaded, adjusted
 * through ApPlanEntryDisposer and saved. Later bills are mapped entry by entry and handed to
 * FinApLockWBServiceHelper.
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
import kd.fi.arapcommon.service.fin.ApPlanEntryDisposer;
import kd.fi.arapcommon.service.fin.EntryDisposer;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.writeback.bill.DisposerInfo;
import kd.fi.arapcommon.service.writeback.bill.FinApLockWBServiceHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 应付单预付冲应付的回写
 */
public class ApLiquWBFinBillServiceHelper {

    private static final Log logger = LogFactory.getLog(ApLiquWBFinBillServiceHelper.class);

    @Deprecated
    public static void directWriteBack(Set<Long> finApBillIds, DynamicObject[] liquidationBills) {
        writeBack(finApBillIds, liquidationBills, true);
    }

    @Deprecated
    public static void inverseWriteBack(Set<Long> finApBillIds, DynamicObject[] liquidationBills) {
        writeBack(finApBillIds, liquidationBills, false);
    }

    @Deprecated
    private static void writeBack(Set<Long> finApBillIds, DynamicObject[] liquidationBills, boolean isDirect) {
        writeBack(liquidationBills, isDirect);
    }

    /**
     * Direct mode selects saveDispose or FinApLockWBServiceHelper.directWriteBack further down;
     * inverseWriteBack passes false to select the deleting or inverse counterparts.
     */
    public static void directWriteBack(DynamicObject[] liquidationBills) {
        writeBack(liquidationBills, true);
    }

    public static void inverseWriteBack(DynamicObject[] liquidationBills) {
        writeBack(liquidationBills, false);
    }

    /**
     * Routes each liquidation bill by its createtime: with upgrade time T, a bill created exactly
     * at T goes to the history branch because compareTo returning zero satisfies the less-or-equal
     * test.
     */
    private static void writeBack(DynamicObject[] liquidationBills, boolean isDirect) {
        // 根据单据的创建时间来决定结案单的回写逻辑

        Date upgradeTime = UpgradeConfigHelper.getUpgradeTime("BIZ_V6.0.001_DataUpgrade");
        // When no upgrade time is recorded, a fixed fallback date is used so the comparison below
        // always has a bound.
        upgradeTime = upgradeTime == null ? DateUtils.parseDate("2023-10-01","yyyy-MM-dd") : upgradeTime;
        List<DynamicObject> updateBeforeBills  = new ArrayList<>(1);
        List<DynamicObject> updateAfterBills  = new ArrayList<>(liquidationBills.length);
        for (DynamicObject liquidation : liquidationBills) {
            Date billCreateTime = liquidation.getDate("createtime");

            if (billCreateTime.compareTo(upgradeTime) <= 0) {
                updateBeforeBills.add(liquidation);
            }else {
                updateAfterBills.add(liquidation);
            }
        }

        //历史的话就按照历史的逻辑
        if (updateBeforeBills.size() > 0) {
            logger.info("BIZ_V6.0.001 version execute history invalid writeback");
            Set<Long> sourceIds = new HashSet<>(64);
            // Totals per source bill: two rows pointing at source bill 100 with unsettleamt 30 and
            // 20 leave 100 mapped to 50, so the disposer is called once per bill with the combined
            // amount.
            Map<Long, BigDecimal> disposeTotalMap = new HashMap<>(8);
            for (DynamicObject liquidation : updateBeforeBills) {
                DynamicObjectCollection entry = liquidation.getDynamicObjectCollection("entryentity");
                for (DynamicObject row : entry) {
                    long sourceBillId = row.getLong("sourcebillid");
                    BigDecimal unsettleamt = row.getBigDecimal("unsettleamt");
                    BigDecimal disposeAmount = disposeTotalMap.get(sourceBillId);
                    if (disposeAmount == null) {
                        disposeAmount = unsettleamt;
                    }else {
                        disposeAmount = disposeAmount.add(unsettleamt);
                    }
                    disposeTotalMap.put(sourceBillId, disposeAmount);
                    sourceIds.add(sourceBillId);
                }
            }
            // Loads only the fields the lock write-back needs, for every source bill referenced by
            // any history row.
            String selector = String.join(",", FinApBillHandleHelper.getLockWBSelector());
            DynamicObject[] srcFinApBills = BusinessDataServiceHelper.load("ap_finapbill",selector, new QFilter[]{new QFilter("id", "in", sourceIds)});
            EntryDisposer planEntryDisposer = new ApPlanEntryDisposer();
            for (DynamicObject srcFinApBill : srcFinApBills) {
                BigDecimal disposeAmt = disposeTotalMap.get(srcFinApBill.getLong("id"));
                // A loaded bill without an accumulated amount is left untouched by the disposer.
                if (disposeAmt != null) {
                    if (isDirect) {
                        // The same positive total is passed in both directions; the direction is
                        // expressed only by choosing saveDispose or deleteDispose.
                        planEntryDisposer.saveDispose(srcFinApBill,disposeAmt);
                    }else {
                        planEntryDisposer.deleteDispose(srcFinApBill,disposeAmt);
                    }
                }
            }
            // The disposer changes stay in memory until this single save persists all loaded
            // source bills.
            SaveServiceHelper.save(srcFinApBills);
        }

        if (updateAfterBills.size() > 0) {
            logger.info("BIZ_V6.0.001 version after execute writeback");
            Set<Long> sourceIds = new HashSet<>(64);
            // Keyed by the liquidation entry id, so each row keeps its own source bill, source
            // entry and amount instead of being totalled per bill as in the history branch.
            Map<Long, DisposerInfo> liquEntryToAmtMap = new HashMap<>(8);
            for (DynamicObject liquidation : updateAfterBills) {
                DynamicObjectCollection entry = liquidation.getDynamicObjectCollection("entryentity");
                for (DynamicObject row : entry) {
                    long entryId = row.getLong("id");
                    long sourceBillId = row.getLong("sourcebillid");
                    long sourceEntryId = row.getLong("sourceentryid");
                    BigDecimal disposeAmt = row.getBigDecimal("unsettleamt");
                    liquEntryToAmtMap.put(entryId, new DisposerInfo(sourceBillId,sourceEntryId,disposeAmt));
                    sourceIds.add(sourceBillId);
                }
            }
            // Unlike the history branch, nothing is loaded or saved here; FinApLockWBServiceHelper
            // receives the source bill ids and the per-row map.
            if (isDirect) {
                FinApLockWBServiceHelper.directWriteBack(sourceIds, liquEntryToAmtMap);
            }else {
                FinApLockWBServiceHelper.inverseWriteBack(sourceIds, liquEntryToAmtMap);
            }
        }

    }
}
