/*
 * Static assertion helpers for tests on cas_paybill payment bills and their ap_journal records.
 * The per-entry helpers compare expected amounts with an entry's lock, settle and refund fields
 * using compareTo, so 10 and 10.00 count as equal. The combined methods call those helpers in a
 * fixed order, and the first mismatch stops the test. The initial and finished checks derive their
 * expected values from each entry's payable amounts. The journal check matches journals against
 * the bill's header fields and totals.
 */
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.unittest.framework.KDAssert;

public class CasPayBillTestChecker {

    /**
     * Expected values are the receivers of compareTo, so a null expected argument or a null entry
     * field throws NullPointerException instead of producing an assertion message.
     */
    public static void validateCasPayDetailLockAmt(DynamicObject detail, BigDecimal eLockAmt, BigDecimal eUnLockAmt) {
        KDAssert.assertEquals("付款单分录已锁定金额与期待值不一致", 0, eLockAmt.compareTo(detail.getBigDecimal("e_lockamt")));
        KDAssert.assertEquals("付款单分录未锁定金额与期待值不一致", 0, eUnLockAmt.compareTo(detail.getBigDecimal("e_unlockamt")));
    }

    /**
     * Original-currency and local-currency amounts are checked independently; no relation between
     * them is asserted here.
     */
    public static void validateCasPayDetailSettleAmt(DynamicObject detail, BigDecimal eSettledAmt,
                                                     BigDecimal eSettledLocalAmt, BigDecimal eUnSettledAmt,
                                                     BigDecimal eUnSettledLocalAmt) {
        KDAssert.assertEquals("付款单分录已结算金额与期待值不一致", 0, eSettledAmt.compareTo(detail.getBigDecimal("e_settledamt")));
        KDAssert.assertEquals("付款单分录已结算折本币与期待值不一致", 0, eSettledLocalAmt.compareTo(detail.getBigDecimal("e_settledlocalamt")));
        KDAssert.assertEquals("付款单分录未结算金额与期待值不一致", 0, eUnSettledAmt.compareTo(detail.getBigDecimal("e_unsettledamt")));
        KDAssert.assertEquals("付款单分录未结算折本币与期待值不一致", 0, eUnSettledLocalAmt.compareTo(detail.getBigDecimal("e_unsettledlocalamt")));
    }

    public static void validateCasPayBillDetailRefundAmt(DynamicObject detail, BigDecimal eRefundAmt) {
        KDAssert.assertEquals("付款单分录退款金额与期待值不一致", 0, eRefundAmt.compareTo(detail.getBigDecimal("e_refundamt")));
    }

    /**
     * Lock checks run before settle checks, so a lock mismatch is the one reported when both
     * differ.
     */
    public static void validateCasPayBillLockAndSettleAmt(DynamicObject detail, BigDecimal eLockAmt, BigDecimal eUnLockAmt,
                                                          BigDecimal eSettledAmt, BigDecimal eSettledLocalAmt,
                                                          BigDecimal eUnSettledAmt, BigDecimal eUnSettledLocalAmt) {
        validateCasPayDetailLockAmt(detail, eLockAmt, eUnLockAmt);
        validateCasPayDetailSettleAmt(detail, eSettledAmt, eSettledLocalAmt, eUnSettledAmt, eUnSettledLocalAmt);
    }

    /**
     * Refund is checked first, then lock, then settlement, all on the same entry.
     */
    public static void validateCasPayBillRefundAndLockAndSettleAmt(DynamicObject detail, BigDecimal eRefundAmt, BigDecimal eLockAmt,
                                                                   BigDecimal eUnLockAmt, BigDecimal eSettledAmt, BigDecimal eSettledLocalAmt,
                                                                   BigDecimal eUnSettledAmt, BigDecimal eUnSettledLocalAmt) {
        validateCasPayBillDetailRefundAmt(detail, eRefundAmt);
        validateCasPayDetailLockAmt(detail, eLockAmt, eUnLockAmt);
        validateCasPayDetailSettleAmt(detail, eSettledAmt, eSettledLocalAmt, eUnSettledAmt, eUnSettledLocalAmt);
    }

