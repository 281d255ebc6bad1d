/*
 * Stand-in for the AR application (see README.md): its receive settle service, the template that settles
 * finance receivables (main) against receipts (asst), as the AP pay settle service does on the AP side:
 * VOs from the project's helpers, records paired, saved (ar_settlerecord) and the amounts written back.
 */
package kd.fi.ar.mservice;

import kd.fi.ap.mservice.ApPaySettleService;
import kd.fi.arapcommon.enums.SettleRelationEnum;

public class ArReceiveSettleService extends ApPaySettleService {

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.RECSETTLE.getValue();
    }
}
