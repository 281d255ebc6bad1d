/*
 * Stand-in for the AP application (see README.md): the AP settle console's plug-in (ap_settleconsole, a key of
 * ours), the concrete side of SettleConsoleBasePlugin: AP finance payables, the AP initialisation and settle
 * records.
 */
package kd.fi.ap.formplugin;

import kd.fi.arapcommon.service.settleconsole.SettleConsoleBasePlugin;

public class ApSettleConsolePlugin extends SettleConsoleBasePlugin {

    @Override
    protected String getEntityName() {
        return "ap_finapbill";
    }

    @Override
    protected String getInitEntityName() {
        return "ap_init";
    }

    @Override
    protected String getSettleRecordEntity() {
        return "ap_settlerecord";
    }
}
