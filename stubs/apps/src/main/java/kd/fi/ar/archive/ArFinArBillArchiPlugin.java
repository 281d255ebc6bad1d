/*
 * Stand-in for the AR application (see README.md): the archiving plug-in of AR finance bills, the concrete
 * side of AbstractFinBillArchiPlugin.
 */
package kd.fi.ar.archive;

import kd.fi.arapcommon.service.archi.AbstractFinBillArchiPlugin;

/** Archives AR finance bills (ar_finarbill) with their settle records (ar_settlerecord). */
public class ArFinArBillArchiPlugin extends AbstractFinBillArchiPlugin {

    @Override
    public String getEntityKey() {
        return "ar_finarbill";
    }

    @Override
    public String getSettleRecordEntity() {
        return "ar_settlerecord";
    }
}
