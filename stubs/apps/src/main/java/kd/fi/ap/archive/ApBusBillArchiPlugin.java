/*
 * Stand-in for the AP application (see README.md): the archiving plug-in of AP business bills, the concrete
 * side of AbstractBusBillArchiPlugin.
 */
package kd.fi.ap.archive;

import kd.fi.arapcommon.service.archi.AbstractBusBillArchiPlugin;

/** Archives AP business bills (ap_busbill). */
public class ApBusBillArchiPlugin extends AbstractBusBillArchiPlugin {

    @Override
    public String getEntityKey() {
        return "ap_busbill";
    }
}
