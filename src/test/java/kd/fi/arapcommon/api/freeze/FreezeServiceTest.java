package kd.fi.arapcommon.api.freeze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;
import kd.fi.arapcommon.api.param.FreezeParam;

/**
 * Freezing and unfreezing through the public freeze services (scenario freeze.json): the bill and row
 * freeze states after each call, and the freeze log rows the calls wrote.
 */
public class FreezeServiceTest {

    @Test
    public void freezeStatesAndLogRows() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/freeze.json"));
        for (RunResult.Step step : run.getSteps()) {
            // The step title is the failure message, so a failing step names itself.
            assertNull(step.getTitle(), step.getError());
        }
        // Whole AP-011 frozen; row 1 of AP-012; row 2 of PA-021, then all of PA-021 unfrozen.
        assertEquals("allfreeze [allfreeze, allfreeze, allfreeze]", states(run, 0, "planentity"));
        assertEquals("partfreeze [allfreeze, unfreeze]", states(run, 1, "planentity"));
        assertEquals("partfreeze [unfreeze, allfreeze]", states(run, 2, "entry"));
        assertEquals("unfreeze [unfreeze, unfreeze]", states(run, 3, "entry"));

        // Ordered by id, so the rows come in the order the calls wrote them.
        DynamicObject[] logs = BusinessDataServiceHelper.load("ap_freezelog",
                "billno,businessop,oprange,billentryid,lineno,optype,creator", new QFilter[0], "id");
        List<String> rows = new ArrayList<>();
        for (DynamicObject log : logs) {
            rows.add(log.getString("billno") + " " + log.getString("businessop") + " " + log.getString("oprange")
                    + " " + log.getLong("billentryid") + " " + log.getString("optype") + " " + log.getLong("creator"));
        }
        // A whole-bill freeze logs entry id 0 and row freezes log the row's id. Unfreezing the
        // whole of PA-021 logs one wholeorder row per entry, 211 and 212. All five were created by
        // user 10.
        assertEquals(List.of(
                "AP-011 allfreeze wholeorder 0 manual 10",
                "AP-012 allfreeze payplan 121 manual 10",
                "PA-021 allfreeze entry 212 manual 10",
                "PA-021 unfreeze wholeorder 211 manual 10",
                "PA-021 unfreeze wholeorder 212 manual 10"), rows);
    }

    /**
     * One call carries a valid param for bill 11 and a broken one for bill 12; the broken one must
     * undo the valid one too.
     */
    @Test
    public void aFailingParamLeavesEveryBillAndTheLogUnchanged() throws Exception {
        Runner.run(Path.of("scenarios/freeze.json"));
        FreezeParam whole = new FreezeParam();
        whole.setBillId(11L);
        // A row-level freeze that names no rows cannot be applied: the whole call fails.
        FreezeParam noRows = new FreezeParam();
        noRows.setBillId(12L);
        noRows.setEntryFreeze(true);
        try {
            // The false argument is passed through as given.
            new FinApBillFreezeService().freeze(List.of(whole, noRows), false);
            fail("a row-level freeze without rows must fail");
        } catch (NullPointerException expected) {
            // the service does not check its params: the missing rows fail the call
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(11L, "ap_finapbill");
        // Bill 11 was already allfreeze after the scenario, so this shows the call left it as it
        // was.
        assertEquals("allfreeze", bill.getString("freezestate"));
        // Still the five rows the scenario wrote: the failed call logs nothing.
        assertEquals(5, BusinessDataServiceHelper.load("ap_freezelog", "id", new QFilter[0]).length);
    }

    /** The head state and the row states of the bill the step showed afterwards. */
    private static String states(RunResult run, int step, String entry) {
        // The first object the step shows is the bill.
        DynamicObject bill = (DynamicObject) run.step(step).getShown().get(0);
        List<String> rows = new ArrayList<>();
        // The entry name differs by bill: planentity for the AP bills, entry for the PA bill.
        for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
            rows.add(row.getString("e_freezestate"));
        }
        return bill.getString("freezestate") + " " + rows;
    }
}
