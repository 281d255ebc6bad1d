/*
 * Stand-in for the AR application (see README.md): its push service to AR business bills,
 * on the push service base ArApPushBillService.
 */
package kd.fi.ar.mservice.api.push;

import kd.fi.ap.mservice.api.push.ArApPushBillService;
import kd.fi.arapcommon.api.param.ServiceNameEnum;

/** Pushes source bills (sales-out bills) to AR business bills (ar_busbill) by their convert rule. */
public class PushBusArBillServiceImpl extends ArApPushBillService {

    @Override
    public String getServiceName() {
        return ServiceNameEnum.PUSHBUSAR.getValue();
    }
}
