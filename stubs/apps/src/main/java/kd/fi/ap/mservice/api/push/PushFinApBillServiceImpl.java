/*
 * Stand-in for the AP application (see README.md): its push service to finance payables, the concrete side
 * of AbstractPushBillService.
 */
package kd.fi.ap.mservice.api.push;

import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.push.AbstractPushBillService;

/** Pushes source bills to finance payables (ap_finapbill) by their convert rule. */
public class PushFinApBillServiceImpl extends AbstractPushBillService {

    @Override
    protected String getTargetEntity() {
        return "ap_finapbill";
    }

    @Override
    public String getServiceName() {
        return ServiceNameEnum.PUSHFINAP.getValue();
    }
}
