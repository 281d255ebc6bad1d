/*
 * Stand-in for the AP application (see README.md): the finance payable's delete operation plug-in. It adds
 * the project's check that a bill with verify records is not deleted (BillVerifyAndSettleRecordValidator,
 * AP side).
 */
package kd.fi.ap.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.arapcommon.validator.BillVerifyAndSettleRecordValidator;

public class FinApBillDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BillVerifyAndSettleRecordValidator(false));
    }
}
