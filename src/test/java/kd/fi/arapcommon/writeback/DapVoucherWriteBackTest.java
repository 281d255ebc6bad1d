package kd.fi.arapcommon.writeback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The voucher write-back for AP bills (scenario push-writeback/voucher-writeback.json, AbstractDapVoucherWriteBack
 * through the AP stand-in ApDapVoucherWriteBack): voucher numbers are written to the bills, a voucher of a period
 * before AP's current period may not be deleted, and deleting a voucher clears the bill's number.
 */
public class DapVoucherWriteBackTest {

    @Test
    public void numbersWrittenOldPeriodDeleteRefused() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/push-writeback/voucher-writeback.json"));

        assertEquals("记-0002", ((DynamicObject) run.step(0).getShown().get(1)).getString("vouchernum"));
        // Step 1 returns voucher id to refusal message. Only 9002, whose period lies before AP's
        // current period, is refused.
        Map<?, ?> refused = run.step(1).getValue(Map.class);
        assertEquals(1, refused.size());
        assertEquals("凭证期间小于应付当前期间，不允许删除凭证。", refused.get(9002L));
        // After the delete in step 2, the bill loses its voucher number and its isvoucher flag.
        DynamicObject deleted = (DynamicObject) run.step(2).getShown().get(0);
        assertNull(deleted.get("vouchernum"));
        assertFalse(deleted.getBoolean("isvoucher"));
    }
}
