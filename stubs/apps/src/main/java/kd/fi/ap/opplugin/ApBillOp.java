/*
 * Stand-in for the AP application (see README.md): its bill operation plug-ins, the concrete side of ArapBaseOp.
 */
package kd.fi.ap.opplugin;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.service.fin.FinCoordinationService;
import kd.fi.arapcommon.service.freeze.FinApAuditFreezeService;
import kd.fi.arapcommon.service.helper.APremiumConvertServiceHelper;

/**
 * An AP bill's operation plug-in: the common checks of {@link ArapBaseOp} (execution controls,
 * EAS-synchronised bills, decimal ranges, the workbench permission); on audit and unaudit it writes and removes
 * the bills' journals, as the AP application's audit does, and an audited finance payable whose purchase order
 * still waits for its prepayment is frozen (FinApAuditFreezeService); after a finance payable's audit it starts
 * the coordination (FinCoordinationService) that makes the receivables of an internal supplier's org, and hands
 * each audited payable to APremiumConvertServiceHelper, which makes the premium bill of one with a premium amount.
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

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        Object type = getOperateMeta() == null ? null : getOperateMeta().get("type");
        if ("audit".equals(type) && "ap_finapbill".equals(billEntityType.getName())) {
            new FinCoordinationService(false).coordination(e.getDataEntities());
            Arrays.stream(e.getDataEntities()).forEach(APremiumConvertServiceHelper::pushAndSave);
        }
    }
}
