/*
 * Assertion helpers for a purchase order (pm_purorderbill): head prepaid and paid amounts, the
 * first two payment-plan rows, and per material row the quantity and amount joined to payables.
 * The id overloads and the full and zero checks load the order by id. The others take an order the
 * caller has already loaded. assertAmt compares numerically with compareTo.
 */
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.unittest.framework.KDAssert;

/**
 * 采购订单（含委外订单）校验类：表头预付、已付金额，付款计划行付款金额，物料行关联应付数据。
 * Amounts are compared with compareTo.
 */
public class PurOrderBillTestChecker {

    /**
     * Entity key used by every method here that loads the order by id.
     */
    private static final String ENTITY_NAME = "pm_purorderbill";

    /**
     * 校验表头已预付金额、已付金额
     */
    public static void validatePurOrderHeadAmt(DynamicObject purOrderBill, BigDecimal prepaidAmount, BigDecimal paidAmount) {
        assertAmt("采购订单表头已预付金额计算错误", prepaidAmount, purOrderBill.getBigDecimal("prepaidamount"));
        assertAmt("采购订单表头已付金额计算错误", paidAmount, purOrderBill.getBigDecimal("paidamount"));
    }

    /**
     * 加载采购订单并校验前两行付款计划
     */
    public static void validatePurOrderPayEntry(long purOrderBillId, BigDecimal payAmount1, BigDecimal paidAmount1,
                                                BigDecimal payAmount2, BigDecimal paidAmount2) {
        // Loads a fresh copy by id and delegates to the DynamicObject overload.
        validatePurOrderPayEntry(BusinessDataServiceHelper.loadSingle(purOrderBillId, ENTITY_NAME), payAmount1, paidAmount1,
                payAmount2, paidAmount2);
    }

    /**
     * 校验前两行付款计划的付款金额、已付金额（按位置取行）
     */
    public static void validatePurOrderPayEntry(DynamicObject purOrderBill, BigDecimal payAmount1, BigDecimal paidAmount1,
                                                BigDecimal payAmount2, BigDecimal paidAmount2) {
        // Rows 0 and 1 of purbillentry_pay are read by position, so the order needs at least two
        // payment-plan rows.
        DynamicObjectCollection payEntry = purOrderBill.getDynamicObjectCollection("purbillentry_pay");
        assertAmt("采购订单付款计划第1行付款金额计算错误", payAmount1, payEntry.get(0).getBigDecimal("payamount"));
        assertAmt("采购订单付款计划第1行已付金额计算错误", paidAmount1, payEntry.get(0).getBigDecimal("paidamount"));
        assertAmt("采购订单付款计划第2行付款金额计算错误", payAmount2, payEntry.get(1).getBigDecimal("payamount"));
        assertAmt("采购订单付款计划第2行已付金额计算错误", paidAmount2, payEntry.get(1).getBigDecimal("paidamount"));
    }

    /**
     * 全量下推财务应付单后：每个物料行的关联应付数量、关联应付金额等于其数量、价税合计
     */
    public static void validatePurOrderApDataByFull(long purOrderBillId) {
        DynamicObject purOrderBill = BusinessDataServiceHelper.loadSingle(purOrderBillId, ENTITY_NAME);
        // Each material row is held to its own quantity and amount, so a partial push on any row
        // fails the check.
        for (DynamicObject row : purOrderBill.getDynamicObjectCollection("billentry")) {
            // Expected values come from the same row: qty 10 and amountandtax 1000 require
            // joinpayqty 10 and joinpayamount 1000.
            assertAmt("采购订单物料行关联应付数量计算错误", row.getBigDecimal("qty"), row.getBigDecimal("joinpayqty"));
            assertAmt("采购订单物料行关联应付金额计算错误", row.getBigDecimal("amountandtax"), row.getBigDecimal("joinpayamount"));
        }
    }

    /**
     * 应付单删除后：每个物料行的关联应付数量、关联应付金额为 0
     */
    public static void validatePurOrderApDataByZero(long purOrderBillId) {
        DynamicObject purOrderBill = BusinessDataServiceHelper.loadSingle(purOrderBillId, ENTITY_NAME);
        // With no material rows neither loop asserts anything, so both the full and the zero check
        // pass trivially.
        for (DynamicObject row : purOrderBill.getDynamicObjectCollection("billentry")) {
            assertAmt("采购订单物料行关联应付数量应为0", BigDecimal.ZERO, row.getBigDecimal("joinpayqty"));
            assertAmt("采购订单物料行关联应付金额应为0", BigDecimal.ZERO, row.getBigDecimal("joinpayamount"));
        }
    }

    private static void assertAmt(String message, BigDecimal expected, BigDecimal actual) {
        // Shows the actual then the expected value. The expected value must not be null, since
        // compareTo is called on it.
        KDAssert.assertEquals(String.format("%s。取值[%s]，比对值[%s]", message, actual, expected), 0, expected.compareTo(actual));
    }
}
