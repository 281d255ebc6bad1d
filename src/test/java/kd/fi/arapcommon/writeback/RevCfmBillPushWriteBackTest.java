/*
 * Four steps: step 0 converts a receivable into a confirmation, step 1 prints the receivable after
 * the write-back, step 2 expects a conversion refused for an org without initial setup, and step 3
 * converts a reversal.
 */
package kd.fi.arapcommon.writeback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Revenue confirmation of finance receivables (scenario push-writeback/finar-revcfm.json):
 * RevcfmbillConvertPlugin computes the confirmed amounts and rates and takes the source number (ar_005);
 * RevCfmBillWriteBack, on the saved confirmation, recomputes the receivable rows' confirmed base quantities;
 * RevCfmBillChargeAgainstConvertPlugin numbers the reversal after the written-off receivable.
 */
public class RevCfmBillPushWriteBackTest {

    @Test
    public void confirmWriteBackAndChargeAgainst() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/push-writeback/finar-revcfm.json"));

        DynamicObject cfm = run.step(0).getValue(ConvertOperationResult.class).getTargets().get(0);
        assertEquals("FA-201", cfm.getString("billno"));
        DynamicObject partial = cfm.getDynamicObjectCollection("entry").get(0);
        // Row 0 is a partial confirmation: confirmed tax 39 at a row rate of 30, while the head
        // rate is 53.33, so the head rate is not simply taken from the first row.
        assertAmount("39", partial.getBigDecimal("e_confirmtax"));
        assertAmount("30", partial.getBigDecimal("e_confirmrate"));
        assertAmount("53.33", cfm.getBigDecimal("confirmrate"));

        List<?> printed = run.step(1).getValue(List.class);
        DynamicObject finAr = (DynamicObject) printed.get(0);
        // On row 0 the confirmed base quantity 36 and the unconfirmed 84 add up to 120.
        assertAmount("36", finAr.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_confirmedbaseqty"));
        assertAmount("84", finAr.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unconfirmbaseqty"));
        assertAmount("60", finAr.getDynamicObjectCollection("entry").get(1).getBigDecimal("e_confirmedbaseqty"));

        ConvertOperationResult refused = run.step(2).getValue(ConvertOperationResult.class);
        assertFalse(refused.isSuccess());
        assertEquals("组织“华南公司”没有进行初始设置，无法新增单据。", refused.getMessage());

        // The reversal is numbered after the written-off receivable, FA-201 with the suffix -CX.
        DynamicObject reversal = run.step(3).getValue(ConvertOperationResult.class).getTargets().get(0);
        assertEquals("FA-201-CX", reversal.getString("billno"));
        assertEquals("10", reversal.getString("billsrctype"));
    }

    /**
     * Compares by value with compareTo, so a scale difference such as 39 against 39.00 still
     * passes.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(expected, 0, new BigDecimal(expected).compareTo(actual));
    }
}
