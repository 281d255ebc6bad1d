/*
 * Stand-in for the AP application (see README.md): its bill operation plug-ins, the concrete side of ArapBaseOp.
 */
package kd.fi.ap.opplugin;

import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.service.fin.FinCoordinationService;

/**
 * An AP bill's operation plug-in: the common checks of {@link ArapBaseOp} (execution controls,
 * EAS-synchronised bills, decimal ranges, the workbench permission); on audit and unaudit it writes and removes
 * the bills' journals, as the AP application's audit does; after a finance payable's audit it starts the
 * coordination (FinCoordinationService) that makes the receivables of an internal supplier's org.
 */
public class ApBillOp extends ArapBaseOp {

    /** Audit writes the bills' payable journals, unaudit removes them (JournalService, this app's converters). */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        Object type = getOperateMeta() == null ? null : getOperateMeta().get("type");
        if ("audit".equals(type)) {
            new JournalService().pushAndSaveJournals(e.getDataEntities());
        } else if ("unaudit".equals(type)) {
            new JournalService().deleteJournals(e.getDataEntities());
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        Object type = getOperateMeta() == null ? null : getOperateMeta().get("type");
        if ("audit".equals(type) && e.getDataEntities().length > 0
                && "ap_finapbill".equals(e.getDataEntities()[0].getDataEntityType().getName())) {
            new FinCoordinationService(false).coordination(e.getDataEntities());
        }
    }
}
