/*
 * Replays the payment-application push scenario: step 0 converts two payables and step 1 is
 * refused.
 */
package kd.fi.arapcommon.convert;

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
 * Finance payables pushed to payment applications (scenario push-writeback/payapply-push.json): the
 * base currency and rate come from the org's AP initial setup; an org without one is refused.
 */
public class BillToPayApplyConvertTest {

    @Test
    public void rateAndBaseCurrencyFromTheInitialSetup() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/push-writeback/payapply-push.json"));

        List<DynamicObject> targets = run.step(0).getValue(ConvertOperationResult.class).getTargets();
        assertEquals(2, targets.size());
        // compareTo is used so that 7.1 and 7.10 count as equal, since BigDecimal equals also
        // compares the scale.
        assertEquals(0, new BigDecimal("7.1").compareTo(targets.get(0).getBigDecimal("exchangerate")));
        assertEquals(1L, targets.get(0).getLong("settlecurrency.id"));
        // The second target gets a rate of 1, compared by value in the same way.
        assertEquals(0, BigDecimal.ONE.compareTo(targets.get(1).getBigDecimal("exchangerate")));

        // Step 1 is the org without initial setup, so its result carries the refusal message
        // instead of targets.
        ConvertOperationResult refused = run.step(1).getValue(ConvertOperationResult.class);
        assertFalse(refused.isSuccess());
        assertEquals("组织“华南公司”没有进行初始设置，无法新增单据。", refused.getMessage());
    }
}
