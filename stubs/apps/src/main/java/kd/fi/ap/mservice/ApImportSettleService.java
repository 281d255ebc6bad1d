/*
 * Stand-in for the AP application (see README.md): the import settle service of AP settle imports, the
 * concrete side of the project's AbstractImportSettleService (which settles the records through the settle
 * APIs); its settle template is the settle service of the relation.
 */
package kd.fi.ap.mservice;

import kd.fi.arapcommon.factory.SettleServiceFactory;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.rpascheme.AbstractImportSettleService;

public class ApImportSettleService extends AbstractImportSettleService {

    @Override
    protected AbstractSettleTemplate getSettleService(String settleRelation) {
        return SettleServiceFactory.getService(settleRelation);
    }
}
