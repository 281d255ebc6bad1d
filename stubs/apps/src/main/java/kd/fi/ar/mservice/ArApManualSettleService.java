/*
 * Stand-in for the AR application (see README.md): the manual settle service of arapsettle, finance
 * receivables (main) against finance payables (asst): the chosen rows with their current settle amounts,
 * through the settle API arapsettle, as the manual pay settle service does.
 */
package kd.fi.ar.mservice;

import kd.fi.ap.mservice.ApPayManualSettleService;

public class ArApManualSettleService extends ApPayManualSettleService {

    @Override
    protected String getServiceName() {
        return "arapsettle";
    }
}
