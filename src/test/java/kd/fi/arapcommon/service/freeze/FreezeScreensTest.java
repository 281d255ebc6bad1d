/*
 * Runs the freeze-screen scenario once for the whole class, in a @BeforeClass method, and keeps
 * the result and the stored freeze logs in static fields that all three tests read. The logs are
 * loaded ordered by id and flattened to strings of bill number, operation, range and reason, so a
 * test picks a log by its position. The states helper renders a shown bill as its head freeze
 * state followed by the row states of a named entry, so one string checks both levels.
 */
package kd.fi.arapcommon.service.freeze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The freeze screens (scenario freeze/freeze-screens.json): the AP finance bill's and payment application's
 * forms and lists freeze and unfreeze whole bills or rows, and the freeze list dialog takes the reason.
 */
public class FreezeScreensTest {

    /**
     * Set once before any test runs; the tests only read it.
     */
    private static RunResult run;
    private static List<String> logs;

    @BeforeClass
    public static void runScenario() throws Exception {
        run = Runner.run(Path.of("scenarios/freeze/freeze-screens.json"));
        logs = new ArrayList<>();
        // Ordering by id gives the fixed positions that the tests index into.
        for (DynamicObject log : BusinessDataServiceHelper.load("ap_freezelog", "billno,businessop,oprange,freezereason",
                new QFilter[0], "id")) {
            // A missing reason becomes the text null when concatenated, which is what the
            // row-range log at index 5 expects.
            logs.add(log.getString("billno") + " " + log.getString("businessop") + " " + log.getString("oprange")
                    + " " + log.getString("freezereason"));
        }
    }

    @Test
    public void formsFreezeWholeBillsAndSelectedRows() {
        // Step 0 freezes the whole first bill, so its head and both plan rows read allfreeze.
        assertEquals("allfreeze [allfreeze, allfreeze]", states(0, 0, "planentity"));
        // Freezing a bill that is already frozen is refused with an error in the same step.
        assertTrue(run.step(0).getText().contains("error: 单据AP-061：未冻结的数据才可以冻结。"));
        assertTrue(run.step(1).getText().contains("tip: 请选择一条明细行的数据。"));
        // With only the second plan row frozen, the head reads partfreeze.
        assertEquals("partfreeze [unfreeze, allfreeze]", states(1, 0, "planentity"));
        assertEquals("partfreeze [unfreeze, allfreeze]", states(4, 0, "entry"));
        assertEquals("PA-071 allfreeze entry null", logs.get(5));
    }

    @Test
    public void listsFreezeTheSelectedBillsOfOneOrg() {
        assertTrue(run.step(3).getText().contains("tip: 请选择一条数据。"));
        // Passing null as the entry yields an empty row list, which prints as [].
        assertEquals("unfreeze []", states(3, 0, null));
        assertEquals("allfreeze []", states(3, 1, null));
        // Step 5 reports the mixed-org error, yet its first shown bill ends frozen and its second
        // does not.
        assertTrue(run.step(5).getText().contains("error: 请选择相同组织的单据进行冻结操作。"));
        assertEquals("allfreeze [allfreeze]", states(5, 0, "entry"));
        assertEquals("unfreeze [unfreeze]", states(5, 1, "entry"));
    }

    @Test
    public void theFreezeListDialogTakesTheReason() {
        assertTrue(run.step(2).getText().contains("showed form ap_freezelist"));
        assertEquals("allfreeze [allfreeze]", states(2, 0, "planentity"));
        assertEquals("AP-063 allfreeze wholeorder 对账差异", logs.get(2));
        // the payment application list hands the dialog a FreezeVO holding the loaded bills
        assertEquals("allfreeze [allfreeze]", states(6, 0, "entry"));
        assertEquals("PA-073 allfreeze wholeorder 付款条件待确认", logs.get(7));
    }

    /** The head and row freeze states of the index-th bill that the step showed. */
    private static String states(int step, int index, String entry) {
        // get(index) throws if the step showed fewer bills than the index needs.
        DynamicObject bill = (DynamicObject) run.step(step).getShown().get(index);
        List<String> rows = new ArrayList<>();
        if (entry != null) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                rows.add(row.getString("e_freezestate"));
            }
        }
        return bill.getString("freezestate") + " " + rows;
    }
}
