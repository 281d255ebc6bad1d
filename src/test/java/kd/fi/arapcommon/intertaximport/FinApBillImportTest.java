package kd.fi.arapcommon.intertaximport;

import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * ApFinBillTaxentryImport with the AP side of BillImportPlugin on ap_finapbill (scenario
 * import-upgrade-task/finapbill-import.json): amounts and plan rows worked out per row, a repeated bill number
 * and an unknown bill type refused, the good rows saved as imported bills.
 */
public class FinApBillImportTest {

    @Test
    public void goodRowsAreSavedWithTheirAmountsAndBadRowsAreReported() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/import-upgrade-task/finapbill-import.json"));
        String text = run.step(0).getText();
        // A bill number that is already present is refused at row 3; the unknown bill type fails
        // separately at row 4.
        assertTrue(text, text.contains("row 3: failed - java.lang.Exception: 数据已存在，无法导入。"));
        assertTrue(text, text.contains("row 4: failed - 【财务应付单】不存在ApFin_xx的单据类型。"));
        assertTrue(text, text.contains("billno=AP-IMP-2, billsrctype=1, isperiod=false, asstact=201, pricetaxtotal=69"));
        assertTrue(text, text.contains("e_amount=54, discountamount=6"));
        // Four rows with two failed leaves two saved, AP-IMP-2 among them.
        assertTrue(text, text.contains("4 rows, 2 failed"));
    }
}
