/*
 * Validates the lock and settlement amount fields of receivable bills (ar_finarbill) at three
 * levels: the header, each material detail row in "entry", and each plan row in "planentity". The
 * id-set entry point loads only the fields the checks need and looks up a settlement parameter per
 * organization. It then hands each bill to the two-argument overload, which picks detail-row or
 * plan-row checks from that parameter and runs header and cross-sum checks only for some
 * settlement statuses. The one-argument overload runs every check on every bill, and each single
 * comparison goes to AmountCompareHelper.compare with the bill number and a localized message.
 */
package kd.fi.arapcommon.check.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * Stateless helper: every method is static and shares nothing between calls except the per-call
 * parameter cache built in the id-set overload.
 */
public class FinArBillCheckHelper {

    /**
     * 按应收单id加载单据，按组织的结算参数校验锁定/结算字段
     *
     * @param ids 应收单id
     */
    public static void checkLockAndSettleField(Set<Long> ids) {
        // A null or empty id set returns at once, without loading anything.
        if (ObjectUtils.isEmpty(ids)) {
            return;
        }
        // The field list is limited to what the checks read, plus billno for the messages and org
        // for the parameter lookup, so a new check that reads another field needs that field added
        // here too.
        DynamicObject[] bills = BusinessDataServiceHelper.load("ar_finarbill",
                "billno,org,recamount,unsettleamount,settleamount,settlestatus," +
                        "e_recamount,e_lockedamt,e_unlockamt,e_settledamt,e_unsettleamt," +
                        "planpricetax,planlockedamt,unplanlockamt,plansettledamt,unplansettleamt",
                new QFilter[]{new QFilter("id", "in", ids)});
        // If no bill matches the ids, there is nothing to validate.
        if (ObjectUtils.isEmpty(bills)) {
            return;
        }
        // Caches the settlement parameter by organization id, so bills from the same org cost one
        // ArApHelper lookup; the map lives only for this call.
        Map<Long, Integer> arSettleParamMap = new HashMap<>(8);
        for (DynamicObject bill : bills) {
            Long orgId = bill.getLong("org.id");
            int arSettleParam = 0;
            // An org not yet in the map returns null here, which triggers the lookup and stores
            // the result; for example, three bills from one org and one from another cause two
            // lookups.
            if (ObjectUtils.isEmpty(arSettleParamMap.get(orgId))) {
                arSettleParam = ArApHelper.getArSettleParam(orgId);
                arSettleParamMap.put(orgId, arSettleParam);
            } else {
                arSettleParam = arSettleParamMap.get(orgId);
            }
            // Goes through the parameter-aware overload, so whether detail rows or plan rows are
            // checked per row depends on this org's value.
            checkLockAndSettleField(bill, arSettleParam);
        }
    }

