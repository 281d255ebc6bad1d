/*
 * Stand-in for the AP application (see README.md): the AP invoice's delete operation plug-in. It adds the
 * project's check that an invoice held by an unfinished invoice-cloud transaction (occupy, image pull, tax
 * deduction) is not deleted (UnFinishECValidator).
 */
package kd.fi.ap.opplugin;

import java.util.Arrays;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.arapcommon.enums.ECTxBizEnum;
import kd.fi.arapcommon.validator.UnFinishECValidator;

public class InvoiceDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new UnFinishECValidator(Arrays.asList(ECTxBizEnum.values())));
    }
}
