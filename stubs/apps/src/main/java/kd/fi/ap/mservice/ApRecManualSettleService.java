/*
 * Stand-in for the AP application (see README.md): the manual settle service of aprecsettle, red finance
 * payables (main) against the refund receipts (asst): the chosen rows with their current settle amounts,
 * through the settle API aprecsettle, as the manual pay settle service does.
 */
package kd.fi.ap.mservice;

public class ApRecManualSettleService extends ApPayManualSettleService {

    @Override
    protected String getServiceName() {
        return "aprecsettle";
    }
}
