/*
 * Stand-in for the AR application (see README.md): its audit operation of business bills, which writes the
 * bills' estimated receivable journals (JournalService; a second audit replaces them). Its unaudit keeps them.
 */
package kd.fi.ar.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.arapcommon.journal.JournalService;

/** Audit of AR business bills (ar_busbill): their journals. */
public class BusArBillJournalOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        new JournalService().pushAndSaveJournals(e.getDataEntities());
    }
}
