/*
 * Stand-in for the AP application (see README.md): its push service to finance payables,
 * on the push service base ArApPushBillService.
 */
package kd.fi.ap.mservice.api.push;

import kd.fi.arapcommon.api.param.ServiceNameEnum;

/** Pushes source bills to finance payables (ap_finapbill) by their convert rule. */
public class PushFinApBillServiceImpl extends ArApPushBillService {

    @Override
    public String getServiceName() {
        return ServiceNameEnum.PUSHFINAP.getValue();
    }
}
