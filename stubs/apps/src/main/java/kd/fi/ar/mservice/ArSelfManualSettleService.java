/*
 * Stand-in for the AR application (see README.md): the manual settle service of arself, blue finance
 * receivables (main) against red ones (asst): the chosen rows with their current settle amounts, through the
 * settle API arselfsettle, as the manual pay settle service does.
 */
package kd.fi.ar.mservice;

import kd.fi.ap.mservice.ApPayManualSettleService;

public class ArSelfManualSettleService extends ApPayManualSettleService {

    @Override
    protected String getServiceName() {
        return "arselfsettle";
    }
}
