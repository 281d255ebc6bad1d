/*
 * Stand-in for the AR application (see README.md): its unverify operation of verify records
 * (ar_verifyrecord), which VerifyRecordBaseUnVerifyNewOp runs for records of the older model.
 */
package kd.fi.ar.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.ar.mservice.api.verify.ArSaloutVerifyTemplate;

/** Unverifies the records through the sales-out verify template: both bills get their amounts back and the records go. */
public class VerifyRecordUnVerifyOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        new ArSaloutVerifyTemplate().unVerify(e.getDataEntities());
    }
}
