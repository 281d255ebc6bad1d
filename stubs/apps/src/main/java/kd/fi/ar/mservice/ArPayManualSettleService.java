/*
 * Stand-in for the AR application (see README.md): the manual settle service of arpaysettle, red finance
 * receivables (main) against the refund payments (asst): the chosen rows with their current settle amounts,
 * through the settle API arpaysettle, as the manual pay settle service does.
 */
package kd.fi.ar.mservice;

import kd.fi.ap.mservice.ApPayManualSettleService;

public class ArPayManualSettleService extends ApPayManualSettleService {

    @Override
    protected String getServiceName() {
        return "arpaysettle";
    }
}
