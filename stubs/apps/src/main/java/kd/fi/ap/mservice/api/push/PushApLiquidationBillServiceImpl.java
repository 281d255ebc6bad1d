/*
 * Stand-in for the AP application (see README.md): its push service to AP liquidation bills, the concrete
 * side of AbstractPushLiquidationService.
 */
package kd.fi.ap.mservice.api.push;

import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.push.AbstractPushLiquidationService;

/** Pushes payment bills to AP liquidation bills (ap_liquidation) by their convert rule and submits them. */
public class PushApLiquidationBillServiceImpl extends AbstractPushLiquidationService {

    @Override
    protected String getTargetEntity() {
        return "ap_liquidation";
    }

    @Override
    public String getServiceName() {
        return ServiceNameEnum.PUSHAPLIQUIDATION.getValue();
    }
}
