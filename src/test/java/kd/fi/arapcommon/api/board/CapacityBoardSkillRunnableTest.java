/*
 * Runs the capacity board scenario once and checks its three steps. It checks the first skill
 * result's total and failure counts and three data values, the second result's total and one
 * value, and that the third step returns no data.
 */
package kd.fi.arapcommon.api.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The capacity board skill (scenario other/capacity-board.json): settle scheme logs and collected invoices
 * counted for the run and the thirty days before it.
 */
public class CapacityBoardSkillRunnableTest {

    @Test
    public void skillDataAreCountedFromTheLogsAndInvoices() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/other/capacity-board.json"));
        SkillRunResult settle = run.step(0).getValue(SkillRunResult.class);
        assertEquals(Integer.valueOf(10), settle.getTotalCount());
        assertEquals(Integer.valueOf(1), settle.getFailCount());
        // Data rows are read by position, so these assertions depend on the order in which the
        // skill returns them.
        assertEquals("4", settle.getData().get(0).get("value"));
        assertEquals("10", settle.getData().get(1).get("value"));
        assertEquals("4", settle.getData().get(2).get("value"));
        SkillRunResult invoices = run.step(1).getValue(SkillRunResult.class);
        assertEquals(Integer.valueOf(1), invoices.getTotalCount());
        assertEquals("2", invoices.getData().get(0).get("value"));
        assertTrue(run.step(2).getValue(SkillRunResult.class).getData().isEmpty());
    }
}
