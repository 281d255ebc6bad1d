/*
 * Step 0's shown objects are the payables after the application is saved, and step 1's are the
 * same payables after it is deleted; lockedamt and unlockamt on their detail rows are compared by
 * value.
 */
package kd.fi.arapcommon.writeback;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Payment applications locking finance payables (scenario push-writeback/payapply-lock.json,
 * PayApplyWriteBackPlugin): saving spreads the applied amount over the payable's rows as locked amount;
 * deleting the application releases it.
 */
public class PayApplyWriteBackTest {

    @Test
    public void saveLocksDeleteReleases() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/push-writeback/payapply-lock.json"));

        List<Object> locked = run.step(0).getShown();
        DynamicObject ap301 = (DynamicObject) locked.get(0);
        // On AP-301, row 0 is locked for 75.33 and row 1 keeps 75.33 unlocked, so the applied
        // amount is split across rows rather than put on one.
        assertAmount("75.33", ap301.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("lockedamt"));
        assertAmount("75.33", ap301.getDynamicObjectCollection("detailentry").get(1).getBigDecimal("unlockamt"));
        assertAmount("100", ((DynamicObject) locked.get(1)).getDynamicObjectCollection("detailentry").get(0).getBigDecimal("lockedamt"));

        DynamicObject released = (DynamicObject) run.step(1).getShown().get(0);
        // After the delete, row 0 is back to 0 locked and 100 unlocked.
        assertAmount("0", released.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("lockedamt"));
        assertAmount("100", released.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("unlockamt"));
    }

    /**
     * compareTo ignores scale, so 75.33 matches 75.330 and 100 matches 100.00, which
     * BigDecimal.equals would reject.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(expected, 0, new BigDecimal(expected).compareTo(actual));
    }
}
