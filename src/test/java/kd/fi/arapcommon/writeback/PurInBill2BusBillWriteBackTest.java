package kd.fi.arapcommon.writeback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Purchase receipts pushed to AP business bills (scenario push-writeback/purin-apbusbill.json,
 * PurInBill2BusBillWriteBackPlugin): the first business bill of each receipt saves; a second one for the
 * same receipt is refused by the write-back and not saved.
 */
public class PurInBill2BusBillWriteBackTest {

    @Test
    public void secondBusinessBillOfAReceiptRefused() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/push-writeback/purin-apbusbill.json"));

        assertTrue(run.step(0).getValue(ConvertOperationResult.class).isSuccess());
        // Pushing the same receipt a second time must fail. Its message must match exactly,
        // including the count of other bills.
        ConvertOperationResult again = run.step(1).getValue(ConvertOperationResult.class);
        assertFalse(again.isSuccess());
        assertEquals("反写失败，采购入库单已生成另外1张暂估应付单。", again.getMessage());
        // Step 2 must still list 2 bills: the refused bill must not be saved.
        assertEquals(2, run.step(2).getValue(List.class).size());
    }
}
