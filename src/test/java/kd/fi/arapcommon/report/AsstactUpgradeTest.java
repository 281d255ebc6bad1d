package kd.fi.arapcommon.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The partner summary's data upgrade (scenario reports/asstact-upgrade.json): each org whose journals name
 * a customer or supplier of a partner that is both becomes a use org of it, once.
 */
public class AsstactUpgradeTest {

    @Test
    public void journalOrgsBecomeUseOrgsOnce() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/reports/asstact-upgrade.json"));

        // The count in the message must equal the number of use-org rows read back in step 1.
        assertTrue(run.step(0).getText().contains("数据升级成功，共升级 3 条。"));
        assertEquals(3, ((List<?>) run.step(1).getValue()).size());
        // A second run finds nothing more to upgrade.
        assertTrue(run.step(2).getText().contains("没有需要升级的数据。"));
    }
}
