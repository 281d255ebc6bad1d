/*
 * Stand-in for the AR application (see README.md): the AR settle records' "updatesettledate" operation, as
 * the AP one: the records that passed validation take the option "newdate" as settle date.
 */
package kd.fi.ar.opplugin;

public class SettleRecordUpdateSettleDateOp extends kd.fi.ap.opplugin.SettleRecordUpdateSettleDateOp {
}
