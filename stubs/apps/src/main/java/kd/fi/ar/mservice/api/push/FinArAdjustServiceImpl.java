/*
 * Stand-in for the AR application (see README.md): its push service to AR adjustment bills,
 * on the push service base ArApPushBillService.
 */
package kd.fi.ar.mservice.api.push;

import kd.fi.ap.mservice.api.push.ArApPushBillService;
import kd.fi.arapcommon.api.param.ServiceNameEnum;

/** Pushes finance receivables to adjustment bills (ar_finarbill, rule 646772185041512448), with the adjustment's arguments. */
public class FinArAdjustServiceImpl extends ArApPushBillService {

    @Override
    public String getServiceName() {
        return ServiceNameEnum.PUSHFINADJUSTAR.getValue();
    }
}
