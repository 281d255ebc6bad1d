/*
 * Runs the settle-check scenario once and reads each step's outcome in order. A step with no error
 * passed the org, settle-org and currency checks. Each failing step must carry the exact message
 * for its case: an org that is not an accounting org, a missing org, a settle org that differs
 * from the parameter, or mixed currencies on one side.
 */
package kd.fi.arapcommon.api.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Path;

import org.junit.Test;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The settle APIs' parameter checks (scenario other/service-check.json).
 */
public class ServiceCheckHelperTest {

    @Test
    public void orgAndCurrencyChecks() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/other/service-check.json"));
        assertNull(run.step(0).getError());
        assertEquals("调用结算接口失败：传入的组织必须是核算组织。", run.step(1).getError().getMessage());
        assertEquals("调用结算接口失败：传入的组织不存在。", run.step(2).getError().getMessage());
        assertNull(run.step(3).getError());
        assertEquals("调用结算接口失败：单据的结算组织必须与参数中传入组织相同。", run.step(4).getError().getMessage());
        // Step 5 returns a value, not an error, and it must equal the long 1; a boxed Integer 1
        // would fail assertEquals.
        assertEquals(1L, run.step(5).getValue());
        assertEquals("调用结算接口失败：同一方单据的币种必须一致。", run.step(6).getError().getMessage());
        // payments: every one must have an entry settled by the org
        assertNull(run.step(7).getError());
        assertEquals("调用结算接口失败：单据的结算组织必须与参数中传入组织相同。", run.step(8).getError().getMessage());
    }
}
