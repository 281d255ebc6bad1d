/*
 * Keeps the settlement plan rows of receivable bills ("ar_finarbill", entry "planentity") in step
 * with amounts locked against them. savePlanEntry adds one in-memory row that covers the whole
 * bill. lockedPlan and the two unLockPlan methods read plan rows, split an amount across them in
 * seq order and apply the split as one batch SQL update on t_ar_finarplanentry. Locking walks rows
 * in ascending seq and unlocking walks them in descending seq. Each update adds a value to one of
 * planlockedamt and unplanlockamt and subtracts the same value from the other, so their sum per
 * row never changes.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.arapcommon.consts.DBRouteConst;

/**
 * @description:应收单计划定义
 */
public class FinArBillPlanHelper {

    /**
     * Zero amount used to start the settled and locked fields of a new row and as the bound in the
     * skip checks.
     */
    private static BigDecimal zero = BigDecimal.ZERO;

    /**
     * 新增一条结算计划行
     */
    public static void savePlanEntry(DynamicObject finBill) {
        // The new row takes the bill's full transaction amount and local-currency amount, so a
        // bill built this way has a single plan row for everything.
        BigDecimal sumAmount = finBill.getBigDecimal("recamount");
        BigDecimal sumAmtLoc = finBill.getBigDecimal("reclocalamt");
        DynamicObjectCollection newPlanEntry = finBill.getDynamicObjectCollection("planentity");
        // Creating the row from the collection's own type gives it all plan-entry properties
        // before they are set.
        DynamicObject newPlanRow = new DynamicObject(newPlanEntry.getDynamicObjectType());
        newPlanRow.set("planduedate", finBill.getDate("duedate"));
        newPlanRow.set("planpricetax", sumAmount);
        newPlanRow.set("planpricetaxloc", sumAmtLoc);
        // Unsettled and unlocked amounts start at the full amount and settled and locked start at
        // zero, so settled + unsettled and locked + unlocked each equal planpricetax.
        newPlanRow.set("unplansettleamt", sumAmount);
        newPlanRow.set("unplansettlelocamt", sumAmtLoc);
        newPlanRow.set("plansettledamt", zero);
        newPlanRow.set("plansettledlocamt", zero);
        newPlanRow.set("unplanlockamt", sumAmount);
        newPlanRow.set("planlockedamt", zero);
        // Seq is the count before adding plus one, e.g. two existing rows give seq 3; this assumes
        // the existing rows are numbered 1..n.
        newPlanRow.set("seq", newPlanEntry.size() + 1);
        newPlanEntry.add(newPlanRow);
    }

    /**
     * 按顺序每次修改一笔，若金额超出则继续修改
     *
     * @param srcBillId
     * @param lockedAmt
     */
    public static void lockedPlan(Long srcBillId, BigDecimal lockedAmt) {
        // The query flattens the bill so that each result row is one plan entry.
        String selector = "id,planentity.id,planentity.planlockedamt,planentity.unplanlockamt";
        QFilter filter = new QFilter("id", "=", srcBillId);
        // Only rows with something left to lock are read, ordered so the earliest rows fill first.
        filter.and("planentity.unplanlockamt", ">", zero);
        DynamicObjectCollection plans = QueryServiceHelper.query("ar_finarbill", selector, new QFilter[]{filter}, "planentity.seq asc");
        if (plans.size() < 1) {
            return;
        }
        List<Object[]> paramList = new ArrayList<>();
        // Every row updated in this call gets the same modifier and time stamp.
        long modifierId = RequestContext.get().getCurrUserId();
        Date modifyTime = Date.from(Instant.now());
        for (DynamicObject plan : plans) {
            BigDecimal unPlanLockAmt = plan.getBigDecimal("planentity.unplanlockamt");
            if (zero.compareTo(unPlanLockAmt) >= 0) {
                continue;
            }
            // Example: lockedAmt 150 over rows with 100 and 80 unlocked: the first row locks 100
            // and 50 remains, then the second row locks 50 and the loop stops. Any amount beyond
            // the total of all rows is dropped without error.
            if (lockedAmt.compareTo(unPlanLockAmt) <= 0) {
                // Parameter order matches the placeholders: locked increase, unlocked decrease,
                // modifier, time, entry id.
                paramList.add(new Object[]{lockedAmt, lockedAmt, modifierId, modifyTime, plan.getLong("planentity.id")});
                break;
            } else {
                paramList.add(new Object[]{unPlanLockAmt, unPlanLockAmt, modifierId, modifyTime, plan.getLong("planentity.id")});
                lockedAmt = lockedAmt.subtract(unPlanLockAmt);
            }
        }
        String sql = "update t_ar_finarplanentry set fplanlockedamt = fplanlockedamt+?,"
                + "funplanlockamt = funplanlockamt-?,fmodifierid = ?,fmodifytime = ? where fentryid=?";
        DB.executeBatch(DBRouteConst.AP, sql, paramList);
    }

