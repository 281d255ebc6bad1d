/*
 * Stand-in for the AR application (see README.md): its push service to AR liquidation bills, on the AP one's
 * base (AbstractPushLiquidationService), with the AR keys.
 */
package kd.fi.ar.mservice.api.push;

import kd.fi.ap.mservice.api.push.PushApLiquidationBillServiceImpl;
import kd.fi.arapcommon.api.param.ServiceNameEnum;

/** Pushes receipt bills to AR liquidation bills (ar_liquidation) by their convert rule and submits them. */
public class PushArLiquidationBillServiceImpl extends PushApLiquidationBillServiceImpl {

    @Override
    protected String getTargetEntity() {
        return "ar_liquidation";
    }

    @Override
    public String getServiceName() {
        return ServiceNameEnum.PUSHARLIQUIDATION.getValue();
    }
}
