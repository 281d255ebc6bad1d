/*
 * Stand-in for the AR application (see README.md): the settle template that SettleServiceFactory names for
 * recself, receipts (main) against red receipts (asst): the pay settle template's work on this relation's
 * bills.
 */
package kd.fi.ar.mservice;

import kd.fi.ap.mservice.ApPaySettleService;
import kd.fi.arapcommon.enums.SettleRelationEnum;

public class RecSelfSettleService extends ApPaySettleService {

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.RECSELF.getValue();
    }
}
