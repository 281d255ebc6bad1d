/*
 * Assertion helpers for tests on a sales outbound bill: they compare the written-off quantities on
 * its billentry rows with expected values, and they check whether the bill has ar_busbill targets
 * downstream. The row checks take a bill the caller has already loaded and a zero-based row index.
 * checkEntryAllQty loads the bill by id itself and holds every row to the same expected values.
 * Each quantity comparison goes through assertRow, which fails with the bill number, the one-based
 * row and the field label.
 */
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * 销售出库单校验类：应收核销、联价格核销与暂估应收核销数量，是否已下推暂估应收单。
 * Rows are taken by zero-based position and shown one-based in the messages; quantities are
 * compared with compareTo.
 */
public class SalOutBillTestChecker {

    /**
     * Entity key used both to load the bill by id and as the source entity when looking up linked
     * downstream bills.
     */
    private static final String ENTITY_NAME = "im_saloutbill";

    /**
     * 校验分录已核销数量
     */
    public static void entryCheckByQty(DynamicObject salOutBill, BigDecimal verifyQty, int rowIndex) {
        // get(rowIndex) throws IndexOutOfBoundsException when the bill has fewer rows than
        // rowIndex + 1.
        DynamicObject row = salOutBill.getDynamicObjectCollection("billentry").get(rowIndex);
        assertRow(salOutBill, rowIndex, "已核销数量", verifyQty, row.getBigDecimal("verifyqty"));
    }

    /**
     * 校验分录已核销数量、已核销基本数量
     */
    public static void entryCheckByQty(DynamicObject salOutBill, BigDecimal verifyQty, BigDecimal verifyBaseQty, int rowIndex) {
        // The single-quantity check runs first, so a mismatch on verifyqty stops the test before
        // verifybaseqty is read.
        entryCheckByQty(salOutBill, verifyQty, rowIndex);
        DynamicObject row = salOutBill.getDynamicObjectCollection("billentry").get(rowIndex);
        assertRow(salOutBill, rowIndex, "已核销基本数量", verifyBaseQty, row.getBigDecimal("verifybaseqty"));
    }

    /**
     * 校验分录已联价格核销数量
     */
    public static void entryCheckJoinPriceQty(DynamicObject salOutBill, BigDecimal joinPriceQty, int rowIndex) {
        DynamicObject row = salOutBill.getDynamicObjectCollection("billentry").get(rowIndex);
        assertRow(salOutBill, rowIndex, "已联价格核销数量", joinPriceQty, row.getBigDecimal("joinpriceqty"));
    }

    /**
     * 校验销售出库单每行的暂估应收已核销数量、已核销基本数量、已核销主数量
     *
     * @param salOutBillId 销售出库单id
     * @param arWrittenOffQty 暂估应收已核销数量
     * @param arWrittenOffBaseQty 暂估应收已核销基本数量
     * @param arWrittenOffMainQty 暂估应收已核销主数量
     * @param isWrittenOff 预期是否存在已核销数量（三者不全为 0）
     */
    public static void checkEntryAllQty(Long salOutBillId, BigDecimal arWrittenOffQty, BigDecimal arWrittenOffBaseQty,
                                        BigDecimal arWrittenOffMainQty, boolean isWrittenOff) {
        // The bill is loaded by id, so the checks see the values as saved rather than any object
        // the caller still holds.
        DynamicObject salOutBill = BusinessDataServiceHelper.loadSingle(salOutBillId, ENTITY_NAME);
        // Counts from 0 only to label rows in messages, where it is printed plus one.
        int rowIndex = 0;
        for (DynamicObject row : salOutBill.getDynamicObjectCollection("billentry")) {
            BigDecimal qty = row.getBigDecimal("arwrittenoffqty");
            BigDecimal baseQty = row.getBigDecimal("arwrittenoffbaseqty");
            BigDecimal mainQty = row.getBigDecimal("arwrittenoffmainqty");
            assertRow(salOutBill, rowIndex, "暂估应收已核销数量", arWrittenOffQty, qty);
            assertRow(salOutBill, rowIndex, "暂估应收已核销基本数量", arWrittenOffBaseQty, baseQty);
            assertRow(salOutBill, rowIndex, "暂估应收已核销主数量", arWrittenOffMainQty, mainQty);
            // A row counts as written off when any of the three quantities is non-zero, for
            // example 0, 0 and 5 gives true; signum ignores scale, so 0.00 counts as zero.
            boolean writtenOff = qty.signum() != 0 || baseQty.signum() != 0 || mainQty.signum() != 0;
            // Passing all three expected quantities as zero with isWrittenOff true passes the
            // three quantity asserts but fails here.
            KDAssert.assertEquals("编号为：" + salOutBill.getString("billno") + "第" + (rowIndex + 1) + "行分录暂估应收核销状态错误",
                    isWrittenOff, writtenOff);
            rowIndex++;
        }
    }

    /**
     * 校验销售出库单是否已下推暂估应收单（按单据关联关系）
     */
    public static void checkIsPushBusAr(long salOutBillId, boolean expected) {
        // The map goes from target entity key to the ids of linked bills; only the ar_busbill key
        // is read.
        Map<String, HashSet<Long>> targets = BOTPHelper.findTargetBills(ENTITY_NAME, salOutBillId);
        // A null map, a missing key and an empty id set all count as not pushed.
        boolean pushed = targets != null && targets.get("ar_busbill") != null && !targets.get("ar_busbill").isEmpty();
        KDAssert.assertEquals(expected ? "销售出库单未下推暂估应收单" : "销售出库单仍关联暂估应收单", expected, pushed);
    }

    private static void assertRow(DynamicObject bill, int rowIndex, String fieldName, BigDecimal expected, BigDecimal actual) {
        String message = "编号为：" + bill.getString("billno") + "第" + (rowIndex + 1) + "行分录" + fieldName + "计算错误";
        // compareTo returns 0 for 10 and 10.00, so scale does not matter; expected is the receiver
        // and must be non-null, and the message prints the actual value before the expected one.
        KDAssert.assertEquals(String.format("%s。取值[%s]，比对值[%s]", message, actual, expected), 0, expected.compareTo(actual));
    }
}
