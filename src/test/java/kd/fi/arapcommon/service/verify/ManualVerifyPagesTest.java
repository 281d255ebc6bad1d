/*
 * Runs manual verify scenarios through Runner and checks what each step leaves behind. The checks
 * cover the rows in entry_a and entry_b of the page's model, the error messages of steps that must
 * fail, and the printed text of the final write-off step. Two tests read a scenario file, change
 * it with String.replace and run the result with runText. These edits depend on exact substrings:
 * if a substring is not found, replace returns the text unchanged and the test runs the unmodified
 * scenario.
 */
package kd.fi.arapcommon.service.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The AR manual verify pages on the host's manual write-off page: the rows offered, the plug-ins' default and
 * recomputed verify values, and their checks before the write-off.
 */
public class ManualVerifyPagesTest {

    /**
     * Step 0 is the page after its search. Steps 1 and 2 must each fail: the first because a side
     * has nothing selected, the second because partners or currencies differ. Step 3 must print
     * wfmanual success.
     */
    @Test
    public void revenuePageFillsRowsAndChecksTheSelection() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/verify-woff/rev-manual-verify.json"));
        FormView page = run.step(0).getValue(FormView.class);
        DynamicObjectCollection a = page.getModel().getEntryEntity("entry_a");
        assertEquals(1, a.size());
        // compareTo ignores scale, so 452 and 452.00 both pass where equals would not.
        assertEquals(0, new BigDecimal("452").compareTo(a.get(0).getBigDecimal("e_unconfirmamt_cur_a")));
        // get(1) is the second row, so the scenario must offer at least two rows on side b.
        DynamicObject b = page.getModel().getEntryEntity("entry_b").get(1);
        assertEquals(0, new BigDecimal("226").compareTo(b.getBigDecimal("e_unrecamt_cur_b")));
        // getError must be non-null here, otherwise getMessage throws a NullPointerException
        // instead of failing the assertion.
        assertEquals("所有参与方单据至少各选择一条数据，请选择单据。", run.step(1).getError().getMessage());
        assertEquals("参与核销的主辅方单据往来户或币种不同，无法核销。", run.step(2).getError().getMessage());
        assertTrue(run.step(3).getText().contains("wfmanual: success"));
    }

    @Test
    public void salesOutPageWorksOutOpenAndVerifyAmounts() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/verify-woff/salout-manual-verify.json"));
        FormView page = run.step(0).getValue(FormView.class);
        DynamicObjectCollection a = page.getModel().getEntryEntity("entry_a");
        assertEquals(0, new BigDecimal("565").compareTo(a.get(0).getBigDecimal("e_verifypricetotal_a")));
        assertEquals(0, new BigDecimal("52").compareTo(a.get(1).getBigDecimal("e_unverifytax_a")));
        DynamicObject b = page.getModel().getEntryEntity("entry_b").get(0);
        assertEquals(0, new BigDecimal("678").compareTo(b.getBigDecimal("e_verifypricetotal_b")));
        assertEquals(601L, b.getDynamicObject("material_b").getLong("id"));
        assertEquals("参与核销的主辅方单据往来户或币种不同，无法核销。", run.step(1).getError().getMessage());
        assertTrue(run.step(2).getText().contains("wfmanual: success"));
    }

    /** Two materials with the same unit pair: each row's base quantity is converted by its own material's rate. */
    @Test
    public void salesOutPageConvertsEachMaterialByItsOwnRate() throws Exception {
        // Adds material 602 and a box unit 702 with precision 2. It also adds two conversions from
        // 702 to 701: 10/1 for material 601 and 12/1 for material 602. Then it moves rows onto
        // unit 702 and row 12 onto material 602. The e_measureunit replace changes every
        // occurrence, not just the first.
        String text = Files.readString(Path.of("scenarios/verify-woff/salout-manual-verify.json"))
                .replace("\"name\": \"电机\"}", "\"name\": \"电机\"}, {\"id\": 602, \"number\": \"M-602\", \"name\": \"水泵\"}")
                .replace("\"precision\": 0} ],", "\"precision\": 0}, {\"id\": 702, \"number\": \"BOX\", \"name\": \"箱\", \"precision\": 2} ],"
                        + " \"bd_muconv\": [ {\"id\": 801, \"material\": 601, \"srcunit\": 702, \"desunit\": 701, \"numerator\": 10, \"denominator\": 1},"
                        + " {\"id\": 802, \"material\": 602, \"srcunit\": 702, \"desunit\": 701, \"numerator\": 12, \"denominator\": 1} ],")
                .replace("\"e_measureunit\": 701", "\"e_measureunit\": 702").replace("\"id\": 12, \"e_material\": 601", "\"id\": 12, \"e_material\": 602");
        // Keeps the data before "steps" and swaps in a single step that searches and then sets
        // base quantities 5 and 3. If "steps" is absent, indexOf gives -1 and substring throws.
        RunResult run = Runner.runText(text.substring(0, text.indexOf("\"steps\"")) + "\"steps\": [ {\"form\": \"ar_salout_manualverify\","
                + " \"events\": [ {\"set\": \"startdate\", \"value\": \"2024-03-01\"}, {\"set\": \"enddate\", \"value\": \"2024-03-31\"},"
                + " {\"item\": \"search\", \"toolbar\": \"toolbarap\"}, {\"set\": \"e_unverifybaseqty_cur_a\", \"row\": 0, \"value\": 5},"
                + " {\"set\": \"e_unverifybaseqty_cur_a\", \"row\": 1, \"value\": 3} ] } ] }");
        DynamicObjectCollection a = run.step(0).getValue(FormView.class).getModel().getEntryEntity("entry_a");
        // Row 0: 5 / 10 = 0.5. Row 1: 3 / 12 = 0.25. Had row 1 used material 601's rate, it would
        // be 3 / 10 = 0.3.
        assertEquals(0, new BigDecimal("0.5").compareTo(a.get(0).getBigDecimal("e_verifyqty_a")));
        assertEquals(0, new BigDecimal("0.25").compareTo(a.get(1).getBigDecimal("e_verifyqty_a")));
        assertEquals(0, new BigDecimal("28.25").compareTo(a.get(1).getBigDecimal("e_verifypricetotal_a")));
    }

    @Test
    public void originalPageSplitsByPaymentPropertyAndBenchmark() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/verify-woff/original-manual-verify.json"));
        FormView page = run.step(0).getValue(FormView.class);
        DynamicObjectCollection a = page.getModel().getEntryEntity("entry_a");
        assertEquals(0, new BigDecimal("26").compareTo(a.get(0).getBigDecimal("verifytax_a")));
        assertEquals(0, new BigDecimal("400").compareTo(a.get(1).getBigDecimal("verifyamt_a")));
        DynamicObjectCollection b = page.getModel().getEntryEntity("entry_b");
        assertEquals(0, new BigDecimal("65").compareTo(b.get(0).getBigDecimal("assverifytax_b")));
        assertEquals(0, new BigDecimal("39").compareTo(b.get(1).getBigDecimal("assverifytax_b")));
        assertEquals("参与核销的主辅方单据往来户或币种不同，无法核销。", run.step(1).getError().getMessage());
        assertTrue(run.step(2).getText().contains("wfmanual: success"));
    }

    @Test
    public void originalPageTakesAnEmptyWriteOffType() throws Exception {
        // Both pages share one check; only the page name passed in differs.
        clearWriteOffType("original");
    }

    @Test
    public void revenuePageTakesAnEmptyWriteOffType() throws Exception {
        clearWriteOffType("rev");
    }

    /** Clearing the write-off type on a page empties its rows and leaves its fields as they are. */
    private static void clearWriteOffType(String page) throws Exception {
        // The page name builds both the file name and the form id, for example original gives
        // original-manual-verify.json and ar_original_manualverify.
        String text = Files.readString(Path.of("scenarios/verify-woff/" + page + "-manual-verify.json"));
        // The search fills the rows first, then writeofftype is set to JSON null.
        RunResult run = Runner.runText(text.substring(0, text.indexOf("\"steps\"")) + "\"steps\": [ {\"form\": \"ar_"
                + page + "_manualverify\", \"events\": [ {\"set\": \"startdate\", \"value\": \"2024-03-01\"},"
                + " {\"set\": \"enddate\", \"value\": \"2024-03-31\"}, {\"item\": \"search\", \"toolbar\": \"toolbarap\"},"
                + " {\"set\": \"writeofftype\", \"value\": null} ] } ] }");
        // The run's whole text is the assertion message, so a step error shows the full log.
        assertNull(run.getText(), run.step(0).getError());
        assertEquals(0, run.step(0).getValue(FormView.class).getModel().getEntryEntity("entry_a").size());
    }
}
