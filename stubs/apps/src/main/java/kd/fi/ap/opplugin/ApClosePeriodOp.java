/*
 * Stand-in for the AP application (see README.md): the concrete side that it gives the project's base class.
 */
package kd.fi.ap.opplugin;

import kd.fi.ar.opplugin.ArClosePeriodOp;

/**
 * Period close (closeperiod) of the AP init records, as the AR side does it.
 */
public class ApClosePeriodOp extends ArClosePeriodOp {

    @Override
    protected String getInitEntityKey() {
        return "ap_init";
    }
}
