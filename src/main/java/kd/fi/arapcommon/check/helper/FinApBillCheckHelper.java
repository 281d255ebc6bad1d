/*
 * Validates that the amount fields of payable bills (entity ap_finapbill) agree with one another.
 * Failures go through the AmountCompareHelper calls or are thrown here as AmountCheckExecption.
 * The id-set entry point loads the bills with only the lock and settle fields and looks up each
 * organization's settle parameter once. It passes each bill with that parameter to the
 * two-argument overload, which picks whether detail rows or plan rows are checked; the
 * one-argument overload runs every check. The invoice check loads its own field set and is
 * independent of the lock and settle checks.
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
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.exception.AmountCheckExecption;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * Stateless: every method is static and works only on its arguments or on bills it loads itself.
 */
public class FinApBillCheckHelper {
  /**
   * 按组织的应付结算参数校验财务应付单的锁定、结算金额
   */
  public static void checkLockAndSettleField(Set<Long> ids){
    // A null or empty id set returns before any load, so callers may pass an empty selection.
    if(ObjectUtils.isEmpty(ids)){
      return;
    }
    // Each field read by the two-argument overload is named in this string, header fields and
    // detail and plan row fields alike.
    DynamicObject[] apBills = BusinessDataServiceHelper.load("ap_finapbill",
        "billno,org,pricetaxtotal,unsettleamount,settleamount,settlestatus,"
            + "e_pricetaxtotal,lockedamt,unlockamt,settledamt,unsettleamt,"
            + "planpricetax,planlockedamt,unplanlockamt,plansettledamt,unplansettleamt",
        new QFilter[]{new QFilter("id", "in", ids)});
    if(ObjectUtils.isEmpty(apBills)){
      return;
    }
    // Caches the settle parameter per organization id, so five bills from two organizations cause
    // only two ArApHelper.getApSettleParam lookups.
    Map<Long, Integer> apSettleParamMap = new HashMap<>(8);

    for(DynamicObject bill : apBills){
      Long orgId = bill.getLong("org.id");
      int apSettleParam = 0;
      // An id not yet in the map gives null, which isEmpty treats as not cached; after the first
      // lookup the stored value is read from the map.
      if(ObjectUtils.isEmpty(apSettleParamMap.get(orgId))){
        apSettleParam = ArApHelper.getApSettleParam(orgId);
        apSettleParamMap.put(orgId, apSettleParam);
      }else{
        apSettleParam = apSettleParamMap.get(orgId);
      }

      // Bills are checked in load order; if a check throws, the loop stops and later bills are
      // left unchecked.
      checkLockAndSettleField(bill, apSettleParam);

    }
  }
  /**
   * Checks one bill against its organization's settle parameter: 1 selects the detail-row checks,
   * 2 selects the plan-row checks, and any other value runs neither row group. Header checks and
   * the final cross-total checks run only when settlestatus is unsettle or settled. Row sums are
   * built for every row of both groups whatever the parameter, because the cross-total check
   * compares detail totals with plan totals.
   */
  public static void checkLockAndSettleField(DynamicObject bill, int apSettleParam){
    String billno = bill.getString("billno");
    String settleStatus = bill.getString("settlestatus");

    // The header unsettled and settled amounts are each compared with pricetaxtotal; per their
    // messages, each must share its sign and not exceed it.
    if ("unsettle".equals(settleStatus) || "settled".equals(settleStatus)) {
      AmountCompareHelper.compare(billno, bill, "pricetaxtotal",
          "unsettleamount", ResManager.loadKDString("单据头未结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_0", "fi-arapcommon", new Object[0]));
      AmountCompareHelper.compare(billno, bill, "pricetaxtotal",
          "settleamount", ResManager.loadKDString("单据头已结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_1", "fi-arapcommon", new Object[0]));
    }

    DynamicObjectCollection detailEntrys = bill.getDynamicObjectCollection("detailentry");
    BigDecimal detailEntryUnLockSum = BigDecimal.ZERO;
    BigDecimal detailEntryUnSettleSum = BigDecimal.ZERO;
    for(DynamicObject detailEntry : detailEntrys){
      // With parameter 1, each detail row gets three settlement checks and three lock checks: each
      // part against e_pricetaxtotal alone, then both parts together, which per the message must
      // add up to it, e.g. total 100 with unsettled 70 and settled 30.
      if(1 == apSettleParam){
        AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal",
            "unsettleamt", ResManager.loadKDString("明细分录未结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_2", "fi-arapcommon", new Object[0]));
        AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal",
            "settledamt", ResManager.loadKDString("明细分录已结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_3", "fi-arapcommon", new Object[0]));
        AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal",
            "unsettleamt", "settledamt", ResManager.loadKDString("明细分录(未结算金额+已结算金额)不等于应付金额。", "FinApBillCheckHelper_4", "fi-arapcommon", new Object[0]));

        AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal",
            "unlockamt", ResManager.loadKDString("明细分录未锁定金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_5", "fi-arapcommon", new Object[0]));
        AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal",
            "lockedamt", ResManager.loadKDString("明细分录已锁定金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_6", "fi-arapcommon", new Object[0]));
        AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal",
            "unlockamt", "lockedamt", ResManager.loadKDString("明细分录(未锁定金额+已锁定金额)不等于应付金额。", "FinApBillCheckHelper_7", "fi-arapcommon", new Object[0]));
      }
      // Summed outside the parameter test, so the detail totals exist for the final comparison
      // even when rows are not checked one by one.
      detailEntryUnLockSum = detailEntryUnLockSum.add(detailEntry.getBigDecimal("unlockamt"));
      detailEntryUnSettleSum = detailEntryUnSettleSum.add(detailEntry.getBigDecimal("unsettleamt"));
    }

    DynamicObjectCollection planEntrys = bill.getDynamicObjectCollection("planentity");
    BigDecimal planEntryUnLockSum = BigDecimal.ZERO;
    BigDecimal planEntryUnSettleSum = BigDecimal.ZERO;
    for(DynamicObject planEntry : planEntrys){
      // With parameter 2, plan rows get the matching six checks against planpricetax, plus two
      // that link the settle and lock amounts on the same row.
      if(2 == apSettleParam){
        AmountCompareHelper.compare(billno, planEntry, "planpricetax",
            "unplansettleamt", ResManager.loadKDString("计划行分录未结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_10", "fi-arapcommon", new Object[0]));
        AmountCompareHelper.compare(billno, planEntry, "planpricetax",
            "plansettledamt", ResManager.loadKDString("计划行分录已结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_11", "fi-arapcommon", new Object[0]));
        AmountCompareHelper.compare(billno, planEntry, "planpricetax",
            "unplansettleamt", "plansettledamt", ResManager.loadKDString("计划行分录(未结算金额+已结算金额)不等于应付金额。", "FinApBillCheckHelper_12", "fi-arapcommon", new Object[0]));

        AmountCompareHelper.compare(billno, planEntry, "planpricetax",
            "unplanlockamt", ResManager.loadKDString("计划行分录未锁定金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_13", "fi-arapcommon", new Object[0]));
        AmountCompareHelper.compare(billno, planEntry, "planpricetax",
            "planlockedamt", ResManager.loadKDString("计划行分录已锁定金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_14", "fi-arapcommon", new Object[0]));
        AmountCompareHelper.compare(billno, planEntry, "planpricetax",
            "unplanlockamt", "planlockedamt", ResManager.loadKDString("计划行分录(未锁定金额+已锁定金额)不等于应付金额。", "FinApBillCheckHelper_15", "fi-arapcommon", new Object[0]));

        // Here planlockedamt is the bound: per the message, the settled amount may not go past
        // what is locked.
        AmountCompareHelper.compare(billno, planEntry, "planlockedamt",
            "plansettledamt", ResManager.loadKDString("计划行已结算金额须同已锁定金额方向一致且不能大于已锁定金额。", "FinApBillCheckHelper_16", "fi-arapcommon", new Object[0]));
        // The argument order makes unplansettleamt the bound, so per the message the unsettled
        // amount may not be less than the unlocked amount, e.g. unsettled 50 with unlocked 60
        // breaks the rule.
        AmountCompareHelper.compare(billno, planEntry, "unplansettleamt",
            "unplanlockamt", ResManager.loadKDString("计划行未结算金额须同未锁定金额方向一致且不能小于未锁定金额。", "FinApBillCheckHelper_17", "fi-arapcommon", new Object[0]));
      }
      planEntryUnLockSum = planEntryUnLockSum.add(planEntry.getBigDecimal("unplanlockamt"));
      planEntryUnSettleSum = planEntryUnSettleSum.add(planEntry.getBigDecimal("unplansettleamt"));
    }



    // Detail rows and plan rows split the same bill, so their unlocked totals and their unsettled
    // totals must match, e.g. detail 40 + 60 against plan 100. Like the header checks, this is
    // skipped for other settle statuses.
    if ("unsettle".equals(settleStatus) || "settled".equals(settleStatus)) {
      AmountCompareHelper.compare(billno, detailEntryUnLockSum, planEntryUnLockSum, ResManager.loadKDString("物料明细未锁定金额合计与计划行未锁定金额合计不一致。", "FinApBillCheckHelper_18", "fi-arapcommon", new Object[0]));
      AmountCompareHelper.compare(billno, detailEntryUnSettleSum, planEntryUnSettleSum, ResManager.loadKDString("物料明细未结算金额合计与计划行未结算金额合计不一致。", "FinApBillCheckHelper_19", "fi-arapcommon", new Object[0]));
    }

  }

  /**
   * 不区分结算参数，校验单据头、明细行及计划行的锁定、结算金额
   */
  public static void checkLockAndSettleField(DynamicObject bill){
    // Runs every header, detail-row, plan-row and cross-total check without reading settlestatus
    // or a settle parameter. A bill in any state and from any organization is therefore held to
    // both row groups at once. The caller must pass a bill that already carries the header,
    // detailentry and planentity fields read below.
    String billno = bill.getString("billno");
    AmountCompareHelper.compare(billno, bill, "pricetaxtotal",
        "unsettleamount", ResManager.loadKDString("单据头未结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_0", "fi-arapcommon", new Object[0]));
    AmountCompareHelper.compare(billno, bill, "pricetaxtotal",
        "settleamount", ResManager.loadKDString("单据头已结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_1", "fi-arapcommon", new Object[0]));

    DynamicObjectCollection detailEntrys = bill.getDynamicObjectCollection("detailentry");
    BigDecimal detailEntryUnLockSum = BigDecimal.ZERO;
    BigDecimal detailEntryUnSettleSum = BigDecimal.ZERO;
    for(DynamicObject detailEntry : detailEntrys){
      AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal",
          "unsettleamt", ResManager.loadKDString("明细分录未结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_2", "fi-arapcommon", new Object[0]));
      AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal",
          "settledamt", ResManager.loadKDString("明细分录已结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_3", "fi-arapcommon", new Object[0]));
      AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal",
          "unsettleamt", "settledamt", ResManager.loadKDString("明细分录(未结算金额+已结算金额)不等于应付金额。", "FinApBillCheckHelper_4", "fi-arapcommon", new Object[0]));

      AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal",
          "unlockamt", ResManager.loadKDString("明细分录未锁定金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_5", "fi-arapcommon", new Object[0]));
      AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal",
          "lockedamt", ResManager.loadKDString("明细分录已锁定金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_6", "fi-arapcommon", new Object[0]));
      AmountCompareHelper.compare(billno, detailEntry, "e_pricetaxtotal",
          "unlockamt", "lockedamt", ResManager.loadKDString("明细分录(未锁定金额+已锁定金额)不等于应付金额。", "FinApBillCheckHelper_7", "fi-arapcommon", new Object[0]));
      // Accumulated only after this row's checks have run, for the cross-total comparison at the
      // end.
      detailEntryUnLockSum = detailEntryUnLockSum.add(detailEntry.getBigDecimal("unlockamt"));
      detailEntryUnSettleSum = detailEntryUnSettleSum.add(detailEntry.getBigDecimal("unsettleamt"));
    }

    DynamicObjectCollection planEntrys = bill.getDynamicObjectCollection("planentity");
    BigDecimal planEntryUnLockSum = BigDecimal.ZERO;
    BigDecimal planEntryUnSettleSum = BigDecimal.ZERO;
    for(DynamicObject planEntry : planEntrys){
      AmountCompareHelper.compare(billno, planEntry, "planpricetax",
          "unplansettleamt", ResManager.loadKDString("计划行分录未结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_10", "fi-arapcommon", new Object[0]));
      AmountCompareHelper.compare(billno, planEntry, "planpricetax",
          "plansettledamt", ResManager.loadKDString("计划行分录已结算金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_11", "fi-arapcommon", new Object[0]));
      AmountCompareHelper.compare(billno, planEntry, "planpricetax",
          "unplansettleamt", "plansettledamt", ResManager.loadKDString("计划行分录(未结算金额+已结算金额)不等于应付金额。", "FinApBillCheckHelper_12", "fi-arapcommon", new Object[0]));

      AmountCompareHelper.compare(billno, planEntry, "planpricetax",
          "unplanlockamt", ResManager.loadKDString("计划行分录未锁定金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_13", "fi-arapcommon", new Object[0]));
      AmountCompareHelper.compare(billno, planEntry, "planpricetax",
          "planlockedamt", ResManager.loadKDString("计划行分录已锁定金额须同应付金额方向一致且不能大于应付金额。", "FinApBillCheckHelper_14", "fi-arapcommon", new Object[0]));
      AmountCompareHelper.compare(billno, planEntry, "planpricetax",
          "unplanlockamt", "planlockedamt", ResManager.loadKDString("计划行分录(未锁定金额+已锁定金额)不等于应付金额。", "FinApBillCheckHelper_15", "fi-arapcommon", new Object[0]));

      AmountCompareHelper.compare(billno, planEntry, "planlockedamt",
          "plansettledamt", ResManager.loadKDString("计划行已结算金额须同已锁定金额方向一致且不能大于已锁定金额。", "FinApBillCheckHelper_16", "fi-arapcommon", new Object[0]));
      AmountCompareHelper.compare(billno, planEntry, "unplansettleamt",
          "unplanlockamt", ResManager.loadKDString("计划行未结算金额须同未锁定金额方向一致且不能小于未锁定金额。", "FinApBillCheckHelper_17", "fi-arapcommon", new Object[0]));

      planEntryUnLockSum = planEntryUnLockSum.add(planEntry.getBigDecimal("unplanlockamt"));
      planEntryUnSettleSum = planEntryUnSettleSum.add(planEntry.getBigDecimal("unplansettleamt"));
    }

    // The same cross-total rule as the parameter-driven overload, applied here without conditions;
    // a bill with no rows in either group compares zero with zero.
    AmountCompareHelper.compare(billno, detailEntryUnLockSum, planEntryUnLockSum, ResManager.loadKDString("物料明细未锁定金额合计与计划行未锁定金额合计不一致。", "FinApBillCheckHelper_18", "fi-arapcommon", new Object[0]));
    AmountCompareHelper.compare(billno, detailEntryUnSettleSum, planEntryUnSettleSum, ResManager.loadKDString("物料明细未结算金额合计与计划行未结算金额合计不一致。", "FinApBillCheckHelper_19", "fi-arapcommon", new Object[0]));

  }

  /**
   * Checks invoiced and uninvoiced amounts on each detail row and on the header. At the first
   * failure it throws AmountCheckExecption with error code ExecCtrlHelper_0, so one bad row fails
   * the whole call. Null or empty ids return at once.
   */
  public static void checkInvoiceAmountField(Set<Long> ids){
    if (ObjectUtils.isEmpty(ids)){
      return;
    }
    // detailentry.seq is loaded so that each row-level error message can name the row number.
    DynamicObject[] bills = BusinessDataServiceHelper.load("ap_finapbill",
        "billno,pricetaxtotal,uninvoicedamt,detailentry.seq,e_pricetaxtotal,e_invoicedamt,e_uninvoicedamt",
        new QFilter[]{new QFilter("id", "in", ids)});
    if(ObjectUtils.isEmpty(bills)){
      return;
    }
    for (DynamicObject bill : bills){
      String billNo = bill.getString("billno");
      BigDecimal sumEunInvoicedAmt = BigDecimal.ZERO;
      DynamicObjectCollection detailEntry = bill.getDynamicObjectCollection("detailentry");
      for(DynamicObject row : detailEntry){
        int seq = row.getInt("seq");
        // Sign mismatches below are found by multiplying: a negative product means opposite signs,
        // e.g. 100 × -10 = -1000. A zero on either side gives 0 and passes.
        BigDecimal e_pricetaxtotal = row.getBigDecimal("e_pricetaxtotal");
        BigDecimal e_uninvoicedamt = row.getBigDecimal("e_uninvoicedamt");
        BigDecimal e_invoicedamt = row.getBigDecimal("e_invoicedamt");
        // 明细行未开票应付金额与应付金额方向不一致
        if(e_pricetaxtotal.multiply(e_uninvoicedamt).compareTo(BigDecimal.ZERO) < 0){
          ErrorCode error = new ErrorCode("ExecCtrlHelper_0", String.format(ResManager.loadKDString("%1$s：明细第%2$s行反写异常，未开票应付金额与应付金额方向不一致或超过应付金额，操作失败。", "FinApBillCheckHelper_20", "fi-arapcommon", new Object[0]), billNo, seq));
          throw new AmountCheckExecption(error);
        }
        if(e_pricetaxtotal.multiply(e_invoicedamt).compareTo(BigDecimal.ZERO) < 0){
          ErrorCode error = new ErrorCode("ExecCtrlHelper_0", String.format(ResManager.loadKDString("%1$s：明细第%2$s行反写异常，已开票应付金额与应付金额方向不一致或超过应付金额，操作失败。", "FinApBillCheckHelper_21", "fi-arapcommon", new Object[0]), billNo, seq));
          throw new AmountCheckExecption(error);
        }
        // compareTo ignores scale, so 100.00 equals 60 + 40. Total 100 with uninvoiced 60 and
        // invoiced 30 throws here.
        if(e_pricetaxtotal.compareTo(e_uninvoicedamt.add(e_invoicedamt))!= 0){
          ErrorCode error = new ErrorCode("ExecCtrlHelper_0", String.format(ResManager.loadKDString("%1$s：明细第%2$s行反写异常，未开票应付金额+已开票应付金额不等于应付金额，操作失败。", "FinApBillCheckHelper_22", "fi-arapcommon", new Object[0]), billNo, seq));
          throw new AmountCheckExecption(error);
        }
        // Reached only when the row passed all three checks, so the sum covers only rows that have
        // already been validated.
        sumEunInvoicedAmt = sumEunInvoicedAmt.add(e_uninvoicedamt);
      }
      // 明细未开票应付金额汇总须等于表头未开票应付金额
      if (bill.getBigDecimal("uninvoicedamt").compareTo(sumEunInvoicedAmt) != 0 ){
        // The message names the bill but no row, since the mismatch is between the header and the
        // whole detail total; e.g. rows of 60 and 20 against a header of 90 throw.
        ErrorCode error = new ErrorCode("ExecCtrlHelper_0", String.format(ResManager.loadKDString("%1$s：反写异常，明细未开票应付金额汇总不等于未开票表头应付金额，操作失败。", "FinApBillCheckHelper_23", "fi-arapcommon", new Object[0]), billNo));
        throw new AmountCheckExecption(error);
      }
    }
  }

}
