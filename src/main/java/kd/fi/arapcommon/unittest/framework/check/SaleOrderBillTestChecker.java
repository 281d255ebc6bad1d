/*
 * Assertion helpers for a sales order entry row the caller has already loaded, comparing the
 * accumulated receivable and confirmed quantities and amounts with expected values; each field
 * goes through assertAmt, so the first mismatch stops the test.
 */
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.unittest.framework.KDAssert;

/**
 * 销售订单校验类：下游应收单据审核后累加到订单分录的数量与金额。Amounts are compared with compareTo.
 */
public class SaleOrderBillTestChecker {

    /**
     * 校验订单分录累计应收数量、累计应收金额（含税）
     *
     * @param entryRow 销售订单分录
     */
    public static void checkAddQtyAndAmt(DynamicObject entryRow, BigDecimal sumArQty, BigDecimal sumArAmount) {
        // Quantity and amount run in this order, so a wrong quantity is reported even when the
        // amount is also wrong.
        assertAmt("销售订单分录累计应收数量计算错误", sumArQty, entryRow.getBigDecimal("sumarqty"));
        assertAmt("销售订单分录累计应收金额计算错误", sumArAmount, entryRow.getBigDecimal("sumaramount"));
    }

    /**
     * 校验订单分录确认数量、确认基本数量、确认金额（不含税）
     *
     * @param entryRow 销售订单分录
     */
    public static void checkConfirmQtyAndAmt(DynamicObject entryRow, BigDecimal confirmQty, BigDecimal confirmBaseQty,
                                             BigDecimal confirmAmount) {
        assertAmt("销售订单分录确认数量计算错误", confirmQty, entryRow.getBigDecimal("confirmqty"));
        assertAmt("销售订单分录确认基本数量计算错误", confirmBaseQty, entryRow.getBigDecimal("confirmbaseqty"));
        assertAmt("销售订单分录确认金额计算错误", confirmAmount, entryRow.getBigDecimal("confirmamount"));
    }

    private static void assertAmt(String message, BigDecimal expected, BigDecimal actual) {
        // compareTo treats 5 and 5.00 as equal; expected must be non-null, and the message shows
        // the actual value first.
        KDAssert.assertEquals(String.format("%s。取值[%s]，比对值[%s]", message, actual, expected), 0, expected.compareTo(actual));
    }
}
