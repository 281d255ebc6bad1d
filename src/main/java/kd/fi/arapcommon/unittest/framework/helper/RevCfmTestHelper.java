/*
 * Fills in the confirmation fields of a pushed, unsaved revenue-confirmation bill, either from one
 * header percentage or from a per-row amount. It also wraps existence checks for the bill. Both
 * fill methods write every entry row first and then call setHeadConfirmAmt, which reads those
 * rows. So the header total and its local-currency amount always match the rows just set.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.unittest.framework.check.RevCfmBillTestChecker;

/**
 * 收入确认单辅助类：设置下推的收入确认单的确认比例或确认金额，校验收入确认单是否存在
 */
public class RevCfmTestHelper {

    /**
     * 校验收入确认单是否存在
     *
     * @param revCfmBillId 收入确认单id
     * @param expected 预期是否存在
     */
    public static void checkRevCfmExist(long revCfmBillId, Boolean expected) {
        // Delegates to RevCfmBillTestChecker, which does the assertion.
        RevCfmBillTestChecker.checkRevCfmExists(revCfmBillId, expected);
    }

    /**
     * 校验应收单是否自动生成了收入确认单
     *
     * @param finArBillId 财务应收单id
     * @param expected 预期是否生成
     */
    public static void checkAutoRevCfmExist(long finArBillId, Boolean expected) {
        // Delegates to RevCfmBillTestChecker with the receivable bill's id rather than a
        // confirmation bill id.
        RevCfmBillTestChecker.checkAutoRevCfmExists(finArBillId, expected);
    }

    /**
     * 按表头确认比例确认：每行确认金额、确认数量为其金额、数量乘以比例（如 20 即 20%），金额按两位小数四舍五入；表头确认金额为各行合计
     *
     * @param revCfmBill 下推的收入确认单（未保存）
     * @param confirmRate 确认比例（百分数）
     */
    public static void setByHeadConfirmPercent(DynamicObject revCfmBill, BigDecimal confirmRate) {
        revCfmBill.set("confirmway", "RATE");
        revCfmBill.set("confirmrate", confirmRate);
        // The percentage becomes a fraction at scale 10. Example: 20 gives 0.2000000000.
        BigDecimal rate = confirmRate.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP);
        DynamicObjectCollection entry = revCfmBill.getDynamicObjectCollection("entry");
        for (DynamicObject row : entry) {
            row.set("e_confirmrate", confirmRate);
            // Example: e_amount 333.33 times 0.2 is 66.666, which rounds to 66.67.
            row.set("e_confirmamt", row.getBigDecimal("e_amount").multiply(rate).setScale(2, RoundingMode.HALF_UP));
            // The quantity is not rounded. Example: 3 times 0.2000000000 gives 0.6000000000.
            row.set("e_confirmqty", row.getBigDecimal("e_quantity").multiply(rate));
        }
        setHeadConfirmAmt(revCfmBill);
    }

    /**
     * 按金额确认：第 i 行确认金额为 confirmAmts[i]，确认数量、确认比例按该金额占行金额的比例折算；表头确认金额为各行合计
     *
     * @param revCfmBill 下推的收入确认单（未保存）
     * @param confirmAmts 各行确认金额，个数不少于分录行数
     */
    public static void setByHeadConfirmAmt(DynamicObject revCfmBill, BigDecimal[] confirmAmts) {
        DynamicObjectCollection entry = revCfmBill.getDynamicObjectCollection("entry");
        // The loop runs over the entry rows, so extra amounts are ignored and too few amounts
        // throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = entry.get(i);
            BigDecimal amount = row.getBigDecimal("e_amount");
            // A row without an amount cannot be split proportionally, so its quantity and rate
            // stay zero.
            BigDecimal rate = amount.signum() == 0 ? BigDecimal.ZERO : confirmAmts[i].divide(amount, 10, RoundingMode.HALF_UP);
            row.set("e_confirmamt", confirmAmts[i]);
            row.set("e_confirmqty", row.getBigDecimal("e_quantity").multiply(rate));
            row.set("e_confirmrate", rate.multiply(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_UP));
        }
        setHeadConfirmAmt(revCfmBill);
    }

    /**
     * Sums e_confirmamt over the rows into confirmamt, and multiplies the sum by the bill's
     * exchange rate to get confirmlocamt.
     */
    private static void setHeadConfirmAmt(DynamicObject revCfmBill) {
        BigDecimal confirmAmt = BigDecimal.ZERO;
        for (DynamicObject row : revCfmBill.getDynamicObjectCollection("entry")) {
            confirmAmt = confirmAmt.add(row.getBigDecimal("e_confirmamt"));
        }
        // A zero exchange rate is treated as 1, so the local amount then equals the confirm
        // amount.
        BigDecimal exchangeRate = revCfmBill.getBigDecimal("exchangerate").signum() == 0 ? BigDecimal.ONE : revCfmBill.getBigDecimal("exchangerate");
        revCfmBill.set("confirmamt", confirmAmt);
        // Example: 100.00 at rate 6.045 gives 604.50.
        revCfmBill.set("confirmlocamt", confirmAmt.multiply(exchangeRate).setScale(2, RoundingMode.HALF_UP));
    }
}
