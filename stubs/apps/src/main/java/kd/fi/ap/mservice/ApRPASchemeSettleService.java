/*
 * Stand-in for the AP application (see README.md): the AP RPA (multi-dimension) scheme settle service; it
 * settles with the settle service of each rule's relation, writes AP settle records and logs each run in
 * ap_rpa_settlelog (a key of ours: the code names none).
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.factory.SettleServiceFactory;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.rpascheme.RPASchemeSettleService;

public class ApRPASchemeSettleService extends RPASchemeSettleService {

    public ApRPASchemeSettleService(boolean isManual) {
        super(isManual);
    }

    @Override
    protected String settleLogEntity() {
        return "ap_rpa_settlelog";
    }

    @Override
    protected String settleRecordEntity() {
        return "ap_settlerecord";
    }

    @Override
    protected AbstractSettleTemplate getSettleService(String settleRelation) {
        return SettleServiceFactory.getService(settleRelation);
    }
}
