package kd.fi.arapcommon.writeback;

import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * DataUpgradeRepairService bound as fi.ar.DataUpgradeRepairService (scenario
 * import-upgrade-task/data-upgrade-repair.json): after the revenue confirmation write-back's transaction, the
 * historical business bills' confirmed quantities are repaired, by quantity or by amount; a bill made after the
 * upgrade is left alone.
 */
public class DataUpgradeRepairTest {

    @Test
    public void historicalBusinessBillsAreRepaired() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/import-upgrade-task/data-upgrade-repair.json"));
        // Step 1's output prints each row's quantities comma-separated. These are asserted as
        // printed, and id 31 keeps unconfirmqty 1.
        String text = run.step(1).getText();
        assertTrue(text, text.contains("(id 11): e_quantity=4, e_confirmedqty=4, e_unconfirmqty=0"));
        assertTrue(text, text.contains("(id 21): e_quantity=2, e_confirmedqty=0, e_unconfirmqty=0"));
        assertTrue(text, text.contains("(id 31): e_quantity=1, e_confirmedqty=0, e_unconfirmqty=1"));
    }
}
