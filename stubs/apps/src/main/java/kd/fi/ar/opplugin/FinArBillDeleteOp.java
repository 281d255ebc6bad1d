/*
 * Stand-in for the AR application (see README.md): the finance receivable's delete operation plug-in, which
 * hands the deleted bills to the project's ArWoffService to delete the reversal business bills their audit made.
 */
package kd.fi.ar.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.arapcommon.service.bus.ArWoffService;

/** Delete of AR finance bills (ar_finarbill): the business bills' reversals go with them. */
public class FinArBillDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        new ArWoffService().wholeDelWoffBill(e.getDataEntities());
    }
}
