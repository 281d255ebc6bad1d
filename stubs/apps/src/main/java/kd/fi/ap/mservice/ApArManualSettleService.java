/*
 * Stand-in for the AP application (see README.md): the manual settle service of aparsettle, finance payables
 * (main) against finance receivables (asst): the chosen rows with their current settle amounts, through the
 * settle API aparsettle, as the manual pay settle service does.
 */
package kd.fi.ap.mservice;

public class ApArManualSettleService extends ApPayManualSettleService {

    @Override
    protected String getServiceName() {
        return "aparsettle";
    }
}