    /**
     * 按顺序倒序还原,已锁定的金额
     *
     * @param srcEntryId
     * @param unLockAmt
     */
    @Deprecated
    public static void unLockPlan(Object srcEntryId, BigDecimal unLockAmt) {
        //查询是否零开单
        QFilter qf = new QFilter("entry.id", "=", srcEntryId);
        // A zero bill is one that contains this entry and has a total recamount of zero.
        qf.and("recamount", "=", BigDecimal.ZERO);
        boolean isZeroBill = QueryServiceHelper.exists("ar_finarbill", new QFilter[]{qf});

        String selector = "id,planentity.id,planentity.planlockedamt,planentity.unplanlockamt";
        QFilter planFilter = new QFilter("entry.id", "=", srcEntryId);
        // Descending seq releases the latest rows first, which reverses the fill order of
        // lockedPlan.
        DynamicObjectCollection plans = QueryServiceHelper.query("ar_finarbill", selector, new QFilter[]{planFilter},
                "planentity.seq desc");
        List<Object[]> paramList = new ArrayList<>();
        long modifierId = RequestContext.get().getCurrUserId();
        Date modifyTime = Date.from(Instant.now());
        for (DynamicObject plan : plans) {
            if (isZeroBill) {
                // On a zero bill every plan row receives the full unLockAmt, with no splitting and
                // no stop.
                paramList.add(new Object[]{unLockAmt, unLockAmt, modifierId, modifyTime, plan.getLong("planentity.id")});
                continue;
            }
            BigDecimal planLockedAmt = plan.getBigDecimal("planentity.planlockedamt");
            if (zero.compareTo(planLockedAmt) >= 0) {
                continue;
            }
            // Example: unLockAmt 70 over locked rows of 50 then 40: the first row releases 50, and
            // the remaining 20 is released from the second.
            if (unLockAmt.compareTo(planLockedAmt) <= 0) {
                paramList.add(new Object[]{unLockAmt, unLockAmt, modifierId, modifyTime, plan.getLong("planentity.id")});
                break;
            } else {
                paramList.add(new Object[]{planLockedAmt, planLockedAmt, modifierId, modifyTime, plan.getLong("planentity.id")});
                unLockAmt = unLockAmt.subtract(planLockedAmt);
            }
        }
        String sql = "update t_ar_finarplanentry set fplanlockedamt = fplanlockedamt-?,"
                + "funplanlockamt = funplanlockamt+?,fmodifierid = ?,fmodifytime = ? where fentryid=?";
        // The batch runs only if at least one row had a locked amount to release.
        if (!paramList.isEmpty()) {
            DB.executeBatch(DBRouteConst.AP, sql, paramList);
        }
    }



    /**
     * 按顺序倒序还原,已锁定的金额
     *
     * @param sourceBillId
     * @param srcEntryId
     * @param unLockAmt
     */
    public static void unLockPlan(long sourceBillId, Object srcEntryId, BigDecimal unLockAmt) {
        //查询是否零开单
        QFilter qf = new QFilter("id", "=", sourceBillId);
        // Unlike the deprecated variant, both lookups are limited to the given bill id as well as
        // the entry id.
        qf.and(new QFilter("entry.id", "=", srcEntryId));
        qf.and("recamount", "=", BigDecimal.ZERO);
        boolean isZeroBill = QueryServiceHelper.exists("ar_finarbill", new QFilter[]{qf});

        // planpricetax is read to learn each row's sign, which decides what counts as a locked
        // amount on that row.
        String selector = "id,planentity.id,planentity.planlockedamt,planentity.unplanlockamt,planentity.planpricetax";
        QFilter planFilter = new QFilter("id", "=", sourceBillId);
        planFilter.and(new QFilter("entry.id", "=", srcEntryId));
        DynamicObjectCollection plans = QueryServiceHelper.query("ar_finarbill", selector, new QFilter[]{planFilter},
                "planentity.seq desc");
        List<Object[]> paramList = new ArrayList<>();
        long modifierId = RequestContext.get().getCurrUserId();
        Date modifyTime = Date.from(Instant.now());
        for (DynamicObject plan : plans) {
            if (isZeroBill) {
                paramList.add(new Object[]{unLockAmt, unLockAmt, modifierId, modifyTime, plan.getLong("planentity.id"), sourceBillId});
                continue;
            }
            BigDecimal planPriceTax = plan.getBigDecimal("planentity.planpricetax");
            BigDecimal planLockedAmt = plan.getBigDecimal("planentity.planlockedamt");
            // Rows are skipped when their amount is zero or when their locked amount does not
            // match their sign: a positive row needs a positive locked amount and a negative row
            // needs a negative one.
            if (planPriceTax.signum() == 0 || (planPriceTax.signum() > 0 && planLockedAmt.signum() <= 0) || (planPriceTax.signum() < 0 && planLockedAmt.signum() >= 0)) {
                continue;
            }
            // This comparison uses absolute values, so on negative rows the amount passed in
            // must already be negative for the split to work.
            if (unLockAmt.abs().compareTo(planLockedAmt.abs()) <= 0) {
                // The sixth parameter fills "fid = ?", so each update also matches the bill id.
                paramList.add(new Object[]{unLockAmt, unLockAmt, modifierId, modifyTime, plan.getLong("planentity.id"), sourceBillId});
                break;
            } else {
                paramList.add(new Object[]{planLockedAmt, planLockedAmt, modifierId, modifyTime, plan.getLong("planentity.id"), sourceBillId});
                // Example on negative rows: unLockAmt -70 over locked -50 then -40: 70 > 50
                // releases -50 and leaves -70 - (-50) = -20, then 20 <= 40 releases -20.
                unLockAmt = unLockAmt.subtract(planLockedAmt);
            }
        }
        // The sharding hint on t_ar_finarplan with fid = sourceBillId is active while the batch
        // runs, and try-with-resources closes it when the block exits, even if the update throws.
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet(
                "t_ar_finarplan",
                new HintCondition[]{new HintCondition("fid", FilterType.eq, sourceBillId)})) {
            String sql = "update t_ar_finarplanentry set fplanlockedamt = fplanlockedamt-?,"
                    + "funplanlockamt = funplanlockamt+?,fmodifierid = ?,fmodifytime = ? where fentryid=? and fid = ?";
            if (!paramList.isEmpty()) {
                DB.executeBatch(DBRouteConst.AP, sql, paramList);
            }
        }
    }
}
