/*
 * Stand-in for the AR application (see README.md): its unaudit operation of finance bills, which removes the
 * bills' journals and hands the
 * bills to the project's ArSaloutUnWriteOffService to dispose of the red sales-out write-off records of the
 * write-off (冲销) bills among them.
 */
package kd.fi.ar.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.service.verify.ArSaloutUnWriteOffService;

/** Unaudit of AR finance bills (ar_finarbill): the red write-off records of the write-off bills go. */
public class FinArBillUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        new JournalService().deleteJournals(e.getDataEntities());
        new ArSaloutUnWriteOffService().disposeUnVerify(e.getDataEntities());
    }
}
