/*
 * Stand-in for the AP application (see README.md): its push service to AP adjustment bills,
 * on the push service base ArApPushBillService.
 */
package kd.fi.ap.mservice.api.push;

import kd.fi.arapcommon.api.param.ServiceNameEnum;

/** Pushes finance payables to adjustment bills (ap_finapbill), with the adjustment's arguments. */
public class FinApAdjustServiceImpl extends ArApPushBillService {

    @Override
    public String getServiceName() {
        return ServiceNameEnum.PUSHFINADJUSTAP.getValue();
    }
}
