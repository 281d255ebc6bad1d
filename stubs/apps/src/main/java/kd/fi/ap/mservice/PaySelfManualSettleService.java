/*
 * Stand-in for the AP application (see README.md): the manual settle service of payself, payment bills (main)
 * against red payment bills (asst): the chosen rows with their current settle amounts, through the settle API
 * payselfsettle, as the manual pay settle service does.
 */
package kd.fi.ap.mservice;

public class PaySelfManualSettleService extends ApPayManualSettleService {

    @Override
    protected String getServiceName() {
        return "payselfsettle";
    }
}