    /**
     * 校验应收单全部锁定/结算字段
     *
     * @param bill 应收单
     */
    public static void checkLockAndSettleField(DynamicObject bill) {
        // Unlike the overload that takes a settlement parameter, this version ignores settlestatus
        // and runs the header, detail-row, plan-row and cross-sum checks on every bill; billno is
        // read once and used to label every comparison.
        String billno = bill.getString("billno");
        //校验单据头未结算/已结算金额
        AmountCompareHelper.compare(billno, bill,
                "recamount", "unsettleamount",
                ResManager.loadKDString("单据头未结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_0", "fi-arapcommon"));
        AmountCompareHelper.compare(billno, bill,
                "recamount", "settleamount",
                ResManager.loadKDString("单据头已结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_1", "fi-arapcommon"));
        // Each detail row is both checked and added into the unlocked and unsettled totals used in
        // the final comparison with plan rows; an empty collection leaves both totals at zero.
        DynamicObjectCollection detailEntrys = bill.getDynamicObjectCollection("entry");
        BigDecimal detailEntryUnLockSum = BigDecimal.ZERO;
        BigDecimal detailEntryUnSettleSum = BigDecimal.ZERO;
        for (DynamicObject detailEntry : detailEntrys) {
            //校验明细分录的未/已结算金额
            AmountCompareHelper.compare(billno, detailEntry,
                    "e_recamount", "e_unsettleamt",
                    ResManager.loadKDString("明细分录未结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_2", "fi-arapcommon"));
            AmountCompareHelper.compare(billno, detailEntry,
                    "e_recamount", "e_settledamt",
                    ResManager.loadKDString("明细分录已结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_3", "fi-arapcommon"));
            // The three-field form compares the sum of the last two fields with the first, as its
            // message states; for example, e_recamount 100 calls for e_unsettleamt 40 plus
            // e_settledamt 60.
            AmountCompareHelper.compare(billno, detailEntry,
                    "e_recamount", "e_unsettleamt", "e_settledamt",
                    ResManager.loadKDString("明细分录的“未结算金额”与“已结算金额”之和不等于表头的“应收金额”。", "FinArBillCheckHelper_4", "fi-arapcommon"));
            //校验明细分录的未/已锁定金额
            AmountCompareHelper.compare(billno, detailEntry,
                    "e_recamount", "e_unlockamt",
                    ResManager.loadKDString("明细分录未锁定金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_5", "fi-arapcommon"));
            AmountCompareHelper.compare(billno, detailEntry,
                    "e_recamount", "e_lockedamt",
                    ResManager.loadKDString("明细分录已锁定金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_6", "fi-arapcommon"));
            AmountCompareHelper.compare(billno, detailEntry,
                    "e_recamount", "e_unlockamt", "e_lockedamt",
                    ResManager.loadKDString("明细分录的“未锁定金额”与“已锁定金额”之和不等于表头的“应收金额”。", "FinArBillCheckHelper_7", "fi-arapcommon"));
            // BigDecimal.add is exact, so the totals carry no rounding drift into the sum
            // comparison after the loops.
            detailEntryUnLockSum = detailEntryUnLockSum.add(detailEntry.getBigDecimal("e_unlockamt"));
            detailEntryUnSettleSum = detailEntryUnSettleSum.add(detailEntry.getBigDecimal("e_unsettleamt"));
        }
        // Plan rows get the same treatment, with planpricetax as the reference amount and their
        // own unlocked and unsettled totals.
        DynamicObjectCollection planEntrys = bill.getDynamicObjectCollection("planentity");
        BigDecimal planEntryUnLockSum = BigDecimal.ZERO;
        BigDecimal planEntryUnSettleSum = BigDecimal.ZERO;
        for (DynamicObject planEntry : planEntrys) {
            //校验计划行分录的未/已结算金额
            AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplansettleamt",
                    ResManager.loadKDString("计划行分录未结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_10", "fi-arapcommon"));
            AmountCompareHelper.compare(billno, planEntry, "planpricetax", "plansettledamt",
                    ResManager.loadKDString("计划行分录已结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_11", "fi-arapcommon"));
            AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplansettleamt", "plansettledamt",
                    ResManager.loadKDString("计划行分录的“未结算金额”与“已结算金额”之和不等于“应收金额”。", "FinArBillCheckHelper_12", "fi-arapcommon"));
            //校验计划行分录的未/已锁定金额
            AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplanlockamt",
                    ResManager.loadKDString("计划行分录未锁定金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_13", "fi-arapcommon"));
            AmountCompareHelper.compare(billno, planEntry, "planpricetax", "planlockedamt",
                    ResManager.loadKDString("计划行分录已锁定金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_14", "fi-arapcommon"));
            AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplanlockamt", "planlockedamt",
                    ResManager.loadKDString("计划行分录(未锁定金额+已锁定金额)不等于应收金额。", "FinArBillCheckHelper_15", "fi-arapcommon"));
            // Compares settled against locked within one plan row; going by the message, a row
            // with planlockedamt 50 may show at most 50 settled, in the same direction.
            AmountCompareHelper.compare(billno, planEntry, "planlockedamt", "plansettledamt",
                    ResManager.loadKDString("计划行已结算金额须同已锁定金额方向一致且不能大于已锁定金额。", "FinApBillCheckHelper_16", "fi-arapcommon"));
            // The reference argument is unplansettleamt here, so going by the message the
            // unsettled amount may not fall below the unlocked one; for example, unplansettleamt
            // 30 with unplanlockamt 20 fits that rule.
            AmountCompareHelper.compare(billno, planEntry, "unplansettleamt", "unplanlockamt",
                    ResManager.loadKDString("计划行未结算金额须同未锁定金额方向一致且不能小于未锁定金额。", "FinApBillCheckHelper_17", "fi-arapcommon"));
            planEntryUnLockSum = planEntryUnLockSum.add(planEntry.getBigDecimal("unplanlockamt"));
            planEntryUnSettleSum = planEntryUnSettleSum.add(planEntry.getBigDecimal("unplansettleamt"));
        }

        //对比物料明细结算字段和计划行结算字段
        AmountCompareHelper.compare(billno, detailEntryUnLockSum, planEntryUnLockSum,
                ResManager.loadKDString("物料明细未锁定金额合计与计划行未锁定金额合计不一致。", "FinApBillCheckHelper_18", "fi-arapcommon"));
        // This form takes two computed totals instead of field names; for example, detail unlocked
        // amounts 30 and 70 total 100 and are compared with plan unlocked amounts 60 and 40, which
        // also total 100.
        AmountCompareHelper.compare(billno, detailEntryUnSettleSum, planEntryUnSettleSum,
                ResManager.loadKDString("物料明细未结算金额合计与计划行未结算金额合计不一致。", "FinApBillCheckHelper_19", "fi-arapcommon"));
    }

    /**
     * 按结算参数校验应收单锁定/结算字段
     *
     * @param bill          应收单
     * @param arSettleParam 结算参数：1校验明细分录，2校验计划行分录
     */
    public static void checkLockAndSettleField(DynamicObject bill, int arSettleParam) {
        // billno labels every message, and settleStatus decides whether the header checks and the
        // final cross-sum checks run.
        String billno = bill.getString("billno");
        String settleStatus = bill.getString("settlestatus");
        //校验单据头未结算/已结算金额
        if ("unsettle".equals(settleStatus) || "settled".equals(settleStatus)) {
            // Runs only when settlestatus is "unsettle" or "settled"; any other status skips the
            // header comparisons.
            AmountCompareHelper.compare(billno, bill,
                    "recamount", "unsettleamount",
                    ResManager.loadKDString("单据头未结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_0", "fi-arapcommon"));
            AmountCompareHelper.compare(billno, bill,
                    "recamount", "settleamount",
                    ResManager.loadKDString("单据头已结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_1", "fi-arapcommon"));
        }
        DynamicObjectCollection detailEntrys = bill.getDynamicObjectCollection("entry");
        BigDecimal detailEntryUnLockSum = BigDecimal.ZERO;
        BigDecimal detailEntryUnSettleSum = BigDecimal.ZERO;
        // The totals are added up for every parameter value, even when the per-row checks are
        // skipped, because the cross-sum comparison below uses them.
        for (DynamicObject detailEntry : detailEntrys) {
            // Per-row detail checks run only when the org parameter is 1; with 2, this loop only
            // adds up e_unlockamt and e_unsettleamt.
            if (1 == arSettleParam) {
                //校验明细分录的未/已结算金额
                AmountCompareHelper.compare(billno, detailEntry,
                        "e_recamount", "e_unsettleamt",
                        ResManager.loadKDString("明细分录未结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_2", "fi-arapcommon"));
                AmountCompareHelper.compare(billno, detailEntry,
                        "e_recamount", "e_settledamt",
                        ResManager.loadKDString("明细分录已结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_3", "fi-arapcommon"));
                AmountCompareHelper.compare(billno, detailEntry,
                        "e_recamount", "e_unsettleamt", "e_settledamt",
                        ResManager.loadKDString("明细分录的“未结算金额”与“已结算金额”之和不等于表头的“应收金额”。", "FinArBillCheckHelper_4", "fi-arapcommon"));
                //校验明细分录的未/已锁定金额
                AmountCompareHelper.compare(billno, detailEntry,
                        "e_recamount", "e_unlockamt",
                        ResManager.loadKDString("明细分录未锁定金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_5", "fi-arapcommon"));
                AmountCompareHelper.compare(billno, detailEntry,
                        "e_recamount", "e_lockedamt",
                        ResManager.loadKDString("明细分录已锁定金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_6", "fi-arapcommon"));
                AmountCompareHelper.compare(billno, detailEntry,
                        "e_recamount", "e_unlockamt", "e_lockedamt",
                        ResManager.loadKDString("明细分录的“未锁定金额”与“已锁定金额”之和不等于表头的“应收金额”。", "FinArBillCheckHelper_7", "fi-arapcommon"));
            }
            detailEntryUnLockSum = detailEntryUnLockSum.add(detailEntry.getBigDecimal("e_unlockamt"));
            detailEntryUnSettleSum = detailEntryUnSettleSum.add(detailEntry.getBigDecimal("e_unsettleamt"));
        }
        DynamicObjectCollection planEntrys = bill.getDynamicObjectCollection("planentity");
        BigDecimal planEntryUnLockSum = BigDecimal.ZERO;
        BigDecimal planEntryUnSettleSum = BigDecimal.ZERO;
        for (DynamicObject planEntry : planEntrys) {
            // Per-row plan checks run only when the parameter is 2; any value other than 1 or 2
            // skips both row-level blocks and leaves only the header and cross-sum comparisons.
            if (2 == arSettleParam) {
                //校验计划行分录的未/已结算金额
                AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplansettleamt",
                        ResManager.loadKDString("计划行分录未结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_10", "fi-arapcommon"));
                AmountCompareHelper.compare(billno, planEntry, "planpricetax", "plansettledamt",
                        ResManager.loadKDString("计划行分录已结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_11", "fi-arapcommon"));
                AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplansettleamt", "plansettledamt",
                        ResManager.loadKDString("计划行分录的“未结算金额”与“已结算金额”之和不等于“应收金额”。", "FinArBillCheckHelper_12", "fi-arapcommon"));
                //校验计划行分录的未/已锁定金额
                AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplanlockamt",
                        ResManager.loadKDString("计划行分录未锁定金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_13", "fi-arapcommon"));
                AmountCompareHelper.compare(billno, planEntry, "planpricetax", "planlockedamt",
                        ResManager.loadKDString("计划行分录已锁定金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_14", "fi-arapcommon"));
                AmountCompareHelper.compare(billno, planEntry, "planpricetax", "unplanlockamt", "planlockedamt",
                        ResManager.loadKDString("计划行分录(未锁定金额+已锁定金额)不等于应收金额。", "FinArBillCheckHelper_15", "fi-arapcommon"));
                AmountCompareHelper.compare(billno, planEntry, "planlockedamt", "plansettledamt",
                        ResManager.loadKDString("计划行已结算金额须同已锁定金额方向一致且不能大于已锁定金额。", "FinApBillCheckHelper_16", "fi-arapcommon"));
                AmountCompareHelper.compare(billno, planEntry, "unplansettleamt", "unplanlockamt",
                        ResManager.loadKDString("计划行未结算金额须同未锁定金额方向一致且不能小于未锁定金额。", "FinApBillCheckHelper_17", "fi-arapcommon"));
            }
            // Plan totals also accumulate whatever the parameter is, mirroring the detail loop.
            planEntryUnLockSum = planEntryUnLockSum.add(planEntry.getBigDecimal("unplanlockamt"));
            planEntryUnSettleSum = planEntryUnSettleSum.add(planEntry.getBigDecimal("unplansettleamt"));
        }

        // Uses the same status rule as the header checks, so a bill in any other status gets at
        // most the row-level checks.
        if ("unsettle".equals(settleStatus) || "settled".equals(settleStatus)) {
            //对比物料明细结算字段和计划行结算字段
            AmountCompareHelper.compare(billno, detailEntryUnLockSum, planEntryUnLockSum,
                    ResManager.loadKDString("物料明细未锁定金额合计与计划行未锁定金额合计不一致。", "FinApBillCheckHelper_18", "fi-arapcommon"));
            // Compares the total unsettled amounts of the two collections; for example, detail
            // rows of 40 and 0 are compared with a single plan row of 40, and an empty collection
            // counts as zero.
            AmountCompareHelper.compare(billno, detailEntryUnSettleSum, planEntryUnSettleSum,
                    ResManager.loadKDString("物料明细未结算金额合计与计划行未结算金额合计不一致。", "FinApBillCheckHelper_19", "fi-arapcommon"));
        }

    }
}
