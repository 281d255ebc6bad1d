/*
 * Stand-in for the AP application (see README.md): its push service to AP business bills,
 * on the push service base ArApPushBillService.
 */
package kd.fi.ap.mservice.api.push;

import kd.fi.arapcommon.api.param.ServiceNameEnum;

/** Pushes source bills (purchase receipts) to AP business bills (ap_busbill) by their convert rule. */
public class PushBusApBillServiceImpl extends ArApPushBillService {

    @Override
    public String getServiceName() {
        return ServiceNameEnum.PUSHBUSAP.getValue();
    }
}
