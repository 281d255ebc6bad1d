package kd.fi.arapcommon.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * AsyncTxExecuteOp on execute of arap_asynctx (scenario other/asynctx.json): a failed transaction runs again
 * by its execute class, one whose class is missing stays failed with the reason, a successful one is refused.
 */
public class AsyncTxExecuteTest {

    @Test
    public void failedTransactionsRunAgain() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/other/asynctx.json"));
        // The stored rows after the run are read rather than the step output: the rerun set the
        // state and audited the bill.
        assertEquals("success", BusinessDataServiceHelper.loadSingle(11L, "arap_asynctx").getString("state"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(1L, "ap_finapbill").getString("billstatus"));
        DynamicObject missing = BusinessDataServiceHelper.loadSingle(12L, "arap_asynctx");
        assertEquals("err", missing.getString("state"));
        // A retry whose execute class cannot be loaded still counts as an execution and keeps
        // state err.
        assertEquals(2, missing.getInt("executetimes"));
        assertTrue(missing.getString("errorinfo").contains("ClassNotFoundException: kd.fi.ap.tx.ApMissingExecutor"));
        // A transaction already in success state is refused per row in step 0's report, not by an
        // exception.
        assertTrue(run.step(0).getText().contains("TX-3 (id 13): Error: only err state tx should be executed by schedule"));
    }
}
