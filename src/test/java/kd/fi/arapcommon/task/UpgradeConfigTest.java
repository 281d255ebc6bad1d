package kd.fi.arapcommon.task;

import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.Test;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Upgrade configs (scenario import-upgrade-task/upgrade-config.json): ArApExecuteUpgradeOp runs the
 * config's handle over the bills in its dates, UpgradeConfigEdit reruns one failed row, and
 * ArApRegularUpgradeTask leaves out a config run three times and sends a message.
 */
public class UpgradeConfigTest {

    @Test
    public void upgradesTheBillsInRangeAndReportsTheOverrunConfig() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/import-upgrade-task/upgrade-config.json"));
        // The upgrade writes the run date into remark, so the expected text uses today. A run that
        // crosses midnight can fail.
        String today = LocalDate.now().toString();
        String upgrade = run.step(1).getText();
        assertTrue(upgrade, upgrade.contains("bizdate=2024-03-05, remark=" + today));
        // The "\n" right after "remark=" proves the remark is empty, so this bill outside the
        // config's dates is left alone.
        assertTrue(upgrade, upgrade.contains("billno=AP-2, bizdate=2024-03-20, remark=\n"));
        assertTrue(upgrade, upgrade.contains("bizdate=2024-05-10, remark=\n"));
        assertTrue(run.step(2).getText().contains("e_costtime = 5"));
        String rerun = run.step(3).getText();
        // Step 3 first reruns with no failed row selected, which only shows the tip. The rerun of
        // the failed row follows.
        assertTrue(rerun, rerun.contains("tip: 请选择执行状态为【执行失败】的分录行进行操作。"));
        assertTrue(rerun, rerun.contains("_prepare_0_3, remark=" + today));
        // UP-13 stays failed; after its third run the regular task leaves it out and sends the
        // message checked next.
        assertTrue(run.step(4).getText().contains("arap_upgradeconfig 13: billno=UP-13, executestatus=failed"));
        assertTrue(run.step(5).getText().contains("升级配置单UP-13已执行3次，请处理。"));
    }
}
