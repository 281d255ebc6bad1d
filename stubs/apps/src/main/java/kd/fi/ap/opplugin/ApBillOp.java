/*
 * Stand-in for the AP application (see README.md): its bill operation plug-ins, the concrete side of ArapBaseOp.
 */
package kd.fi.ap.opplugin;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.service.freeze.FinApAuditFreezeService;

/**
 * An AP bill's operation plug-in: the common checks of {@link ArapBaseOp} (execution controls,
 * EAS-synchronised bills, decimal ranges, the workbench permission); on audit and unaudit it writes and removes
 * the bills' journals, as the AP application's audit does, and an audited finance payable whose purchase order
 * still waits for its prepayment is frozen (FinApAuditFreezeService).
 */
public class ApBillOp extends ArapBaseOp {

    /** Audit writes the bills' payable journals, unaudit removes them (JournalService, this app's converters). */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        Object type = getOperateMeta() == null ? null : getOperateMeta().get("type");
        if ("audit".equals(type)) {
            new JournalService().pushAndSaveJournals(e.getDataEntities());
            if ("ap_finapbill".equals(billEntityType.getName())) {
                new FinApAuditFreezeService().freeze(Arrays.stream(e.getDataEntities())
                        .map(b -> b.getLong("id")).collect(Collectors.toSet()), true);
            }
        } else if ("unaudit".equals(type)) {
            new JournalService().deleteJournals(e.getDataEntities());
        }
    }
}
