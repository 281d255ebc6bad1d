/*
 * Stand-in for the AR application (see README.md): its save operation of finance bills, which adds the
 * project's WriteOffBillValidator for write-off (冲销) bills.
 */
package kd.fi.ar.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.arapcommon.validator.WriteOffBillValidator;

/** Save of AR finance bills (ar_finarbill): the write-off checks. */
public class FinArBillSaveOp extends AbstractOperationServicePlugIn {

    /** The saved write-off bills the validator found. */
    private final List<Long> writeOffBillPks = new ArrayList<>();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new WriteOffBillValidator(writeOffBillPks));
    }
}
