/*
 * Stand-in for the AR application (see README.md): its save operation of finance bills, an ArapBaseOp (the
 * common checks and execution controls), which adds the project's WriteOffBillValidator for write-off (冲销) bills.
 */
package kd.fi.ar.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.validator.WriteOffBillValidator;

/** Save of AR finance bills (ar_finarbill): the write-off checks. */
public class FinArBillSaveOp extends ArapBaseOp {

    /** The saved write-off bills the validator found. */
    private final List<Long> writeOffBillPks = new ArrayList<>();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new WriteOffBillValidator(writeOffBillPks));
    }
}
