package kd.fi.arapcommon.unittest;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The in-source test plug-ins run under the host's test runner (scenario unittest/basic.json).
 */
public class TestPlugInRunTest {

    @Test
    @SuppressWarnings("unchecked")
    public void concurrencyControlAndInitialisationPlugInsPass() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/unittest/basic.json"));
        // Each step's value maps "Class.method" to its result. The cast is unchecked.
        Map<String, String> concurrency = (Map<String, String>) run.step(0).getValue();
        // The counts pin the set of plug-in methods run, so adding or removing a test method there
        // changes them.
        assertEquals(8, concurrency.size());
        for (Map.Entry<String, String> method : concurrency.entrySet()) {
            // The method name is the assertion message, so a failure names the plug-in method.
            assertEquals(method.getKey(), "passed", method.getValue());
        }
        // case_2 prepares every test org on the base data the host ships (policy type, pay properties, ...)
        Map<String, String> init = (Map<String, String>) run.step(1).getValue();
        assertEquals(2, init.size());
        for (Map.Entry<String, String> method : init.entrySet()) {
            assertEquals(method.getKey(), "passed", method.getValue());
        }
        // the push from purchase inbound bills and the write-back of their hasapbusbill flag on the AP business bill's save
        Map<String, String> purIn = (Map<String, String>) run.step(2).getValue();
        assertEquals(2, purIn.size());
        for (Map.Entry<String, String> method : purIn.entrySet()) {
            assertEquals(method.getKey(), "passed", method.getValue());
        }
        // the close-account list: the fast search by org name, the two rows selected, the close refused (not
        // initialised), the anti-close back to the first current date
        Map<String, String> close = (Map<String, String>) run.step(3).getValue();
        // Only these two close-account methods are checked by name. Any other method of that step
        // is not asserted.
        assertEquals("passed", close.get("AP007_001_CloseAccountUnitTest.closeAccountTest"));
        assertEquals("passed", close.get("AP007_001_CloseAccountUnitTest.antiCloseAccountTest"));
    }
}
