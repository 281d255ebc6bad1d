/*
 * Assertion helpers for tests of the revenue confirmation bill (ar_revcfmbill) that compare stored
 * amounts and quantities with expected values and check that related records exist. Row and header
 * checks read fields from an already-loaded DynamicObject. The existence and verify-record checks
 * query the database through QueryServiceHelper or BOTPHelper. Each check passes its message to
 * KDAssert, so the first mismatch ends the test.
 */
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * description: 收入确认单校验器
 *
 */
public class RevCfmBillTestChecker {

    /**
     * 明细分录核销校验
     *
     * @param detailEntryRow     明细分录行
     * @param expectedVerifyQty  预期核销数量
     * @param expectedVerifyAmt  预期核销金额
     * @param expectedUnVerifyQty 预期未核销数量
     * @param expectedUnVerifyAmt 预期未核销金额
     */
    public static void validateDetailEntryVerify(DynamicObject detailEntryRow, BigDecimal expectedVerifyQty,
            BigDecimal expectedVerifyAmt, BigDecimal expectedUnVerifyQty, BigDecimal expectedUnVerifyAmt) {
        // Every comparison calls expected.compareTo(actual) and asserts the result is 0, so only
        // the numeric value matters: an expected 5 against a stored 5.00 gives 0 and passes. A
        // null expected argument throws NullPointerException before any assertion runs. The four
        // checks run in a fixed order: verified qty, unverified qty, verified amount, unverified
        // amount.
        BigDecimal verifyQty = detailEntryRow.getBigDecimal("e_verifiedqty");
        assertEquals("明细行核销数量校验失败", 0, expectedVerifyQty.compareTo(verifyQty));
        BigDecimal unVerifyQty = detailEntryRow.getBigDecimal("e_unverifyqty");
        assertEquals("明细行未核销数量校验失败", 0, expectedUnVerifyQty.compareTo(unVerifyQty));
        BigDecimal verifyAmt = detailEntryRow.getBigDecimal("e_verifiedamt");
        assertEquals("明细行核销金额校验失败", 0, expectedVerifyAmt.compareTo(verifyAmt));
        BigDecimal unVerifyAmt = detailEntryRow.getBigDecimal("e_unverifyamt");
        assertEquals("明细行未核销金额校验失败", 0, expectedUnVerifyAmt.compareTo(unVerifyAmt));
    }

    /**
     * Puts the message first and the expected value second, so the existence checks below can pass
     * booleans and the value checks can pass the int 0 against the boxed compareTo result.
     */
    private static void assertEquals(String message, Object expected, Object actual) {
        KDAssert.assertEquals(message, expected, actual);
    }

    /**
     * 校验收入确认单是否存在
     *
     * @param billId   收入确认单ID
     * @param expected 预期结果
     */
    public static void checkRevCfmExists(long billId, boolean expected) {
        // Looks up the bill by entity name and primary key. Passing expected as false lets a test
        // assert that a bill was deleted or never created.
        boolean result = QueryServiceHelper.exists("ar_revcfmbill", billId);
        assertEquals("未找到收入确认单", expected, result);
    }

    /**
     * 校验是否自动生成收入确认单
     *
     * @param finBillId 应收单ID
     * @param expected  预期结果
     */
    public static void checkAutoRevCfmExists(long finBillId, boolean expected) {
        // Gets the bills pushed downstream from the receivable bill, keyed by target entity name
        // to a set of target ids.
        Map<String, HashSet<Long>> result = BOTPHelper.findTargetBills("ar_finarbill", finBillId);
        boolean exist = false;
        // If the map is empty, exist stays false. Otherwise only the id set stored under
        // ar_revcfmbill decides the result.
        if (!EmptyUtils.isEmpty(result)) {
            exist = EmptyUtils.isNotEmpty(result.get("ar_revcfmbill"));
        }
        assertEquals("未自动生成收入确认单", expected, exist);
    }

    /**
     * 校验明细分录金额字段
     *
     * @param detailEntryRow 明细分录行
     */
    public static void validateDetailEntryAmt(DynamicObject detailEntryRow, BigDecimal disCountAmt, BigDecimal unitPrice,
            BigDecimal taxUnitPrice, BigDecimal amount, BigDecimal localAmount, BigDecimal confirmAmt) {
        // Uses the same compareTo-equals-zero pattern as the verify check. It covers the discount
        // amount, actual unit price, actual tax-inclusive unit price, amount, local-currency
        // amount and confirmed amount, in that order.
        BigDecimal rowDisCountAmt = detailEntryRow.getBigDecimal("e_discountamount");
        assertEquals("明细行折扣额校验失败", 0, disCountAmt.compareTo(rowDisCountAmt));
        BigDecimal rowUnitPrice = detailEntryRow.getBigDecimal("e_actunitprice");
        assertEquals("明细行实际单价校验失败", 0, unitPrice.compareTo(rowUnitPrice));
        BigDecimal rowUnitTaxPrice = detailEntryRow.getBigDecimal("e_acttaxunitprice");
        assertEquals("明细行实际含税单价校验失败", 0, taxUnitPrice.compareTo(rowUnitTaxPrice));
        BigDecimal rowAmount = detailEntryRow.getBigDecimal("e_amount");
        assertEquals("明细行金额校验失败", 0, amount.compareTo(rowAmount));
        BigDecimal rowLocalAmount = detailEntryRow.getBigDecimal("e_localamt");
        assertEquals("明细行金额折本币校验失败", 0, localAmount.compareTo(rowLocalAmount));
        BigDecimal rowConfirmAmt = detailEntryRow.getBigDecimal("e_confirmamt");
        assertEquals("明细行确认金额校验失败", 0, confirmAmt.compareTo(rowConfirmAmt));
    }

