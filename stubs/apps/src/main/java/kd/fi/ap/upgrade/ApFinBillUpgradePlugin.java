/*
 * Stand-in for the AP application (see README.md): an upgrade plug-in of the AP finance bills, a concrete side of
 * the project's AbstractUpgradePlugin; it runs the project's upgrade handle over them.
 */
package kd.fi.ap.upgrade;

import kd.fi.arapcommon.service.upgrade.AbstractUpgradePlugin;
import kd.fi.arapcommon.vo.BatchUpdateParam;

/** After the upgrade SQL, the AP finance bills (ap_finapbill) go through the upgrade handle. */
public class ApFinBillUpgradePlugin extends AbstractUpgradePlugin {

    @Override
    protected BatchUpdateParam getPluginParamVO() {
        BatchUpdateParam param = new BatchUpdateParam();
        param.setBizObj("ap_finapbill");
        param.setPlugin("kd.fi.arapcommon.unittest.scene.upgrade.ArApUpgradeConfigDemoTest_0");
        return param;
    }
}
