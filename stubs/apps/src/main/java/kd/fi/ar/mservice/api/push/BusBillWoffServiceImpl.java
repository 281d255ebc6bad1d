/*
 * Stand-in for the AR application (see README.md): its write-off service of AR business bills,
 * on the push service base ArApPushBillService.
 */
package kd.fi.ar.mservice.api.push;

import kd.fi.ap.mservice.api.push.ArApPushBillService;
import kd.fi.arapcommon.api.param.ServiceNameEnum;

/** Writes AR business bills off (ar_busbill to ar_busbill, rule 697561685841434624). */
public class BusBillWoffServiceImpl extends ArApPushBillService {

    @Override
    public String getServiceName() {
        return ServiceNameEnum.BUSARWOFF.getValue();
    }
}
