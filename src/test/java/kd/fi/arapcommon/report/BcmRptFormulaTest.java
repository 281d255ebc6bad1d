package kd.fi.arapcommon.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * BcmRptFormulaMServiceTemplate through the AP stand-in (scenario reports/bcm-formula.json): the formula definitions
 * from the AP folder, and AP_BAL computed by the executor.
 */
public class BcmRptFormulaTest {

    @Test
    public void definitionsAndBalances() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/reports/bcm-formula.json"));
        // The definition is checked only for three keys, not for its full layout.
        String def = (String) run.step(0).getValue();
        assertTrue(def, def.contains("formula_def_list") && def.contains("AP_BAL") && def.contains("formula_catalog_list"));
        // Results are compared in their list string form, so "[300]" must match exactly.
        assertEquals("[300]", run.step(1).getValue());
        assertEquals("[750]", run.step(2).getValue());
        assertEquals("[700]", run.step(3).getValue());
        // A call without an org is refused by AP_BAL, not answered with zero.
        assertTrue(run.step(4).getText().contains("AP_BAL: org is missing"));
    }
}
