/*
 * Stand-in for the AR application (see README.md): its audit operation of finance bills, which writes the
 * bills' receivable journals (JournalService) and hands the
 * audited write-off (冲销) bills to the project's ArSaloutUnWriteOffService to make the red sales-out
 * write-off records of their source bills; after the audit it starts the coordination (FinCoordinationService) that
 * makes the payables of an internal customer's org.
 */
package kd.fi.ar.opplugin;

import java.util.Arrays;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.service.fin.FinCoordinationService;
import kd.fi.arapcommon.service.verify.ArSaloutUnWriteOffService;

/** Audit of AR finance bills (ar_finarbill): the red write-off records of the write-off bills. */
public class FinArBillAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        new JournalService().pushAndSaveJournals(e.getDataEntities());
        new ArSaloutUnWriteOffService().generateRedWfRecord(
                Arrays.stream(e.getDataEntities()).filter(b -> b.getBoolean("iswrittenoff")).toList());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        new FinCoordinationService(true).coordination(e.getDataEntities());
    }
}
