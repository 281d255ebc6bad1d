/*
 * Stand-in for the AR application (see README.md): the audit operation of its settle records (ar_settlerecord), which
 * writes the records' journals (JournalService, the project's settle record converter), as the bills' audits do.
 */
package kd.fi.ar.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.arapcommon.journal.JournalService;

/** Audit of settle records: their main and asst journals. */
public class SettleRecordAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        new JournalService().pushAndSaveJournals(e.getDataEntities());
    }
}
