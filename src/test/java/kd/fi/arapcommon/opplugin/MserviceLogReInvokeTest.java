package kd.fi.arapcommon.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Runner;

/**
 * MserviceLogReInvokeOp on reinvoke of ap_mservicelog (scenario other/mservice-reinvoke.json): a failed call
 * succeeds now, one to a missing service keeps failing with the reason, a successful one is left alone.
 */
public class MserviceLogReInvokeTest {

    @Test
    public void failedCallsAreInvokedAgain() throws Exception {
        Runner.run(Path.of("scenarios/other/mservice-reinvoke.json"));
        DynamicObject ok = BusinessDataServiceHelper.loadSingle(1L, "ap_mservicelog");
        // Record 1 failed before; reinvoked, it now succeeds, and its count is 2.
        assertTrue(ok.getBoolean("issuccess"));
        assertEquals(2, ok.getInt("count"));
        DynamicObject missing = BusinessDataServiceHelper.loadSingle(2L, "ap_mservicelog");
        // A call to a missing service stays failed, and the reason names the service.
        assertFalse(missing.getBoolean("issuccess"));
        assertEquals("服务不存在：fi/cal/CostRecordService.updateCostRecord", missing.getString("exceptioninfo"));
        // Record 3 already succeeded, so it is not invoked again and keeps its count of 2.
        assertEquals(2, BusinessDataServiceHelper.loadSingle(3L, "ap_mservicelog").getInt("count"));
    }
}
