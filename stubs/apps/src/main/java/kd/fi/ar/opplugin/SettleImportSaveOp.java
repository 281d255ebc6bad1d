/*
 * Stand-in for the AR application (see README.md): the save operation plug-in of AR settle imports, as the
 * AP one (ImportSettleSaveValidator over the bills the records name).
 */
package kd.fi.ar.opplugin;

public class SettleImportSaveOp extends kd.fi.ap.opplugin.SettleImportSaveOp {
}
