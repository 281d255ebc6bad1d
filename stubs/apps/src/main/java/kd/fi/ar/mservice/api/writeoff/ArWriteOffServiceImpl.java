/*
 * Stand-in for the AR application (see README.md): its write-off service of finance receivables,
 * on the push service base ArApPushBillService.
 */
package kd.fi.ar.mservice.api.writeoff;

import kd.fi.ap.mservice.api.push.ArApPushBillService;
import kd.fi.arapcommon.api.param.ServiceNameEnum;

/** Writes finance receivables off (ar_finarbill to ar_finarbill, rule 516550166468103168). */
public class ArWriteOffServiceImpl extends ArApPushBillService {

    @Override
    public String getServiceName() {
        return ServiceNameEnum.FINARWRITEOFF.getValue();
    }
}