    /**
     * 校验表头总金额
     *
     * @param revCfmBill             收入确认单
     */
    public static void validateHeadAmt(DynamicObject revCfmBill, BigDecimal amount, BigDecimal localAmount,
            BigDecimal confirmAmount, BigDecimal confirmLocalAmount, BigDecimal unVerifyAmount) {
        // The header totals are checked against the fields amount, localamt, confirmamt,
        // confirmlocamt and unverifyamt. It does not sum the entry rows itself.
        BigDecimal headAmount = revCfmBill.getBigDecimal("amount");
        assertEquals("表头总金额校验失败", 0, amount.compareTo(headAmount));
        BigDecimal headLocalAmount = revCfmBill.getBigDecimal("localamt");
        assertEquals("表头总金额折本币校验失败", 0, localAmount.compareTo(headLocalAmount));
        BigDecimal headConfirmAmount = revCfmBill.getBigDecimal("confirmamt");
        assertEquals("表头确认金额校验失败", 0, confirmAmount.compareTo(headConfirmAmount));
        BigDecimal headConfirmLocalAmount = revCfmBill.getBigDecimal("confirmlocamt");
        assertEquals("表头确认金额折本币校验失败", 0, confirmLocalAmount.compareTo(headConfirmLocalAmount));
        BigDecimal headUnVerifyAmount = revCfmBill.getBigDecimal("unverifyamt");
        assertEquals("表头未核销金额校验失败", 0, unVerifyAmount.compareTo(headUnVerifyAmount));
    }

    /**
     * 校验核销记录
     *
     * @param mainBillId 主单ID
     * @param asstBillId 辅单ID
     */
    public static void validateVerifyRecord(long mainBillId, long asstBillId) {
        // Both filters must match: the record's own billid is the main bill, and one of its entry
        // rows has e_billid equal to the auxiliary bill.
        DynamicObjectCollection verifyRecords = QueryServiceHelper.query("ar_verifyrecord", "id",
                new QFilter[]{ new QFilter("billid", "=", mainBillId),
                        new QFilter("entry.e_billid", "=", asstBillId) });
        // Any record count of one or more passes. The count is not checked.
        KDAssert.assertEquals("未生成对应核销记录", true, verifyRecords.size() != 0);
    }

    /**
     * rowIndex is zero-based in the entry collection, but the messages show it one-based. For
     * example, rowIndex 0 is reported as row 1 of the bill number read from billno.
     */
    public static void entryCheckByArRevVerify(DynamicObject revCfmBill, BigDecimal e_recqty, BigDecimal e_unrecqty,
            BigDecimal e_recbaseqty, BigDecimal e_unrecbaseqty, BigDecimal e_recamt, BigDecimal e_unrecamt,
            int rowIndex) {
        DynamicObject entry = revCfmBill.getDynamicObjectCollection("entry").get(rowIndex);
        // Each assertion passes only when compareTo between the expected value and the entry field
        // returns 0, so scale differences are ignored here as well.
        KDAssert.assertEquals("编号为：" + revCfmBill.getString("billno") + "第" + (rowIndex + 1)
                        + "行分录已应收数量计算错误", e_recqty.compareTo(entry.getBigDecimal("e_recqty")),
                0);
        KDAssert.assertEquals("编号为：" + revCfmBill.getString("billno") + "第" + (rowIndex + 1)
                        + "行分录未应收数量计算错误", e_unrecqty.compareTo(entry.getBigDecimal("e_unrecqty")),
                0);
        KDAssert.assertEquals("编号为：" + revCfmBill.getString("billno") + "第" + (rowIndex + 1)
                        + "行分录已应收基本数量计算错误", e_recbaseqty.compareTo(entry.getBigDecimal("e_recbaseqty")), 0);
        KDAssert.assertEquals("编号为：" + revCfmBill.getString("billno") + "第" + (rowIndex + 1)
                        + "行分录未应收基本数量计算错误", e_unrecbaseqty.compareTo(entry.getBigDecimal("e_unrecbaseqty")),
                0);
        KDAssert.assertEquals("编号为：" + revCfmBill.getString("billno") + "第" + (rowIndex + 1)
                        + "行分录已应收金额计算错误", e_recamt.compareTo(entry.getBigDecimal("e_recamt")), 0);
        KDAssert.assertEquals("编号为：" + revCfmBill.getString("billno") + "第" + (rowIndex + 1)
                        + "行分录未应收金额计算错误", e_unrecamt.compareTo(entry.getBigDecimal("e_unrecamt")), 0);
    }

}
