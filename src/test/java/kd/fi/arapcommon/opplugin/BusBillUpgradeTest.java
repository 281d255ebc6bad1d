package kd.fi.arapcommon.opplugin;

import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * BusBillUpgradeOp on ap_busbill (scenario import-upgrade-task/busbill-upgrade.json): invoiced amounts from
 * the audited finance bills not written off, unwritten-off amounts less the adjusting bills.
 */
public class BusBillUpgradeTest {

    @Test
    public void amountsAreWorkedOutFromFinanceAndAdjustingBills() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/import-upgrade-task/busbill-upgrade.json"));
        String text = run.step(0).getText();
        // The head's 250 without tax is the sum of rows 11 and 12, 100 plus 150.
        assertTrue(text, text.contains("ap_busbill 1: billno=AB-1, unwoffnotaxamt=250, unwofftax=32.5"));
        // Row 11: invoiced 60 plus not yet invoiced 40 makes its open 100.
        assertTrue(text, text.contains("(id 11): e_invoicednotaxamt=60, e_uninvnotaxamt=40, e_unwoffnotaxamt=100"));
        // Row 12 is uninvoiced at 200 but has only 150 open, since adjusting bills take 50 off.
        assertTrue(text, text.contains("(id 12): e_invoicednotaxamt=0, e_uninvnotaxamt=200, e_unwoffnotaxamt=150"));
        assertTrue(text, text.contains("(id 21): e_invoicednotaxamt=0, e_uninvnotaxamt=80"));
    }
}
