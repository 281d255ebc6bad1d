/*
 * Stand-in for the AR application (see README.md): the manual settle service of recself, receipts (main)
 * against red receipts (asst): the chosen rows with their current settle amounts, through the settle API
 * recselfsettle, as the manual pay settle service does.
 */
package kd.fi.ar.mservice;

import kd.fi.ap.mservice.ApPayManualSettleService;

public class RecSelfManualSettleService extends ApPayManualSettleService {

    @Override
    protected String getServiceName() {
        return "recselfsettle";
    }
}
