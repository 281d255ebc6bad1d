/*
 * Stand-in for the AP application (see README.md): its health check of the payable journals' source bills,
 * the concrete side of ArApJournalExistsDataCheck, which leaves the entity to the application. Only the
 * entity key.
 */
package kd.fi.ap.check;

import kd.fi.arapcommon.check.ArApJournalExistsDataCheck;

/** ArApJournalExistsDataCheck on ap_journal. */
public class ApJournalExistsDataCheck extends ArApJournalExistsDataCheck {

    @Override
    public String getEntityName() {
        return "ap_journal";
    }
}
