package kd.fi.arapcommon.intertaximport;

import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The tax rows of the tax-entry imports (scenario import-upgrade-task/taxentry-import.json): each tax row rated by
 * its tax code's rates and its tax added to the row; a rate other than the code's, or no number, refused.
 */
public class TaxentryImportTest {

    @Test
    public void taxRowsAreRatedAndAWrongRateRefused() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/import-upgrade-task/taxentry-import.json"));
        String ap = run.step(0).getText();
        assertTrue(ap, ap.contains("row 3: failed - 第1行单据体中税码税率信息填写错误。"));
        // The tax of 18 is the sum of the sub rows' s_tax, 13 + 5, and 130 + 18 = 148.
        assertTrue(ap, ap.contains("billno=APT-2, isperiod=true, amount=130, tax=18, pricetaxtotal=148"));
        assertTrue(ap, ap.contains("subentryentity.s_tax=[13, 5], subentryentity.s_deductible=[13, 2]"));
        String ar = run.step(1).getText();
        assertTrue(ar, ar.contains("row 2: failed - 第1行单据体中税码税率信息填写错误。"));
        // 600 + 30 = 630.
        assertTrue(ar, ar.contains("e_amount=600, e_tax=30, e_recamount=630, subentryentity.s_taxrateid=[92]"));
        String bus = run.step(2).getText();
        assertTrue(bus, bus.contains("row 2: failed - 第1行单据体中税率信息填写错误。"));
        // The business bill rejects a wrong rate at row 2 and still saves ARBT-1.
        assertTrue(bus, bus.contains("billno=ARBT-1, recamount=226"));
    }
}
