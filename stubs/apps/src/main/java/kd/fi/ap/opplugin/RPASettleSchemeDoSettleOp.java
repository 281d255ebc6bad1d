/*
 * Stand-in for the AP application (see README.md): the AP RPA settle scheme's "dosettle" operation. It adds
 * the execute validator (payable side) and runs each scheme that passed it; the option "isManual" says
 * whether a user or the scheduled task started it.
 */
package kd.fi.ap.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.fi.ap.mservice.ApRPASchemeSettleService;
import kd.fi.arapcommon.validator.RPASettleSchemeExecuteValidator;

public class RPASettleSchemeDoSettleOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RPASettleSchemeExecuteValidator(false));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        boolean isManual = !"false".equals(getOption().getVariableValue("isManual", "true"));
        for (DynamicObject scheme : e.getDataEntities()) {
            new ApRPASchemeSettleService(isManual).execute(scheme);
        }
    }
}
