package kd.fi.arapcommon.impt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * AbstractBillImport through the AP finance bill form's import (scenario import-upgrade-task/finapbill-form-import.json):
 * the supplier checks, the fields an import may not set, the local-amount tolerance of the rows.
 */
public class BillFormImportTest {

    @Test
    public void rowsAreCheckedBeforeTheSave() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/import-upgrade-task/finapbill-form-import.json"));
        String text = run.step(0).getText();
        // The tolerance failure keeps the file's row number in its message as well as before it.
        assertTrue(text, text.contains("row 2: failed - 第2行本位币金额超出容差范围。"));
        assertTrue(text, text.contains("row 3: failed - 供应商信息未找到。"));
        assertTrue(text, text.contains("row 4: failed - 供应商不能为空。"));
        assertTrue(text, text.contains("billno=FI-1, billsrctype=1, asstact=501, settleamount=0"));
        // Rows 2 to 4 fail, so exactly one pk id comes back, FI-1's.
        assertEquals(1, ((List<?>) run.step(0).getValue(OperationResult.class).getSuccessPkIds()).size());
    }
}
