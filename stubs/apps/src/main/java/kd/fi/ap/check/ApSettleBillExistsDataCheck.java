/*
 * Stand-in for the AP application (see README.md): its health check of the settle records' bills, the
 * concrete side of ArApSettleBillExistsDataCheck, which leaves the entity to the application. Only the
 * entity key.
 */
package kd.fi.ap.check;

import kd.fi.arapcommon.check.ArApSettleBillExistsDataCheck;

/** ArApSettleBillExistsDataCheck on ap_settlerecord. */
public class ApSettleBillExistsDataCheck extends ArApSettleBillExistsDataCheck {

    @Override
    public String getEntityName() {
        return "ap_settlerecord";
    }
}
