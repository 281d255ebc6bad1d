package kd.fi.arapcommon.opplugin;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Repair of open amounts (scenario verify-woff/dispose-unwoffamt.json): both rows of the adjustment bill
 * modified within 180 days before the upgrade date come off the one source row, the head is summed again by
 * SQL; an older bill and the history_writeback = false option change nothing.
 */
public class DisposeUnWoffAmtOpTest {

    @Test
    public void recentAdjustmentsComeOffTheSourceRowsAndHead() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/verify-woff/dispose-unwoffamt.json"));
        DynamicObject first = (DynamicObject) run.step(0).getShown().get(0);
        // The first bill's head is summed again to 600 without tax and 78 tax; its first row has
        // 500 left.
        assertEquals(0, new BigDecimal("600").compareTo(first.getBigDecimal("unwoffnotaxamt")));
        assertEquals(0, new BigDecimal("78").compareTo(first.getBigDecimal("unwofftax")));
        assertEquals(0, new BigDecimal("500").compareTo(
                first.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unwoffnotaxlocamt")));
        DynamicObject second = (DynamicObject) run.step(0).getShown().get(1);
        // The second bill keeps 200 open.
        assertEquals(0, new BigDecimal("200").compareTo(second.getBigDecimal("unwoffnotaxamt")));
        DynamicObject again = (DynamicObject) run.step(1).getShown().get(0);
        // Step 1 must leave the first bill's 600 just as step 0 left it.
        assertEquals(0, new BigDecimal("600").compareTo(again.getBigDecimal("unwoffnotaxamt")));
    }
}
