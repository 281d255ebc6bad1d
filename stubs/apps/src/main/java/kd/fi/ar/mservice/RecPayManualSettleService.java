/*
 * Stand-in for the AR application (see README.md): the manual settle service of recpaysettle, receipts (main)
 * against payment bills (asst): the chosen rows with their current settle amounts, through the settle API
 * recpaysettle, as the manual pay settle service does.
 */
package kd.fi.ar.mservice;

import kd.fi.ap.mservice.ApPayManualSettleService;

public class RecPayManualSettleService extends ApPayManualSettleService {

    @Override
    protected String getServiceName() {
        return "recpaysettle";
    }
}
