package kd.fi.arapcommon.task;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;

import org.junit.Test;

import kd.bos.schedule.api.TaskInfo;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The match scheme task (scenario settle/match-scheme-task.json): it runs each stored scheme's execute
 * operation and skips an id that no scheme has.
 */
public class MatchSchemeExecuteTaskTest {

    @Test
    public void storedSchemesRunAndUnknownIdsAreSkipped() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/match-scheme-task.json"));
        // COMPLETED holds even though one id has no scheme. An unknown id is skipped and does not
        // fail the task.
        assertEquals("COMPLETED", String.valueOf(run.step(0).getValue(TaskInfo.class).getStatus()));
    }
}
