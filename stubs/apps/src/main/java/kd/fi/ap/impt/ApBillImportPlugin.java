/*
 * Stand-in for the AP application (see README.md): the AP side of the project's bill import plug-in.
 */
package kd.fi.ap.impt;

import kd.fi.arapcommon.impt.BillImportPlugin;

/** Import of AP bills: the organizations are checked against the AP initialization (ap_init). */
public class ApBillImportPlugin extends BillImportPlugin {

    public ApBillImportPlugin() {
        super(false);
    }
}
