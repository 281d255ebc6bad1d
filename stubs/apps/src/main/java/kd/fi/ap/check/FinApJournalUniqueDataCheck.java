/*
 * Stand-in for the AP application (see README.md): its health check of the finance payables' journals, the
 * concrete side of ArApJournalUniqueDataCheck, which leaves the entity to the application. Only the entity
 * key.
 */
package kd.fi.ap.check;

import kd.fi.arapcommon.check.ArApJournalUniqueDataCheck;

/** ArApJournalUniqueDataCheck on ap_finapbill. */
public class FinApJournalUniqueDataCheck extends ArApJournalUniqueDataCheck {

    @Override
    public String getEntityName() {
        return "ap_finapbill";
    }
}
