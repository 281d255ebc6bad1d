/*
 * Stand-in for the AR application (see README.md): the settle template of bad-debt recovery (baddebtrecovery),
 * bad-debt loss bills (main) against receipts (asst), as the pay settle template with this relation: the loss
 * bills' VOs by the project's BaddebtSettleVOConverter, the records in ar_settlerecord, the loss bills' settled
 * and unsettled amounts written back (SettleSides), the receipts' by the project's receipt helper.
 */
package kd.fi.ar.mservice;

import kd.fi.ap.mservice.ApPaySettleService;
import kd.fi.arapcommon.enums.SettleRelationEnum;

public class BaddebtRecoverySettleService extends ApPaySettleService {

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.BADDEBTRECOVERY.getValue();
    }
}
