/*
 * Stand-in for the AP application (see README.md): its write-off service of finance payables,
 * on the push service base ArApPushBillService.
 */
package kd.fi.ap.mservice.api.writeoff;

import kd.fi.ap.mservice.api.push.ArApPushBillService;
import kd.fi.arapcommon.api.param.ServiceNameEnum;

/** Writes finance payables off (ap_finapbill to ap_finapbill, rule 520819751337865216). */
public class ApWriteOffServiceImpl extends ArApPushBillService {

    @Override
    public String getServiceName() {
        return ServiceNameEnum.FINAPWRITEOFF.getValue();
    }
}
