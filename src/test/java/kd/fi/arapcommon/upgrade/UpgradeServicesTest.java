package kd.fi.arapcommon.upgrade;

import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * BizDescriptionBaseUpgrade and AbstractUpgradePlugin run as IUpgradeServices after a version's SQL (scenario
 * import-upgrade-task/upgrade-services.json): journal descriptions from the paid bills' payment types, the base
 * class alone refused, the upgrade plug-in running its handle after the SQL only.
 */
public class UpgradeServicesTest {

    @Test
    public void upgradeServicesRunAfterTheSql() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/import-upgrade-task/upgrade-services.json"));
        String journals = run.step(1).getText();
        assertTrue(journals, journals.contains("billno=J-701, sourcebilltype=ap_paidbill, bizdescription=paid"));
        // The "\n" ends the match at "pay", so J-704's "pay_woff" cannot satisfy it.
        assertTrue(journals, journals.contains("billno=J-702, sourcebilltype=ap_paidbill, bizdescription=pay\n"));
        assertTrue(journals, journals.contains("billno=J-704, sourcebilltype=ap_paidbill, bizdescription=pay_woff"));
        String base = run.step(2).getText();
        // The base class run on its own stops at the method a subclass has to override.
        assertTrue(base, base.contains("子类要覆盖该方法，获取流水表名。"));
        // Step 4's call returns null.
        assertTrue(run.step(4).getText(), run.step(4).getText().contains("returned: null"));
        String plugin = run.step(5).getText();
        assertTrue(plugin, plugin.contains("_prepare_0_2, remark=2"));
        // The empty remark shows AP-3 was left out of the plug-in's handle.
        assertTrue(plugin, plugin.contains("billno=AP-3, remark=\n"));
    }
}
