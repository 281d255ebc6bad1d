/*
 * Stand-in for the AR application (see README.md): its audit operation of finance bills, which writes the
 * bills' receivable journals (JournalService), writes off the business bills the audited bills came from
 * (ArWoffService, where the org's ar_004 asks it), and hands the audited write-off (冲销) bills to the project's
 * services: the red sales-out and original write-off records of their source bills (ArSaloutUnWriteOffService,
 * ArOriginalUnWriteOffService), the red revenue-confirmation verify records (ArRevWrittenOffVerifyService), the
 * reversal of the adjustment business bills (BusBillWriteBackFromFinBillAuditService) and of the revenue
 * confirmations made from their source bills (RevCfmChargeAgainstService); after the audit it starts the
 * coordination (FinCoordinationService) that makes the payables of an internal customer's org, and hands the
 * audited bills with a premium amount (premiumamt) to PremiumConvertServiceHelper, which makes their premium bills.
 */
package kd.fi.ar.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.service.BusBillWriteBackFromFinBillAuditService;
import kd.fi.arapcommon.service.RevCfmChargeAgainstService;
import kd.fi.arapcommon.service.bus.ArWoffService;
import kd.fi.arapcommon.service.fin.FinCoordinationService;
import kd.fi.arapcommon.service.helper.PremiumConvertServiceHelper;
import kd.fi.arapcommon.service.verify.ArOriginalUnWriteOffService;
import kd.fi.arapcommon.service.verify.ArRevWrittenOffVerifyService;
import kd.fi.arapcommon.service.verify.ArSaloutUnWriteOffService;

/** Audit of AR finance bills (ar_finarbill): business bills written off, the write-off bills' reversals. */
public class FinArBillAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        new JournalService().pushAndSaveJournals(e.getDataEntities());
        new ArWoffService().wholeWoffBill(e.getDataEntities(), null);
        List<DynamicObject> writeOffBills = Arrays.stream(e.getDataEntities()).filter(b -> b.getBoolean("iswrittenoff")).toList();
        new ArSaloutUnWriteOffService().generateRedWfRecord(writeOffBills);
        if (writeOffBills.isEmpty()) {
            return;
        }
        new ArOriginalUnWriteOffService().generateRedWfRecord(writeOffBills);
        new ArRevWrittenOffVerifyService().writtenOffVerify(writeOffBills);
        new BusBillWriteBackFromFinBillAuditService().writeBack(writeOffBills, true);
        RevCfmChargeAgainstService against = new RevCfmChargeAgainstService();
        List<DynamicObject> againstBills = against.generate(writeOffBills);
        against.executeSubmitAndAudit(againstBills);
        against.executeSourceBillDispose(againstBills);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        new FinCoordinationService(true).coordination(e.getDataEntities());
        Map<Long, DynamicObject> premiumBills = Arrays.stream(e.getDataEntities())
                .filter(b -> b.getBigDecimal("premiumamt").signum() != 0).collect(Collectors.toMap(b -> b.getLong("id"), b -> b));
        if (!premiumBills.isEmpty()) {
            PremiumConvertServiceHelper.pushAndSave(premiumBills, "ar_finarbill");
        }
    }
}
