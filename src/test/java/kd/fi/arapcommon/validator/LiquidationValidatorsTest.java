/*
 * Checks the liquidation validators twice: a stored scenario whose whole printed output is
 * searched and whose bills are reloaded afterwards, then an inline JSON scenario that audits two
 * bills with different source bill types in one call.
 */
package kd.fi.arapcommon.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Liquidation bills (scenario verify-woff/liquidation.json): submit refuses an amount beyond the row's and a
 * source row already in a submitted bill; audit refuses a bill whose amount differs from the source finance
 * bill's locked, unsettled amount.
 */
public class LiquidationValidatorsTest {

    @Test
    public void submitAndAuditChecks() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/verify-woff/liquidation.json"));
        // Comparing toString forms fixes both the successful ids, 51 and 52, and their order.
        assertEquals("[51, 52]", run.step(0).getValue(OperationResult.class).getSuccessPkIds().toString());
        // The whole run's text is searched, not one step's, because the expected refusals come
        // from both submit and audit.
        String text = run.getText();
        assertTrue(text, text.contains("LQ-003 (id 53): Error: 分录第1行，清理金额应>0并且≤金额，请检查。"));
        assertTrue(text, text.contains("LQ-004 (id 54): Error: 分录第1行，已存在未清项清理单，不允许提交。"));
        assertTrue(text, text.contains("LQ-002 (id 52): Error: 未清项清理单LQ-002上游应收单AR-102存在在途下游单据，无法清理。"));
        // Reloading after the run shows the final state: bill 51 ends in status C while bill 52,
        // whose audit is refused, keeps status B.
        assertEquals("C", BusinessDataServiceHelper.loadSingle(51L, "ar_liquidation").getString("billstatus"));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(52L, "ar_liquidation").getString("billstatus"));
    }

    @Test
    public void auditChecksBillsOfTwoSourceTypesOnce() throws Exception {
        // Bill 52 draws on finance receivable row 21, locked 300 with 100 settled, and must be
        // refused; bill 55 draws on a business bill and must pass, so one audit covers both source
        // types.
        String json = "{\"user\": 10, \"org\": 100, \"data\": {"
                + "\"bos_org\": [{\"id\": 100, \"number\": \"ORG-100\", \"name\": \"华东公司\"}],"
                + "\"ar_finarbill\": [{\"id\": 2, \"billno\": \"AR-102\", \"billstatus\": \"C\", \"org\": 100,"
                + " \"entry\": [{\"id\": 21, \"e_recamount\": 300, \"e_lockedamt\": 300, \"e_settledamt\": 100}]}],"
                + "\"ar_busbill\": [{\"id\": 5, \"billno\": \"BR-105\", \"billstatus\": \"C\", \"org\": 100}],"
                + "\"ar_liquidation\": [{\"id\": 52, \"billno\": \"LQ-002\", \"billstatus\": \"B\", \"org\": 100, \"sourcebilltype\": \"ar_finarbill\","
                + " \"entryentity\": [{\"sourcebillid\": 2, \"sourceentryid\": 21, \"sourcebillno\": \"AR-102\", \"amount\": 300, \"unsettleamt\": 150}]},"
                + " {\"id\": 55, \"billno\": \"LQ-005\", \"billstatus\": \"B\", \"org\": 100, \"sourcebilltype\": \"ar_busbill\","
                + " \"entryentity\": [{\"sourcebillid\": 5, \"sourcebillno\": \"BR-105\", \"amount\": 80, \"unsettleamt\": 80}]}]},"
                + "\"steps\": [{\"operate\": \"audit\", \"entity\": \"ar_liquidation\", \"ids\": [52, 55]}]}";
        OperationResult audit = Runner.runText(json).step(0).getValue(OperationResult.class);

        assertEquals("[55]", audit.getSuccessPkIds().toString());
        // A one-element list means bill 52 is reported exactly once, even though the audit handles
        // bills of two source types.
        assertEquals(List.of("未清项清理单LQ-002上游应收单AR-102存在在途下游单据，无法清理。"), FinApBillValidationTest.messages(audit, 52L));
    }
}
