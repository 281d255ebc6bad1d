/*
 * Stand-in for the AP application (see README.md): the settle template that SettleServiceFactory names for
 * payself, payment bills (main) against red payment bills (asst): the pay settle template's work on this
 * relation's bills.
 */
package kd.fi.ap.mservice;

import kd.fi.ap.mservice.ApPaySettleService;
import kd.fi.arapcommon.enums.SettleRelationEnum;

public class PaySelfSettleService extends ApPaySettleService {

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.PAYSELF.getValue();
    }
}
