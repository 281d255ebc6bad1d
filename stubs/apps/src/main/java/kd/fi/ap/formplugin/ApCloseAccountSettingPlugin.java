/*
 * Stand-in for the AP application (see README.md): the concrete side that it gives the project's base class.
 */
package kd.fi.ap.formplugin;

import kd.fi.arapcommon.form.CloseAccountSettingPluginBase;

/**
 * The close / anti-close date dialog of the AP close-account list (ap_closeaccountsetting).
 */
public class ApCloseAccountSettingPlugin extends CloseAccountSettingPluginBase {

    @Override
    protected String getCloseAccountEntity() {
        return "ap_closeaccount";
    }
}
