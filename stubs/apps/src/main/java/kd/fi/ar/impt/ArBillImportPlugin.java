/*
 * Stand-in for the AR application (see README.md): the AR side of the project's bill import plug-in.
 */
package kd.fi.ar.impt;

import kd.fi.arapcommon.impt.BillImportPlugin;

/** Import of AR bills: the organizations are checked against the AR initialization (ar_init). */
public class ArBillImportPlugin extends BillImportPlugin {

    public ArBillImportPlugin() {
        super(true);
    }
}
