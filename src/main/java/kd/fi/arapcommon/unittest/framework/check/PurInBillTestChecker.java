/*
 * Assertion helpers for a purchase receipt bill's entry rows: verified and joined quantities,
 * price-linked verified quantities, and returned and remaining-returnable quantities. The
 * row-index methods pick billentry by position and build their message through assertRow. The
 * return checks take a row the caller has already picked.
 */
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.unittest.framework.KDAssert;

/**
 * 采购入库单校验类：应付核销、关联、联价格核销与退货数量。
 * Rows are taken by zero-based position and shown one-based in the messages; quantities are
 * compared with compareTo.
 */
public class PurInBillTestChecker {

    /**
     * 校验分录应付核销数据：已核销数量，关联数量（下游财务应付单关联的数量）
     */
    public static void entryCheckByQty(DynamicObject purInBill, BigDecimal verifyQty, BigDecimal joinQty, int rowIndex) {
        // Only these two quantities are checked. validateVerifyQtyAndJoinPriceQty covers the
        // fuller set of quantities.
        DynamicObject row = purInBill.getDynamicObjectCollection("billentry").get(rowIndex);
        assertRow(purInBill, rowIndex, "已核销数量", verifyQty, row.getBigDecimal("verifyqty"));
        assertRow(purInBill, rowIndex, "关联数量", joinQty, row.getBigDecimal("joinqty"));
    }

    /**
     * 校验分录核销数量与联价格核销数量
     *
     * @param verifyQty 核销-已核销数量
     * @param unVerifyQty 核销-未核销数量
     * @param joinUnVerifyQty 关联-未核销数量
     * @param joinValidQty 关联-生效数量
     * @param joinPriceQty 已联价格核销-已核销数量
     * @param remainJoinPriceQty 已联价格核销-未核销数量
     * @param rowIndex 分录行号（从 0 开始）
     */
    public static void validateVerifyQtyAndJoinPriceQty(DynamicObject purInBill, BigDecimal verifyQty, BigDecimal unVerifyQty,
                                                        BigDecimal joinUnVerifyQty, BigDecimal joinValidQty,
                                                        BigDecimal joinPriceQty, BigDecimal remainJoinPriceQty, int rowIndex) {
        // The six quantities are asserted in parameter order, from verified through remaining
        // price-linked.
        DynamicObject row = purInBill.getDynamicObjectCollection("billentry").get(rowIndex);
        assertRow(purInBill, rowIndex, "核销已核销数量", verifyQty, row.getBigDecimal("verifyqty"));
        assertRow(purInBill, rowIndex, "核销未核销数量", unVerifyQty, row.getBigDecimal("unverifyqty"));
        assertRow(purInBill, rowIndex, "关联未核销数量", joinUnVerifyQty, row.getBigDecimal("joinunverifyqty"));
        assertRow(purInBill, rowIndex, "关联生效数量", joinValidQty, row.getBigDecimal("joinvalidqty"));
        assertRow(purInBill, rowIndex, "已联价格核销已核销数量", joinPriceQty, row.getBigDecimal("joinpriceqty"));
        assertRow(purInBill, rowIndex, "已联价格核销未核销数量", remainJoinPriceQty, row.getBigDecimal("remainjoinpriceqty"));
    }

    /**
     * 校验分录退货数量、退货基本数量
     */
    public static void validateReturnqtyAndReturnbaseqty(DynamicObject entryRow, BigDecimal returnQty, BigDecimal returnBaseQty) {
        // Checks both the entry-unit and the base-unit returned quantities; the two are compared
        // separately.
        assertAmt("采购入库单分录退货数量计算错误", returnQty, entryRow.getBigDecimal("returnqty"));
        assertAmt("采购入库单分录退货基本数量计算错误", returnBaseQty, entryRow.getBigDecimal("returnbaseqty"));
    }

    /**
     * 校验分录退货数量、退货基本数量、剩余可退数量、剩余可退基本数量
     */
    public static void validateRetrunreQty(DynamicObject entryRow, BigDecimal returnQty, BigDecimal returnBaseQty,
                                           BigDecimal remainReturnQty, BigDecimal remainReturnBaseQty) {
        // Reuses the return check first, then asserts the remaining-returnable quantities in entry
        // and base units.
        validateReturnqtyAndReturnbaseqty(entryRow, returnQty, returnBaseQty);
        assertAmt("采购入库单分录剩余可退数量计算错误", remainReturnQty, entryRow.getBigDecimal("remainreturnqty"));
        assertAmt("采购入库单分录剩余可退基本数量计算错误", remainReturnBaseQty, entryRow.getBigDecimal("remainreturnbaseqty"));
    }

    /**
     * With rowIndex 0 and bill number B1 the message reads B1 第1行分录 followed by the field name,
     * since the position shows one-based.
     */
    private static void assertRow(DynamicObject bill, int rowIndex, String fieldName, BigDecimal expected, BigDecimal actual) {
        assertAmt("编号为：" + bill.getString("billno") + "第" + (rowIndex + 1) + "行分录" + fieldName + "计算错误", expected, actual);
    }

    /**
     * Numeric comparison ignoring scale: 3 and 3.000 compare equal.
     */
    private static void assertAmt(String message, BigDecimal expected, BigDecimal actual) {
        KDAssert.assertEquals(String.format("%s。取值[%s]，比对值[%s]", message, actual, expected), 0, expected.compareTo(actual));
    }
}
