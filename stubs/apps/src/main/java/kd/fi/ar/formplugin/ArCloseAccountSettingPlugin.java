/*
 * Stand-in for the AR application (see README.md): the concrete side that it gives the project's base class.
 */
package kd.fi.ar.formplugin;

import kd.fi.arapcommon.form.CloseAccountSettingPluginBase;

/**
 * The close / anti-close date dialog of the AR close-account list (ar_closeaccountsetting).
 */
public class ArCloseAccountSettingPlugin extends CloseAccountSettingPluginBase {

    @Override
    protected String getCloseAccountEntity() {
        return "ar_closeaccount";
    }
}
