/*
 * Stand-in for the AP application (see README.md): the manual settle service of payrecsettle, payment bills
 * (main) against receipts (asst): the chosen rows with their current settle amounts, through the settle API
 * payrecsettle, as the manual pay settle service does.
 */
package kd.fi.ap.mservice;

public class PayRecManualSettleService extends ApPayManualSettleService {

    @Override
    protected String getServiceName() {
        return "payrecsettle";
    }
}
