/*
 * Stand-in for the AP application (see README.md): the AP settle scheme's "execute" operation. It adds the
 * execute validator (payable side) and runs each scheme that passed it through the scheme settle service.
 */
package kd.fi.ap.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.fi.ap.mservice.ApSchemeSettleService;
import kd.fi.arapcommon.validator.SettleSchemeExecuteValidator;

public class SettleSchemeExecuteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SettleSchemeExecuteValidator(false));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        for (DynamicObject scheme : e.getDataEntities()) {
            new ApSchemeSettleService().schemeSettle(scheme);
        }
    }
}