    /**
     * Initial state: nothing refunded, locked or settled, so unlocked and unsettled amounts must
     * equal the payable ones. For example, payable 100 with local 700 expects unlock 100,
     * unsettled 100 and unsettled local 700. An empty entry collection asserts nothing.
     */
    public static void validateInitialCasPayBill(DynamicObject casPayBill) {
        DynamicObjectCollection entry = casPayBill.getDynamicObjectCollection("entry");
        for (DynamicObject detail: entry) {
            BigDecimal ePayableAmt = detail.getBigDecimal("e_payableamt");
            BigDecimal ePayableLocAmt = detail.getBigDecimal("e_payablelocamt");
            validateCasPayBillDetailRefundAmt(detail, BigDecimal.ZERO);
            validateCasPayDetailLockAmt(detail, BigDecimal.ZERO, ePayableAmt);
            validateCasPayDetailSettleAmt(detail, BigDecimal.ZERO, BigDecimal.ZERO,
                    ePayableAmt, ePayableLocAmt);
        }

    }

    /**
     * Finished state: the header billstatus must be "D" and every entry fully locked and settled.
     * For example, payable 100 with local 700 expects lock 100, unlock 0, settled 100 and 700, and
     * unsettled 0 and 0. Refund is not checked.
     */
    public static void validateFinishCasPayBill(DynamicObject casPayBill) {
        KDAssert.assertEquals("付款单状态与期待值不一致", "D", casPayBill.getString("billstatus"));
        DynamicObjectCollection entry = casPayBill.getDynamicObjectCollection("entry");
        for (DynamicObject detail: entry) {
            BigDecimal ePayableAmt = detail.getBigDecimal("e_payableamt");
            BigDecimal ePayableLocAmt = detail.getBigDecimal("e_payablelocamt");
            validateCasPayDetailLockAmt(detail, ePayableAmt, BigDecimal.ZERO);
            validateCasPayDetailSettleAmt(detail, ePayableAmt, ePayableLocAmt,
                        BigDecimal.ZERO, BigDecimal.ZERO);
        }
    }

    /**
     * Loads the bill by id as cas_paybill, then applies the same finished-state checks.
     */
    public static void validateFinishCasPayBill(long casPayBillId) {
        DynamicObject casPayBill=BusinessDataServiceHelper.loadSingle(casPayBillId, "cas_paybill");
        validateFinishCasPayBill(casPayBill);
    }

    /**
     * Loads every ap_journal whose sourcebillid equals the bill's id; the selector limits which
     * fields are loaded.
     */
    public static void validateCasPayBillJournalData(DynamicObject casPayBill) {
        String selector = "org,asstacttype,asstact,currency,basecurrency,prepaidamt," +
                "localprepaidamt,sourcebilltype";
        DynamicObject[] journals = BusinessDataServiceHelper.load(
                "ap_journal", selector, new QFilter[]{new QFilter("sourcebillid", "=", casPayBill.getLong("id"))});
        KDAssert.assertEquals("流水不存在", true, journals!=null);
        // With zero journals, the loop and the sum checks are skipped, so the method passes.
        if (journals.length > 0) {
            BigDecimal prepaidamtSum = BigDecimal.ZERO;
            BigDecimal localprepaidamtSum = BigDecimal.ZERO;
            for (DynamicObject journal: journals) {
                prepaidamtSum = prepaidamtSum.add(journal.getBigDecimal("prepaidamt"));
                localprepaidamtSum = localprepaidamtSum.add(journal.getBigDecimal("localprepaidamt"));
                // Per journal, these compare org, payee form id against asstacttype, payee against
                // the asstact master id, currency and base currency; the id comparisons use == on
                // primitive longs returned by getLong.
                KDAssert.assertEquals("流水的核算主体与付款处理不一致", true, casPayBill.getLong("org.id")==journal.getLong("org.id"));
                KDAssert.assertEquals("流水的往来类型与付款处理不一致", true, casPayBill.getString("payeeformid").equals(journal.getString("asstacttype")));
                KDAssert.assertEquals("流水的往来户与付款处理不一致", true, casPayBill.getLong("payee")== journal.getLong("asstact.masterid"));
                KDAssert.assertEquals("流水的币别与付款处理不一致", true, casPayBill.getLong("currency.id")== journal.getLong("currency.id"));
                KDAssert.assertEquals("流水的本位币与付款处理不一致", true, casPayBill.getLong("basecurrency.id")== journal.getLong("basecurrency.id"));
            }
            // Totals across all journals must match the bill: journals of 40 and 60 satisfy
            // actpayamt 100, and the local sums are matched against localamt in the same way.
            KDAssert.assertEquals("流水的预付金额与付款处理不一致", 0, casPayBill.getBigDecimal("actpayamt").compareTo(prepaidamtSum));
            KDAssert.assertEquals("流水的预付金额折本币与付款处理不一致", 0, casPayBill.getBigDecimal("localamt").compareTo(localprepaidamtSum));
        }

    }

}
