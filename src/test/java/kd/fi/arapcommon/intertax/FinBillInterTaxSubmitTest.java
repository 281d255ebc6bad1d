package kd.fi.arapcommon.intertax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * FinBillInterTaxSubmitOp on ar_finarbill's submit (scenario other/intertax-submit.json): rows are checked
 * against the tax cloud's rules and rates (the taxc/gte stand-in reading the stored rules).
 */
public class FinBillInterTaxSubmitTest {

    @Test
    public void rowsAreCheckedAgainstTheTaxCloud() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/other/intertax-submit.json"));
        OperationResult result = run.step(0).getValue(OperationResult.class);
        // Only bill 1 passes; FA-002 and FA-003 are refused.
        assertEquals(List.of(1L), result.getSuccessPkIds());
        String text = run.step(0).getText();
        // FA-002 gets two errors, so a bill's checks go on after the first failure.
        assertTrue(text.contains("FA-002 (id 2): Error: 2行税额与查询结果不等。"));
        assertTrue(text.contains("FA-002 (id 2): Error: 2行物料没有对应税组，而单据中选择了税组。"));
        assertTrue(text.contains("FA-003 (id 3): Error: 1行物料有对应税组，而单据中没有选择税组。"));
    }
}
