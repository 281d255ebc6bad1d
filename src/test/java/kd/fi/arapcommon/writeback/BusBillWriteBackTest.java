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
        // Step 1 shows the original bill first and the adjustment second.
        List<Object> bills = Runner.run(Path.of("scenarios/push-writeback/busbill-adjust-woff.json")).step(1).getShown();
        assertReopened(bills);
    }

    @Test
    public void apAdjustmentWrittenOffReopensTheOriginal() throws Exception {
        List<Object> bills = Runner.run(Path.of("scenarios/push-writeback/apbusbill-adjust-woff.json")).step(1).getShown();
        assertReopened(bills);
        assertEquals("woffed", ((DynamicObject) bills.get(1)).getString("woffstatus"));
    }

    @Test
    public void arAdjustmentOfTwoBillsGivesEachItsOwnRows() {
        // AR keeps its total in recamount and AP in pricetaxtotal. Otherwise the data is the same.
        assertEachGetsItsRowBack("ar_busbill", "recamount");
    }

    @Test
    public void apAdjustmentOfTwoBillsGivesEachItsOwnRows() {
        assertEachGetsItsRowBack("ap_busbill", "pricetaxtotal");
    }

    /** One adjustment whose rows come from two bills: each original gets back only the row linked to it. */
    private static void assertEachGetsItsRowBack(String entity, String total) {
        // BB-1 (10 units, 1130) and BB-2 (5 units, 565) start fully written off with unwoffamt 0.
        // ADJ-3 takes -1695 = -1130 + -565, with one row linked to each original.
        String json = "{\"user\": 10, \"org\": 100, \"data\": {"
                + "\"bos_org\": [{\"id\": 100, \"number\": \"ORG-100\", \"name\": \"华东公司\"}],"
                + "\"" + entity + "\": [" + original(1, 10, 1130, total) + ", " + original(2, 5, 565, total) + ","
                + " {\"id\": 3, \"billno\": \"ADJ-3\", \"org\": 100, \"billstatus\": \"C\", \"isadjust\": true,"
                + " \"" + total + "\": -1695, \"unwoffamt\": -1695, \"entry\": [" + adjustmentRow(entity, 1, -10, -1130, total)
                + ", " + adjustmentRow(entity, 2, -5, -565, total) + "]}]},"
                + "\"steps\": [{\"push\": \"" + entity + "\", \"source\": \"" + entity + "\", \"rule\": \""
                + entity + "_adjustwoff\", \"ids\": [3],"
                + " \"show\": {\"entity\": \"" + entity + "\", \"filter\": \"id in (1, 2)\", \"orderby\": \"id\"}}]}";
        // The push runs rule entity + "_adjustwoff" on ADJ-3, and the "show" lists the originals
        // by id.
        List<Object> bills = Runner.runText(json).step(0).getShown();
        assertEquals(2, bills.size());
        assertEquals(0, new BigDecimal("1130").compareTo(((DynamicObject) bills.get(0)).getBigDecimal("unwoffamt")));
        // BB-2 gets back only its own row: 565 and 5 units, not a share of the 1695.
        assertEquals(0, new BigDecimal("565").compareTo(((DynamicObject) bills.get(1)).getBigDecimal("unwoffamt")));
        assertEquals(0, new BigDecimal("5").compareTo(((DynamicObject) bills.get(1)).getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unwoffqty")));
    }

    /**
     * The entry id is the bill id with "1" appended: bill 1 gives entry 11, bill 2 gives entry 21.
     */
    private static String original(int id, int qty, int amt, String total) {
        return "{\"id\": " + id + ", \"billno\": \"BB-" + id + "\", \"org\": 100, \"billstatus\": \"C\", \"" + total + "\": " + amt
                + ", \"unwoffamt\": 0, \"entry\": [{\"id\": " + id + "1, \"e_quantity\": " + qty + ", \"e_" + total + "\": " + amt
                + ", \"e_unwoffqty\": 0, \"e_unwoffamt\": 0}]}";
    }

    /**
     * The row id is "3" plus src (31, 32). entry_lk_sid is src plus "1", so each row links to
     * entry 11 or 21 of its original.
     */
    private static String adjustmentRow(String entity, int src, int qty, int amt, String total) {
        return "{\"id\": 3" + src + ", \"e_quantity\": " + qty + ", \"e_" + total + "\": " + amt + ", \"e_unwoffqty\": " + qty
                + ", \"e_unwoffamt\": " + amt + ", \"entry_lk\": [{\"entry_lk_stableid\": \"" + entity
                + ".entry\", \"entry_lk_sbillid\": " + src + ", \"entry_lk_sid\": " + src + "1}]}";
    }

    /**
     * Element 0 is the original, which has its 1130 and 10 units back, and element 1 is the
     * adjustment.
     */
    private static void assertReopened(List<Object> bills) {
        DynamicObject original = (DynamicObject) bills.get(0);
        assertEquals(0, new BigDecimal("1130").compareTo(original.getBigDecimal("unwoffamt")));
        assertEquals(0, BigDecimal.TEN.compareTo(original.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unwoffqty")));
        assertTrue(((DynamicObject) bills.get(1)).getBoolean("writeoffbusiness"));
    }
}
