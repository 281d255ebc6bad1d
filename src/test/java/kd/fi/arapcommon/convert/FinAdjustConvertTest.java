package kd.fi.arapcommon.convert;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Finance bills pushed to their adjustment bills: FinApAdjustConvertPlugin (push-writeback/finap-adjust.json)
 * and FinArAdjustConvertPlugin (finar-adjust.json) take the adjustment type from the push parameter, the rate
 * from the org's initial setup, recompute the rows' base and open amounts, the head totals and the plan;
 * an org without initial setup is refused.
 */
public class FinAdjustConvertTest {

    @Test
    public void apAdjustment() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/push-writeback/finap-adjust.json"));

        DynamicObject bill = run.step(0).getValue(ConvertOperationResult.class).getTargets().get(0);
        // adjusttype is taken from the push parameter, not from the source bill.
        assertEquals("buckle", bill.getString("adjusttype"));
        // 200 × 7.1 = 1420.
        assertAmount("1420", bill.getDynamicObjectCollection("detailentry").get(1).getBigDecimal("e_amountbase"));
        assertAmount("226", bill.getDynamicObjectCollection("detailentry").get(1).getBigDecimal("unlockamt"));
        // The head open amount and the single plan row carry the same total, 339.
        assertAmount("339", bill.getBigDecimal("unsettleamount"));
        assertAmount("339", bill.getDynamicObjectCollection("planentity").get(0).getBigDecimal("planpricetax"));
        // The AP message names the payable setup. The AR one in arAdjustment names the receivable
        // setup.
        assertEquals("组织“华南公司”没有进行应付初始设置，无法新增单据。", run.step(1).getValue(ConvertOperationResult.class).getMessage());
    }

    @Test
    public void arAdjustment() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/push-writeback/finar-adjust.json"));

        DynamicObject bill = run.step(0).getValue(ConvertOperationResult.class).getTargets().get(0);
        assertEquals("buckle", bill.getString("adjusttype"));
        // 100 × 7.1 = 710.
        assertAmount("710", bill.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_localamt"));
        // 339 × 7.1 = 2406.9.
        assertAmount("2406.9", bill.getBigDecimal("reclocalamt"));
        assertEquals("组织“华南公司”没有进行应收初始设置，无法新增单据。", run.step(1).getValue(ConvertOperationResult.class).getMessage());
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // compareTo ignores scale. The message shows only the expected value.
        assertEquals(expected, 0, new BigDecimal(expected).compareTo(actual));
    }
}
