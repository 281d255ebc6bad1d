package kd.fi.arapcommon.convert;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * A business payable partly pushed to a finance payable (scenario push-writeback/busbill-finap-alloc.json,
 * ExpenseAllocationConvertPlugin after FinApLocAmtConvertPlugin): the allocation rows, out of step with the new
 * bill's amount, are recomputed by their percentages; a bill whose rows still add up keeps them.
 */
public class ExpenseAllocationConvertTest {

    @Test
    public void allocationRecomputedByPercent() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/push-writeback/busbill-finap-alloc.json"));

        List<DynamicObject> targets = run.step(0).getValue(ConvertOperationResult.class).getTargets();
        DynamicObject second = targets.get(0).getDynamicObjectCollection("allocationentry").get(1);
        // The allocation is recomputed by percentage of the new amount. The local amount is 420 ×
        // 7.1 = 2982.
        assertAmount("420", second.getBigDecimal("a_allocationamt"));
        assertAmount("2982", second.getBigDecimal("a_localamt"));
        // The second bill's rows still add up, so 500 is kept unchanged.
        assertAmount("500", targets.get(1).getDynamicObjectCollection("allocationentry").get(0).getBigDecimal("a_allocationamt"));
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(expected, 0, new BigDecimal(expected).compareTo(actual));
    }
}
