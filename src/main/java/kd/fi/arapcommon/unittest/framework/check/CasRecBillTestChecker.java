/*
 * Static assertion helpers for receipt-bill tests that follow the payment checker's pattern but
 * read receivable amounts and ar_journal. The per-entry helpers compare expected lock and settle
 * amounts using compareTo. The initial and finished checks derive their expectations from each
 * entry's receivable amounts. The journal check compares one journal directly with the bill
 * header, with no summing.
 */
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.unittest.framework.KDAssert;

public class CasRecBillTestChecker {

    /**
     * compareTo ignores scale, so 5 equals 5.00; a null on either side throws
     * NullPointerException.
     */
    public static void validateDetailLockAmt(DynamicObject detail, BigDecimal eLockAmt, BigDecimal eUnLockAmt) {
        KDAssert.assertEquals("收款单分录已锁定金额与期待值不一致", 0, eLockAmt.compareTo(detail.getBigDecimal("e_lockamt")));
        KDAssert.assertEquals("收款单分录未锁定金额与期待值不一致", 0, eUnLockAmt.compareTo(detail.getBigDecimal("e_unlockamt")));
    }

    public static void validateDetailSettleAmt(DynamicObject detail, BigDecimal eSettledAmt,
                                                     BigDecimal eSettledLocalAmt, BigDecimal eUnSettledAmt,
                                                     BigDecimal eUnSettledLocalAmt) {
        KDAssert.assertEquals("收款单分录已结算金额与期待值不一致", 0, eSettledAmt.compareTo(detail.getBigDecimal("e_settledamt")));
        KDAssert.assertEquals("收款单分录已结算折本币与期待值不一致", 0, eSettledLocalAmt.compareTo(detail.getBigDecimal("e_settledlocalamt")));
        KDAssert.assertEquals("收款单分录未结算金额与期待值不一致", 0, eUnSettledAmt.compareTo(detail.getBigDecimal("e_unsettledamt")));
        KDAssert.assertEquals("收款单分录未结算折本币与期待值不一致", 0, eUnSettledLocalAmt.compareTo(detail.getBigDecimal("e_unsettledlocalamt")));
    }

    /**
     * Runs the lock checks before the settle checks on the same entry.
     */
    public static void validateBillLockAndSettleAmt(DynamicObject detail, BigDecimal eLockAmt, BigDecimal eUnLockAmt,
                                                          BigDecimal eSettledAmt, BigDecimal eSettledLocalAmt,
                                                          BigDecimal eUnSettledAmt, BigDecimal eUnSettledLocalAmt) {
        validateDetailLockAmt(detail, eLockAmt, eUnLockAmt);
        validateDetailSettleAmt(detail, eSettledAmt, eSettledLocalAmt, eUnSettledAmt, eUnSettledLocalAmt);
    }

    /**
     * Initial state: zero locked and settled, with unlocked and unsettled equal to the receivable
     * amounts. For example, receivable 50 with local 350 expects unlock 50, unsettled 50 and
     * unsettled local 350. No refund field is checked in this class.
     */
    public static void validateInitialBill(DynamicObject casPayBill) {
        DynamicObjectCollection entry = casPayBill.getDynamicObjectCollection("entry");
        for (DynamicObject detail: entry) {
            BigDecimal eRecAmt = detail.getBigDecimal("e_receivableamt");
            BigDecimal eReLocalcAmt = detail.getBigDecimal("e_receivablelocamt");
            validateDetailLockAmt(detail, BigDecimal.ZERO, eRecAmt);
            validateDetailSettleAmt(detail, BigDecimal.ZERO, BigDecimal.ZERO, eRecAmt, eReLocalcAmt);
        }

    }

    /**
     * Finished state: the header billstatus must be "D" and every entry fully locked and settled.
     * For example, receivable 50 with local 350 expects lock 50, unlock 0, settled 50 and 350, and
     * unsettled 0 and 0.
     */
    public static void validateFinishBill(DynamicObject casPayBill) {
        KDAssert.assertEquals("收款单分录状态与期待值不一致", "D", casPayBill.getString("billstatus"));
        DynamicObjectCollection entry = casPayBill.getDynamicObjectCollection("entry");
        for (DynamicObject detail: entry) {
            BigDecimal eRecAmt = detail.getBigDecimal("e_receivableamt");
            BigDecimal eReLocalcAmt = detail.getBigDecimal("e_receivablelocamt");
            validateDetailLockAmt(detail, eRecAmt, BigDecimal.ZERO);
            validateDetailSettleAmt(detail, eRecAmt, eReLocalcAmt,
                        BigDecimal.ZERO, BigDecimal.ZERO);
        }
    }

    /**
     * Loads a single ar_journal by sourcebillid. If it is null, the existence assertion fails
     * before any field of the journal is read.
     */
    public static void validateCasRecBillJournalData(DynamicObject casRecBill) {
        String selector = "org,asstacttype,asstact,currency,basecurrency,receivedamt," +
                "localreceivedamt,sourcebilltype";
        DynamicObject journal = BusinessDataServiceHelper.loadSingle(
                "ar_journal", selector, new QFilter[]{new QFilter("sourcebillid", "=", casRecBill.getLong("id"))});
        KDAssert.assertEquals("流水不存在", true, journal!=null);
        KDAssert.assertEquals("流水的核算主体与付款处理不一致", true, casRecBill.getLong("org.id")==journal.getLong("org.id"));
        // Payer form id must equal asstacttype, and payer must equal the asstact master id.
        KDAssert.assertEquals("流水的往来类型与付款处理不一致", true, casRecBill.getString("payerformid").equals(journal.getString("asstacttype")));
        KDAssert.assertEquals("流水的往来户与付款处理不一致", true, casRecBill.getLong("payer")== journal.getLong("asstact.masterid"));
        KDAssert.assertEquals("流水的币别与付款处理不一致", true, casRecBill.getLong("currency.id")== journal.getLong("currency.id"));
        KDAssert.assertEquals("流水的本位币与付款处理不一致", true, casRecBill.getLong("basecurrency.id")== journal.getLong("basecurrency.id"));
        // actrecamt is compared directly with receivedamt and localamt with localreceivedamt,
        // since only one journal is checked.
        KDAssert.assertEquals("流水的预付金额与付款处理不一致", 0, casRecBill.getBigDecimal("actrecamt").compareTo(journal.getBigDecimal("receivedamt")));
        KDAssert.assertEquals("流水的预付金额折本币与付款处理不一致", 0, casRecBill.getBigDecimal("localamt").compareTo(journal.getBigDecimal("localreceivedamt")));
    }

}
