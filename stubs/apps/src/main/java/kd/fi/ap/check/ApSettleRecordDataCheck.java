/*
 * Stand-in for the AP application (see README.md): its health check of the settle records' amounts, the
 * concrete side of ArApSettleRecordDataCheck, which leaves the entity to the application. Only the entity
 * key.
 */
package kd.fi.ap.check;

import kd.fi.arapcommon.check.ArApSettleRecordDataCheck;

/** ArApSettleRecordDataCheck on ap_settlerecord. */
public class ApSettleRecordDataCheck extends ArApSettleRecordDataCheck {

    @Override
    public String getEntityName() {
        return "ap_settlerecord";
    }
}
