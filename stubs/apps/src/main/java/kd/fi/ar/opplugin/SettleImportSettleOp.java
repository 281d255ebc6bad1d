/*
 * Stand-in for the AR application (see README.md): the "settle" operation plug-in of AR settle imports, as the
 * AP one (the import settle service settles the records through the settle APIs).
 */
package kd.fi.ar.opplugin;

public class SettleImportSettleOp extends kd.fi.ap.opplugin.SettleImportSettleOp {
}
