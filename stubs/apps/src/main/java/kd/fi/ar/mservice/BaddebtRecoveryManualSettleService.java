/*
 * Stand-in for the AR application (see README.md): the manual settle service of bad-debt recovery
 * (baddebtrecovery), bad-debt loss bills (main) against receipts (asst): the chosen rows with their current settle
 * amounts, as the manual pay settle service hands them, through the pay settle API with this relation
 * (ArApServiceAPIFactory names none for it), whose loss bills settle by detail or plan rows as the AR setting
 * ar_003 says.
 */
package kd.fi.ar.mservice;

import kd.fi.ap.mservice.ApPayManualSettleService;
import kd.fi.ap.mservice.api.settle.ApPaySettleServiceImpl;
import kd.fi.arapcommon.api.settle.ISettleService;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.ArApHelper;

public class BaddebtRecoveryManualSettleService extends ApPayManualSettleService {

    @Override
    protected String getServiceName() {
        return SettleRelationEnum.BADDEBTRECOVERY.getValue();
    }

    @Override
    protected ISettleService getSettleService() {
        return new ApPaySettleServiceImpl() {
            @Override
            protected String getSettleRelation() {
                return SettleRelationEnum.BADDEBTRECOVERY.getValue();
            }

            @Override
            protected int getSettleModel(String entity, long orgId) {
                return ArApHelper.getArSettleParam(orgId);
            }
        };
    }
}
