package kd.fi.arapcommon.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * StdConfigUpdateOp on save and delete of ap_stdconfig (scenario other/stdconfig.json): the cached setting
 * is dropped, so StdConfig reads the new value; the new-settle switch cannot be deleted.
 */
public class StdConfigUpdateTest {

    @Test
    public void savedAndDeletedSettingsAreReadAnew() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/other/stdconfig.json"));
        assertEquals("false", run.step(0).getValue());
        // Reading "true" straight after the save shows the cached "false" from step 0 was dropped.
        assertEquals("true", run.step(2).getValue());
        // The refusal is found as a substring of the step's text, so the prefix and message
        // wording must stay the same.
        assertTrue(run.step(3).getText().contains("id 2: Error: isNewCustomerUseNewSettle param not allow delete"));
        assertNull(run.step(4).getValue());
        // The refused switch still reads "true" because its delete was refused.
        assertEquals("true", run.step(5).getValue());
    }
}
