package kd.fi.arapcommon.writeback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * A trade adjustment of a business bill written off again: the write-back plug-in gives the original bill
 * back what the adjustment took and marks the adjustment written off. writeback.BusBillWriteBack on AR
 * (push-writeback/busbill-adjust-woff.json), customer.ext.wb.BusBillWriteBack on AP
 * (apbusbill-adjust-woff.json), which also keeps the write-off status.
 */
public class BusBillWriteBackTest {

    @Test
    public void arAdjustmentWrittenOffReopensTheOriginal() throws Exception {
        List<Object> bills = Runner.run(Path.of("scenarios/push-writeback/busbill-adjust-woff.json")).step(1).getShown();
        assertReopened(bills);
    }

    @Test
    public void apAdjustmentWrittenOffReopensTheOriginal() throws Exception {
        List<Object> bills = Runner.run(Path.of("scenarios/push-writeback/apbusbill-adjust-woff.json")).step(1).getShown();
        assertReopened(bills);
        assertEquals("woffed", ((DynamicObject) bills.get(1)).getString("woffstatus"));
    }

    private static void assertReopened(List<Object> bills) {
        DynamicObject original = (DynamicObject) bills.get(0);
        assertEquals(0, new BigDecimal("1130").compareTo(original.getBigDecimal("unwoffamt")));
        assertEquals(0, BigDecimal.TEN.compareTo(original.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unwoffqty")));
        assertTrue(((DynamicObject) bills.get(1)).getBoolean("writeoffbusiness"));
    }
}
