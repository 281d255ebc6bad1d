/*
 * Stand-in for the AR application (see README.md): the manual receive settle service. As the AP manual pay
 * settle stand-in does, it settles the chosen rows (finance receivables as main, receipts as asst) with their
 * current settle amounts, here through the receive settle API.
 */
package kd.fi.ar.mservice;

import kd.fi.ap.mservice.ApPayManualSettleService;

public class ArRecManualSettleService extends ApPayManualSettleService {

    @Override
    protected String getServiceName() {
        return "arrecsettle";
    }
}
