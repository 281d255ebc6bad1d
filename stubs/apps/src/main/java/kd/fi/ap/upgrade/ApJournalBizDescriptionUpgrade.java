/*
 * Stand-in for the AP application (see README.md): its patch upgrade of the AP journals' business description,
 * a concrete side of the project's BizDescriptionBaseUpgrade.
 */
package kd.fi.ap.upgrade;

import kd.fi.arapcommon.upgrade.impl.BizDescriptionBaseUpgrade;

/** The AP journals (t_ap_journal) that have no business description yet. */
public class ApJournalBizDescriptionUpgrade extends BizDescriptionBaseUpgrade {

    public ApJournalBizDescriptionUpgrade() {
        this.journalTableName = "t_ap_journal";
    }

    @Override
    protected String getSql(String journalTableName) {
        return "select fid, fsourcebilltype, fsourcebillid, fsourceentryid, fbillno from " + journalTableName
                + " where fbizdescription is null or fbizdescription = ''";
    }
}
