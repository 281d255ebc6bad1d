/*
 * Assertion helpers for a payment application bill: its paystatus, and per entry row the paid
 * (e_paidamt), locked and unlocked amounts. validatorPayApply checks the status and then the first
 * two entry rows by position. assertAmt compares numerically and reports the actual and expected
 * values in its message.
 */
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.unittest.framework.KDAssert;

/**
 * 付款申请单校验类：付款状态，分录已付金额与关联付款（锁定）金额。Amounts are compared with compareTo.
 */
public class PayApplyBillTestChecker {

    /**
     * 校验付款状态及前两行分录的已付金额、关联付款金额（按位置取行）
     *
     * @param payApply 付款申请单
     * @param payStatus 预期付款状态：Unpaid、Inpayment、Alreadypay
     * @param paidAmt1 第1行已付金额
     * @param lockedAmt1 第1行关联付款金额
     * @param paidAmt2 第2行已付金额
     * @param lockedAmt2 第2行关联付款金额
     */
    public static void validatorPayApply(DynamicObject payApply, String payStatus, BigDecimal paidAmt1, BigDecimal lockedAmt1,
                                         BigDecimal paidAmt2, BigDecimal lockedAmt2) {
        // The status is checked before any row is read.
        validatePayApplyPayStatus(payApply, payStatus);
        // Rows are taken by position 0 and 1, so the bill needs at least two entry rows; a bill
        // with one row fails at get(1).
        DynamicObjectCollection entry = payApply.getDynamicObjectCollection("entry");
        String billNo = payApply.getString("billno");
        assertAmt(billNo + "第1行已付金额计算错误", paidAmt1, entry.get(0).getBigDecimal("e_paidamt"));
        assertAmt(billNo + "第1行关联付款金额计算错误", lockedAmt1, entry.get(0).getBigDecimal("lockedamt"));
        assertAmt(billNo + "第2行已付金额计算错误", paidAmt2, entry.get(1).getBigDecimal("e_paidamt"));
        assertAmt(billNo + "第2行关联付款金额计算错误", lockedAmt2, entry.get(1).getBigDecimal("lockedamt"));
    }

    /**
     * 校验付款状态
     */
    public static void validatePayApplyPayStatus(DynamicObject payApply, String payStatus) {
        // Puts the bill number into the message and compares the status code with Object equality.
        KDAssert.assertEquals(String.format("付款申请单[%s]付款状态与期待值不一致", payApply.getString("billno")),
                payStatus, payApply.getString("paystatus"));
    }

    /**
     * 校验分录的关联付款（锁定）金额、未关联付款（未锁定）金额
     */
    public static void validatePayApplyDetailLock(DynamicObject entryRow, BigDecimal lockedAmt, BigDecimal unLockAmt) {
        // Works on a single row the caller has already picked, unlike validatorPayApply, which
        // picks rows by position.
        assertAmt("付款申请单分录关联付款金额计算错误", lockedAmt, entryRow.getBigDecimal("lockedamt"));
        assertAmt("付款申请单分录未关联付款金额计算错误", unLockAmt, entryRow.getBigDecimal("unlockamt"));
    }

    private static void assertAmt(String message, BigDecimal expected, BigDecimal actual) {
        // compareTo ignores scale, so 50 and 50.00 pass. The expected value must not be null.
        KDAssert.assertEquals(String.format("%s。取值[%s]，比对值[%s]", message, actual, expected), 0, expected.compareTo(actual));
    }
}
