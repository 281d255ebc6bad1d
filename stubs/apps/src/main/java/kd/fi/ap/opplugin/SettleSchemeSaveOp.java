/*
 * Stand-in for the AP application (see README.md): the AP settle scheme's "save" operation, which adds the
 * scheme save validator for the payable side.
 */
package kd.fi.ap.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.arapcommon.validator.SettleSchemeSaveValidator;

public class SettleSchemeSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SettleSchemeSaveValidator(false));
    }
}
