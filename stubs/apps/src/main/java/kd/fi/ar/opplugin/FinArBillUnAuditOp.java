/*
 * Stand-in for the AR application (see README.md): its unaudit operation of finance bills, which removes the
 * bills' journals and hands the
 * bills to the project's ArSaloutUnWriteOffService and ArOriginalUnWriteOffService to dispose of the red
 * sales-out and original write-off records of the write-off (冲销) bills among them, and the write-off bills'
 * source bills to ArRevWrittenOffVerifyService to undo their red revenue-confirmation verify records.
 */
package kd.fi.ar.opplugin;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.service.verify.ArOriginalUnWriteOffService;
import kd.fi.arapcommon.service.verify.ArRevWrittenOffVerifyService;
import kd.fi.arapcommon.service.verify.ArSaloutUnWriteOffService;

/** Unaudit of AR finance bills (ar_finarbill): the red write-off records of the write-off bills go. */
public class FinArBillUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        new JournalService().deleteJournals(e.getDataEntities());
        new ArSaloutUnWriteOffService().disposeUnVerify(e.getDataEntities());
        Set<Long> srcFinBillIds = Arrays.stream(e.getDataEntities()).filter(b -> b.getBoolean("iswrittenoff"))
                .map(b -> b.getLong("sourcebillid")).collect(Collectors.toSet());
        if (!srcFinBillIds.isEmpty()) {
            new ArOriginalUnWriteOffService().disposeUnVerify(e.getDataEntities());
            new ArRevWrittenOffVerifyService().writtenOffUnVerify(srcFinBillIds);
        }
    }
}
