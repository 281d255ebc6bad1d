/*
 * Stand-in for the AP application (see README.md): the scheme settle service "fi/ap/ApSchemeSettleService"
 * that runs an AP settle scheme with the settle service of each rule's relation and logs into
 * ap_schemesettlelog (a key of ours: the code names none).
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.factory.SettleServiceFactory;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.SchemeSettleService;

public class ApSchemeSettleService extends SchemeSettleService {

    @Override
    protected AbstractSettleTemplate getSettleService(String settleRelation) {
        return SettleServiceFactory.getService(settleRelation);
    }

    @Override
    protected String getSettleLogEntity() {
        return "ap_schemesettlelog";
    }
}
