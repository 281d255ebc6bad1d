/*
 * Stand-in for the AP application (see README.md): the manual settle service of apself, blue finance payables
 * (main) against red ones (asst): the chosen rows with their current settle amounts, through the settle API
 * apselfsettle, as the manual pay settle service does.
 */
package kd.fi.ap.mservice;

public class ApSelfManualSettleService extends ApPayManualSettleService {

    @Override
    protected String getServiceName() {
        return "apselfsettle";
    }
}
