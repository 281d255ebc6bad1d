/*
 * Stand-in for the AP application (see README.md): its health check of the settle records' journals, the
 * concrete side of ArApSettleJournalUniqueDataCheck, which leaves the entity to the application. Only the
 * entity key.
 */
package kd.fi.ap.check;

import kd.fi.arapcommon.check.ArApSettleJournalUniqueDataCheck;

/** ArApSettleJournalUniqueDataCheck on ap_settlerecord. */
public class ApSettleJournalUniqueDataCheck extends ArApSettleJournalUniqueDataCheck {

    @Override
    public String getEntityName() {
        return "ap_settlerecord";
    }
}
