package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.unittest.framework.KDAssert;

/**
 * 开票单（应收发票）校验类
 */
public class ArInvoiceBillTestChecker {

    /**
     * 校验开票单前三行的已红冲金额、未红冲金额（不校验数量）。
     * Rows are taken by position (0, 1, 2), so the invoice needs at least three rows. Each check
     * asserts the boolean result of compareTo, with both values in the message.
     *
     * @param message 提示信息前缀，如单据编号
     * @param invoice 开票单
     * @param verifiedAmt1 分录1已红冲金额
     * @param unVerifiedAmt1 分录1未红冲金额
     * @param verifiedAmt2 分录2已红冲金额
     * @param unVerifiedAmt2 分录2未红冲金额
     * @param verifiedAmt3 分录3已红冲金额
     * @param unVerifiedAmt3 分录3未红冲金额
     */
    public static void checkArInvWriteOffAmtNoQty(String message, DynamicObject invoice,
                                                  BigDecimal verifiedAmt1, BigDecimal unVerifiedAmt1,
                                                  BigDecimal verifiedAmt2, BigDecimal unVerifiedAmt2,
                                                  BigDecimal verifiedAmt3, BigDecimal unVerifiedAmt3) {
        DynamicObjectCollection entryCol = invoice.getDynamicObjectCollection("entry");
        // Row i holds the expected verified and then the unverified amount for entry i. Only three
        // entries are checked, even if the invoice has more.
        BigDecimal[][] expected = {{verifiedAmt1, unVerifiedAmt1}, {verifiedAmt2, unVerifiedAmt2}, {verifiedAmt3, unVerifiedAmt3}};
        for (int i = 0; i < expected.length; i++) {
            DynamicObject entryInfo = entryCol.get(i);
            BigDecimal verifiedAmt = entryInfo.getBigDecimal("e_verifiedwriteoffamt");
            BigDecimal unVerifiedAmt = entryInfo.getBigDecimal("e_unverifiedwriteoffamt");
            // message is concatenated into the format string, so it must not contain '%'. A null
            // field value throws NullPointerException at compareTo before the assertion runs.
            KDAssert.assertEquals(String.format(message + "分录%s已红冲金额不正确。取值[%s]，比对值[%s]", i + 1, verifiedAmt, expected[i][0]),
                    true, verifiedAmt.compareTo(expected[i][0]) == 0);
            KDAssert.assertEquals(String.format(message + "分录%s未红冲金额不正确。取值[%s]，比对值[%s]", i + 1, unVerifiedAmt, expected[i][1]),
                    true, unVerifiedAmt.compareTo(expected[i][1]) == 0);
        }
    }
}
