/*
 * Stand-in for the AP application (see README.md): the concrete side that it gives the project's base class.
 */
package kd.fi.ap.formplugin;

import kd.fi.ar.formplugin.ArCloseAccountList;

/**
 * The AP close-account list (ap_closeaccount), as the AR side does it.
 */
public class ApCloseAccountList extends ArCloseAccountList {

    @Override
    protected String getInitEntity() {
        return "ap_init";
    }

    @Override
    protected String getSettingForm() {
        return "ap_closeaccountsetting";
    }

    @Override
    protected String getCloseAccountEntity() {
        return "ap_closeaccount";
    }
}
