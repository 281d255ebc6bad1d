/*
 * Stand-in for the AR application (see README.md): its audit operation of liquidation bills, which adds the
 * project's LiquidationAuditValidator for the receivable side.
 */
package kd.fi.ar.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.arapcommon.validator.LiquidationAuditValidator;

/** Audit of AR liquidation bills (ar_liquidation). */
public class LiquidationAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new LiquidationAuditValidator(true));
    }
}
