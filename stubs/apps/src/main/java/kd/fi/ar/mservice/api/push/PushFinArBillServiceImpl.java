/*
 * Stand-in for the AR application (see README.md): its push service to finance receivables,
 * on the push service base ArApPushBillService.
 */
package kd.fi.ar.mservice.api.push;

import kd.fi.ap.mservice.api.push.ArApPushBillService;
import kd.fi.arapcommon.api.param.ServiceNameEnum;

/** Pushes source bills to finance receivables (ar_finarbill) by their convert rule. */
public class PushFinArBillServiceImpl extends ArApPushBillService {

    @Override
    public String getServiceName() {
        return ServiceNameEnum.PUSHFINAR.getValue();
    }
}
