package kd.fi.arapcommon.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * CoordinateApAdjustTask (scenario import-upgrade-task/coordinate-adjust-task.json): the audited coordinate-adjust
 * AR bills of the window go to coordinateapadjust (a window without one hands none); a days value that is not a
 * number fails the task.
 */
public class CoordinateApAdjustTaskTest {

    @Test
    public void auditedAdjustBillsOfTheWindowAreHandedOn() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/import-upgrade-task/coordinate-adjust-task.json"));
        // Steps 2, 4 and 6 each hold the ids handed on for one window. The empty list is the
        // window with no audited bill.
        assertEquals(List.of(1L), run.step(2).getValue());
        assertEquals(List.of(1L, 2L), run.step(4).getValue());
        assertEquals(List.of(), run.step(6).getValue());
        String bad = run.step(7).getText();
        // The days value goes through a number parse. Its NumberFormatException text reaches the
        // output and the task fails; no default is used.
        assertTrue(bad, bad.contains("task FAILED") && bad.contains("For input string: \"十\""));
    }
}
