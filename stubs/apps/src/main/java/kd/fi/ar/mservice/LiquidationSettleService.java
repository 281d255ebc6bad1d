/*
 * Stand-in for the AR application (see README.md): its liquidation settle template (relation arliqsettle, the
 * class SettleServiceFactory names for it): finance receivables against the liquidation
 * bills made from them, as the AP one with the AR liquidation write-backer.
 */
package kd.fi.ar.mservice;

import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.settle.writeback.FinArLiquSettleWriteBacker;
import kd.fi.arapcommon.service.settle.writeback.ISettleWriteBacker;

public class LiquidationSettleService extends kd.fi.ap.mservice.LiquidationSettleService {

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.ARLIQUIDATIONSETTLE.getValue();
    }

    @Override
    protected ISettleWriteBacker getMainWriteBacker() {
        return new FinArLiquSettleWriteBacker();
    }
}
