package kd.fi.arapcommon.task;

import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * BillVchSyncTask (scenario import-upgrade-task/bill-vch-sync-task.json): the timed-out request's vouchers
 * are unaudited and its collaboration rows deleted; the live request's row and voucher stay.
 */
public class BillVchSyncTaskTest {

    @Test
    public void timedOutRequestsAreRolledBack() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/import-upgrade-task/bill-vch-sync-task.json"));
        String task = run.step(1).getText();
        // V-701 goes back to status A, while V-703 of the live request keeps C.
        assertTrue(task, task.contains("gl_voucher 701: billno=V-701, billstatus=A"));
        assertTrue(task, task.contains("gl_voucher 703: billno=V-703, billstatus=C"));
        String rows = run.step(2).getText();
        // "1 row" proves the timed-out request's collaboration rows are gone and only REQ-2's row
        // is left.
        assertTrue(rows, rows.contains("REQ-2 | 3") && rows.contains("1 row"));
    }
}
