package kd.fi.arapcommon.opplugin;

import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * BillVoucherSyncOp and BillVoucherSyncValidator on ap_finapbill's audit (scenario
 * import-upgrade-task/voucher-sync.json): the audited bills' request ends with the AP voucher sync service, a bill
 * of an unfinished request is refused.
 */
public class BillVoucherSyncTest {

    @Test
    public void auditSyncsVouchersAndRefusesABusyBill() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/import-upgrade-task/voucher-sync.json"));
        String sessions = run.step(2).getText();
        // Both audited bills go into one finished request to the voucher sync service.
        assertTrue(sessions, sessions.contains("ap_vouchersync FINISHED [fi.ap.BillVchSyncService DONE"));
        assertTrue(sessions, sessions.contains("billIds=[1,2], businessInfo=[\"ap_finapbill#1\",\"ap_finapbill#2\"]"));
        String busy = run.step(3).getText();
        // AP-3 belongs to the unfinished request REQ-9, so its audit is refused with the bill
        // number in the message.
        assertTrue(busy, busy.contains("AP-3 (id 3): Error: AP-3同步凭证的业务未完成，请稍后重试。"));
        String rows = run.step(4).getText();
        // The newline and three spaces follow the printed table layout; a layout change breaks
        // this match.
        assertTrue(rows, rows.contains("REQ-9 | 3\n   1 row"));
    }
}
