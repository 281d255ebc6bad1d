/*
 * Stand-in for the AR application (see README.md): the AR settle console's plug-in (ar_settleconsole, a key of
 * ours), the concrete side of SettleConsoleBasePlugin: AR finance receivables, the AR initialisation and settle
 * records.
 */
package kd.fi.ar.formplugin;

import kd.fi.arapcommon.service.settleconsole.SettleConsoleBasePlugin;

public class ArSettleConsolePlugin extends SettleConsoleBasePlugin {

    @Override
    protected String getEntityName() {
        return "ar_finarbill";
    }

    @Override
    protected String getInitEntityName() {
        return "ar_init";
    }

    @Override
    protected String getSettleRecordEntity() {
        return "ar_settlerecord";
    }
}
