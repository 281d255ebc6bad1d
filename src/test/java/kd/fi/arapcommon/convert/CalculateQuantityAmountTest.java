package kd.fi.arapcommon.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * AR business bills pushed by available quantity (scenario push-writeback/busbill-finar-calcqty.json,
 * CalculateQuantityAmount): each row takes the least of the open quantities and amounts, its tax recomputed;
 * rows with nothing open are left out, and a bill with nothing open is refused with the reasons.
 */
public class CalculateQuantityAmountTest {

    @Test
    public void availableQuantitiesAndAmounts() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/push-writeback/busbill-finar-calcqty.json"));

        List<DynamicObject> targets = run.step(0).getValue(ConvertOperationResult.class).getTargets();
        // The source row with nothing open is left out, so only one row remains.
        assertEquals(1, targets.get(0).getDynamicObjectCollection("entry").size());
        DynamicObject row = targets.get(0).getDynamicObjectCollection("entry").get(0);
        // 6 is the least of the open quantities.
        assertAmount("6", row.getBigDecimal("e_quantity"));
        assertAmount("600", row.getBigDecimal("e_amount"));
        // The tax is recomputed on the reduced amount: 600 × 13% = 78, and 600 + 78 = 678.
        assertAmount("78", row.getBigDecimal("e_tax"));
        assertAmount("678", row.getBigDecimal("e_recamount"));

        ConvertOperationResult refused = run.step(1).getValue(ConvertOperationResult.class);
        assertFalse(refused.isSuccess());
        // endsWith only, because the start of the message names the bill. The three numbered
        // reasons must stay in this order.
        assertTrue(refused.getMessage().endsWith("可能的原因：1.暂估应收单已全部冲回；2.暂估应收单已全额下推财务应收单；3.暂估应收单已全额下推开票申请单。"));
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // compareTo ignores scale, so 600 and 600.00 match.
        assertEquals(expected, 0, new BigDecimal(expected).compareTo(actual));
    }
}
