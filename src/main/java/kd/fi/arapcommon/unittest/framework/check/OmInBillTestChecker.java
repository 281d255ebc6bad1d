/*
 * Checks one entry row of an outsourced receipt bill, taken by position, for its verified quantity
 * and its joined quantity, comparing each numerically with compareTo.
 */
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.unittest.framework.KDAssert;

/**
 * 委外入库单（委外完工入库单、委外入库单）校验类
 */
public class OmInBillTestChecker {

    /**
     * 校验分录应付核销数据：已核销数量，关联数量（下游财务应付单关联的数量）。
     * The row is taken by zero-based position and shown one-based in the messages.
     */
    public static void entryCheckByQty(DynamicObject omInBill, BigDecimal verifyQty, BigDecimal joinQty, int rowIndex) {
        // An index beyond the billentry rows fails inside get before any assertion runs.
        DynamicObject row = omInBill.getDynamicObjectCollection("billentry").get(rowIndex);
        String prefix = "编号为：" + omInBill.getString("billno") + "第" + (rowIndex + 1) + "行分录";
        BigDecimal actualVerifyQty = row.getBigDecimal("verifyqty");
        BigDecimal actualJoinQty = row.getBigDecimal("joinqty");
        // Quantities of 5 and 5.00 compare equal. The message shows the actual value before the
        // expected one.
        KDAssert.assertEquals(String.format("%s已核销数量计算错误。取值[%s]，比对值[%s]", prefix, actualVerifyQty, verifyQty),
                0, verifyQty.compareTo(actualVerifyQty));
        KDAssert.assertEquals(String.format("%s关联数量计算错误。取值[%s]，比对值[%s]", prefix, actualJoinQty, joinQty),
                0, joinQty.compareTo(actualJoinQty));
    }
}
