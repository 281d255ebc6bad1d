/*
 * Static amount checks shared by the ARAP check helpers, run on bill and entry data. Each overload
 * reads or receives BigDecimal values and compares them; on failure it throws AmountCheckExecption
 * whose ErrorCode message is a localized pattern filled with the bill number and the caller's msg.
 * No overload returns a value, so a normal return means the check passed, and the first failing
 * check stops the caller.
 */
package kd.fi.arapcommon.check.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.fi.arapcommon.exception.AmountCheckExecption;

/**
 * 金额校验工具类
 */
public class AmountCompareHelper {
    /**
     * 存在2个金额字段互相校验。
     * @param billNo       单据编号
     * @param bill         单据数据包
     * @param amountKey1   金额字段1
     * @param amountKey2   金额字段2
     * @param msg          校验失败信息
     */
    public static void compare(String billNo, DynamicObject bill, String amountKey1, String amountKey2, String msg) {
        // Passing case: amount2 may share amount1's sign and exceed it by less than 0.1, so 100 vs
        // 100.05 passes and 100 vs 100.1 fails. If either amount is zero, the product is zero and
        // this same-sign branch is taken.
        BigDecimal amount1 = bill.getBigDecimal(amountKey1);
        BigDecimal amount2 = bill.getBigDecimal(amountKey2);
        if (amount1.multiply(amount2).compareTo(BigDecimal.ZERO) >= 0) {
            // 同正负
            if (amount1.abs().compareTo(amount2.abs()) < 0) {
                if (amount2.abs().subtract(amount1.abs()).abs().compareTo(BigDecimal.valueOf(0.1)) >= 0) {
                    ErrorCode errorCode = new ErrorCode("ExecCtrlHelper_0", String.format(ResManager.loadKDString("单据%1$s-%2$s", "AmountCompareHelper_0", "fi-arapcommon"), billNo, msg));
                    throw new AmountCheckExecption(errorCode);
                }
            }
        } else {
            // With opposite signs only amount2's size decides, so 100 vs -0.05 passes and 100 vs
            // -0.2 fails.
            if (amount2.abs().compareTo(BigDecimal.valueOf(0.1)) > 0) {
                ErrorCode errorCode = new ErrorCode("ExecCtrlHelper_0", String.format(ResManager.loadKDString("单据%1$s-%2$s", "AmountCompareHelper_0", "fi-arapcommon"), billNo, msg));
                throw new AmountCheckExecption(errorCode);
            }
        }
    }

    /**
     * 存在3个金额字段，其中2和3之和与1相等。
     * @param billNo       单据编号
     * @param bill         单据数据包
     * @param amountKey1   金额字段1
     * @param amountKey2   金额字段2
     * @param amountKey3   金额字段3
     * @param msg          校验失败信息
     */
    public static void compare(String billNo, DynamicObject bill, String amountKey1, String amountKey2, String amountKey3, String msg) {
        BigDecimal amount1 = bill.getBigDecimal(amountKey1);
        BigDecimal amount2 = bill.getBigDecimal(amountKey2);
        BigDecimal amount3 = bill.getBigDecimal(amountKey3);
        // Requires exact equality with no 0.1 tolerance; compareTo ignores scale, so 100 and
        // 100.00 match.
        if (amount2.add(amount3).subtract(amount1).compareTo(BigDecimal.ZERO) != 0) {
            ErrorCode errorCode = new ErrorCode("ExecCtrlHelper_0", String.format(ResManager.loadKDString("单据%1$s-%2$s", "AmountCompareHelper_0", "fi-arapcommon"), billNo, msg));
            throw new AmountCheckExecption(errorCode);
        }
    }

    /**
     * 存在2个金额字段互相校验。
     */
    public static void compare(String billNo, BigDecimal amount1, BigDecimal amount2, String msg) {
        // Symmetric check that passes only when the signs agree and the absolute sizes differ by
        // at most 0.1 in either direction, so 50 vs 50.1 passes and 50 vs 50.11 fails. It uses
        // code ExecCtrlHelper_1, unlike the other overloads.
        BigDecimal subtract = amount1.abs().subtract(amount2.abs());
        if (amount1.multiply(amount2).compareTo(BigDecimal.ZERO) >= 0
                && subtract.abs().subtract(new BigDecimal("0.1")).compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        ErrorCode errorCode = new ErrorCode("ExecCtrlHelper_1", String.format(ResManager.loadKDString("单据%1$s-%2$s", "AmountCompareHelper_0", "fi-arapcommon"), billNo, msg));
        throw new AmountCheckExecption(errorCode);
    }

    /**
     * 判断金额不能为0
     */
    public static void compare(String billNo, BigDecimal lockedAmt, String msg) {
        // compareTo treats 0.00 as zero, so a zero at any scale throws.
        if(lockedAmt.compareTo(BigDecimal.ZERO) == 0){
            ErrorCode errorCode = new ErrorCode("ExecCtrlHelper_0", String.format(ResManager.loadKDString("单据%1$s-%2$s", "AmountCompareHelper_0", "fi-arapcommon"), billNo, msg));
            throw new AmountCheckExecption(errorCode);
        }
    }
}
