/*
 * Stand-in for the AP application (see README.md): its write-off service of AP business bills,
 * on the push service base ArApPushBillService.
 */
package kd.fi.ap.mservice.api.push;

import kd.fi.arapcommon.api.param.ServiceNameEnum;

/** Writes AP business bills off (ap_busbill to ap_busbill, rule 712748085842822144). */
public class BusBillWoffServiceImpl extends ArApPushBillService {

    @Override
    public String getServiceName() {
        return ServiceNameEnum.BUSAPWOFF.getValue();
    }
}
