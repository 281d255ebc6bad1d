/*
 * Replays the AP and AR base-amount push scenarios. In each one, step 0 yields a converted bill
 * whose base-currency amounts are checked, and step 1 is refused for an org without initial setup.
 * assertAmount compares by value and passes the expected text as the failure message.
 */
package kd.fi.arapcommon.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Business bills pushed to finance bills: FinApLocAmtConvertPlugin (push-writeback/busbill-finap-locamt.json)
 * and FinArLocAmtConvertPlugin (busbill-finar-locamt.json) take the rate from the org's initial setup and
 * fill the base-currency amounts of rows, plan rows (the last row takes the remainder) and head.
 */
public class FinLocAmtConvertTest {

    @Test
    public void apBaseAmountsAndMissingInit() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/push-writeback/busbill-finap-locamt.json"));

        DynamicObject usd = run.step(0).getValue(ConvertOperationResult.class).getTargets().get(0);
        assertAmount("1420.07", usd.getDynamicObjectCollection("detailentry").get(1).getBigDecimal("e_amountbase"));
        assertAmount("2406.97", usd.getBigDecimal("pricetaxtotalbase"));
        // Both scenarios expect the same head figure 2406.97 and plan row 1 figure 1604.67, so the
        // AP and AR plugins must round head and plan amounts alike.
        assertAmount("1604.67", usd.getDynamicObjectCollection("planentity").get(1).getBigDecimal("planpricetaxloc"));

        ConvertOperationResult refused = run.step(1).getValue(ConvertOperationResult.class);
        assertFalse(refused.isSuccess());
        assertEquals("组织“华南公司”没有进行应付初始设置，无法新增单据。", refused.getMessage());
    }

    @Test
    public void arBaseAmountsAndMissingInit() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/push-writeback/busbill-finar-locamt.json"));

        DynamicObject usd = run.step(0).getValue(ConvertOperationResult.class).getTargets().get(0);
        // Row 0 expects 802.3, which together with plan row 1's 1604.67 adds up to the 2406.97
        // head amount.
        assertAmount("802.3", usd.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_reclocalamt"));
        assertAmount("2406.97", usd.getBigDecimal("uninvoicedlocalamt"));
        assertAmount("1604.67", usd.getDynamicObjectCollection("planentity").get(1).getBigDecimal("planpricetaxloc"));

        assertEquals("组织“华南公司”没有进行应收初始设置，无法新增单据。",
                run.step(1).getValue(ConvertOperationResult.class).getMessage());
    }

    /**
     * Passing the expected string as the message shows which figure failed; compareTo ignores
     * scale, so 802.3 matches 802.30.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(expected, 0, new BigDecimal(expected).compareTo(actual));
    }
}
