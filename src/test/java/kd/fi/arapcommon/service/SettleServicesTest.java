/*
 * Runs each settle scenario through Runner.run and checks its numbered steps: a step's error, the
 * value it returned, the text it wrote and the bills it showed. Most checks go through
 * recordEntries, which flattens the entry rows of the settle records among the shown objects into
 * one comma-separated string. An expected string therefore fixes both the pairing and the order of
 * those rows. Every index used here follows the step order of its scenario file, so adding or
 * removing a step there shifts what each assertion reads.
 */
package kd.fi.arapcommon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;
import kd.fi.arapcommon.service.match.CoreBillNoMatchService;
import kd.fi.arapcommon.service.match.SchemeMatchService;

/**
 * The settle services other applications call: the match services a settle API caller names
 * (settle/settle-match-services.json), the AP auto settle and its unsettle check (settle/auto-settle.json),
 * the write-off's red settle records (settle/writeoff-unsettle.json), the settle of audited bills by scheme
 * (settle/scheme-settle-action.json), the tolerance match (settle/tolerance-match.json), the liquidation
 * settle (settle/liquidation-settle.json), prepayment payables (settle/prepay-settle.json) and the premium bill's
 * lock on an old-version receivable (settle/premium-lock.json), and the internal settle bills pushed on a finance
 * bill's audit (settle/finbill-audit-settlebill.json).
 */
public class SettleServicesTest {

    @Test
    public void eachMatchServicePairsThePaymentItsFieldsName() throws Exception {
        // Steps 0 to 4 each run one match service, and step i yields the i-th string of the
        // expected list.
        RunResult run = Runner.run(Path.of("scenarios/settle/settle-match-services.json"));
        List<String> settled = new ArrayList<>();
        // Each step must finish without an error before its records are read, so a failed settle
        // shows up as a null check rather than as a mismatched string.
        for (int i = 0; i < 5; i++) {
            assertNull(run.step(i).getError());
            settled.add(recordEntries(run.step(i).getShown()));
        }
        // The fifth settle pairs two payments with one bill, so its records give two entries
        // joined by a comma: 60 and 40.
        assertEquals(List.of("PAY-812 200", "PAY-822 150", "PAY-831 120", "PAY-842 180", "PAY-851 60, PAY-852 40"), settled);
        // Steps 5 and 6 return service objects, which are checked only by their type.
        assertTrue(run.step(5).getValue() instanceof CoreBillNoMatchService);
        assertTrue(run.step(6).getValue() instanceof SchemeMatchService);
        // Step 8 shows no settle record, so recordEntries returns the empty string; step 7 is not
        // checked.
        assertEquals("", recordEntries(run.step(8).getShown()));
    }

    @Test
    public void autoSettleIsReversedAndATwoCurrencySettleIsRefused() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/auto-settle.json"));
        // Step 1 is the settle itself; step 0 is not checked here.
        assertEquals("PAY-901 300, PAY-902 200", recordEntries(run.step(1).getShown()));
        assertTrue(run.step(2).getValue(OperationResult.class).isSuccess());
        // The step's text is passed as the assert message, so a failure prints what the step
        // actually wrote.
        assertTrue(run.step(3).getText(), run.step(3).getText().contains("已进行异币种结算，无法执行此操作，请先进行反结算后重试。"));
        assertEquals("", recordEntries(run.step(4).getShown()));
        // Once step 4 shows no record, the first object it shows must be back to unsettle.
        assertEquals("unsettle", ((DynamicObject) run.step(4).getShown().get(0)).getString("settlestatus"));
    }

    @Test
    public void writeOffReversesTheSettleByARedRecord() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/writeoff-unsettle.json"));
        // Step 1 shows the two bills first and the red record last.
        List<Object> shown = run.step(1).getShown();
        // Both statuses are joined into one string so that a single assert covers the reversed
        // first bill and the still-settled second one.
        assertEquals("unsettle settled", ((DynamicObject) shown.get(0)).getString("settlestatus") + " "
                + ((DynamicObject) shown.get(1)).getString("settlestatus"));
        DynamicObject red = (DynamicObject) shown.get(shown.size() - 1);
        assertTrue(red.getBoolean("iswrittenoff"));
        // intValue drops any fraction, so only the whole part of the negative total is compared.
        assertEquals(-300, red.getBigDecimal("totalsettleamt").intValue());
        // Step 2 must show exactly two objects.
        assertEquals(2, run.step(2).getShown().size());
    }

    @Test
    public void schemeSettlesOnlyTheNamedBillsBlueAndRed() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/scheme-settle-action.json"));
        List<String> status = new ArrayList<>();
        // Only the first three shown objects are read as bills; subList throws if fewer than three
        // are shown.
        for (Object o : run.step(0).getShown().subList(0, 3)) {
            status.add(((DynamicObject) o).getString("settlestatus"));
        }
        assertEquals(List.of("settled", "unsettle", "settled"), status);
        // Entry order follows the record's rows: PAY-202 comes before PAY-201, and the red bill's
        // entry carries a negative amount.
        assertEquals("PAY-202 80, PAY-201 220, PAY-203 -50", recordEntries(run.step(0).getShown()));
    }

    @Test
    public void aPayableWithoutPlanRowsIsSettledByScheme() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/scheme-settle-noplan.json"));
        // The payable is the first object shown, ahead of any settle record.
        assertEquals("settled", ((DynamicObject) run.step(0).getShown().get(0)).getString("settlestatus"));
        assertEquals("PAY-211 300", recordEntries(run.step(0).getShown()));
    }

    @Test
    public void toleranceSortsInvoicesOverAndUnmatched() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/tolerance-match.json"));
        // List.of(702, 703) holds Integers, so the map's values must be Integer lists for equals
        // to hold; Longs would fail.
        assertEquals(List.of(702, 703), ((Map<?, ?>) run.step(0).getValue()).get("overpks"));
        assertEquals(List.of(701, 702), ((Map<?, ?>) run.step(2).getValue()).get("failtomatch"));
    }

    @Test
    public void toleranceByTypeSkipsASchemeWithoutThatType() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/tolerance-match.json"));
        // Step 1 returns only the rows the scheme keeps, so 701 is absent and 702 comes before
        // 703.
        List<?> rows = (List<?>) run.step(1).getValue();
        assertEquals(2, rows.size());
        assertEquals(702, ((Map<?, ?>) rows.get(0)).get("pk"));
        assertEquals(703, ((Map<?, ?>) rows.get(1)).get("pk"));
    }

    @Test
    public void liquidationClearsTheBillsItWasMadeFrom() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/liquidation-settle.json"));
        List<String> status = new ArrayList<>();
        // Statuses from both steps are collected into one list in the order they were shown, so
        // the expected list also fixes the step and display order.
        for (int i = 0; i < 2; i++) {
            assertNull(run.step(i).getError());
            for (Object o : run.step(i).getShown()) {
                DynamicObject bill = (DynamicObject) o;
                // The entity-name filter skips settle records and any other shown object, so only
                // AP and AR finance bills are collected.
                if (bill.getDataEntityType().getName().endsWith("finapbill") || bill.getDataEntityType().getName().endsWith("finarbill")) {
                    status.add(bill.getString("billno") + " " + bill.getString("settlestatus"));
                }
            }
        }
        // AP-923 and AR-932 stay unsettled, while every other bill of the two steps is settled.
        assertEquals(List.of("AP-921 settled", "AP-922 settled", "AP-923 unsettle", "AR-931 settled", "AR-932 unsettle"), status);
        // Reads the first detail row of the first object step 0 shows; its settled amount must be
        // 300.
        DynamicObject row = ((DynamicObject) run.step(0).getShown().get(0)).getDynamicObjectCollection("detailentry").get(0);
        assertEquals(300, row.getBigDecimal("settledamt").intValue());
        // Both record entries carry the number LQ-961, with amounts 300 and 200.
        assertEquals("LQ-961 300, LQ-961 200", recordEntries(run.step(0).getShown()));
    }

    @Test
    public void aPrepaymentPayableLeavesThePaymentAsItIs() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/prepay-settle.json"));
        List<Object> prepay = run.step(0).getShown();
        // The three statuses are joined so a single assert checks them together: the first two are
        // settled and the third is unsettled.
        assertEquals("settled settled unsettle", ((DynamicObject) prepay.get(0)).getString("settlestatus") + " "
                + ((DynamicObject) prepay.get(1)).getString("settlestatus") + " " + ((DynamicObject) prepay.get(2)).getString("settlestatus"));
        // Only the second object that step 1 shows is checked.
        assertEquals("settled", ((DynamicObject) run.step(1).getShown().get(1)).getString("settlestatus"));
    }

    @Test
    public void aPremiumBillLocksItsSourceByTheRowsAmounts() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/premium-lock.json"));
        // All three substrings must appear: each row locks a fifth of its amount (40 of 200, 20 of
        // 100), and 60 equals 40 plus 20.
        assertTrue(run.step(1).getText(), run.step(1).getText().contains("e_lockedamt=40, e_unlockamt=160")
                && run.step(1).getText().contains("e_lockedamt=20, e_unlockamt=80") && run.step(1).getText().contains("planlockedamt=60"));
    }

    @Test
    public void anAuditedFinanceBillPushesTheSettleBillsOfItsSource() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/finbill-audit-settlebill.json"));
        assertTrue(run.step(0).getValue(OperationResult.class).isSuccess());
        // Step 1 returns the pushed bills, and exactly one is expected.
        List<?> pushed = (List<?>) run.step(1).getValue();
        assertEquals(1, pushed.size());
        DynamicObject bill = (DynamicObject) pushed.get(0);
        // The comparison goes through doubleValue, so it uses a delta of 0.001.
        assertEquals(164.98, bill.getBigDecimal("recamount").doubleValue(), 0.001);
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            // intValue drops fractions, so only whole quantities and amounts are compared.
            rows.add(row.getBigDecimal("e_quantity").intValue() + " " + row.getBigDecimal("e_amount").intValue());
        }
        // Rows are compared in entry order.
        assertEquals(List.of("8 96", "5 50"), rows);
    }

    /** The entries of the settle records among the shown bills: bill number and amount. */
    private static String recordEntries(List<Object> shown) {
        // Walks the shown objects in order and keeps only those whose entity name ends in
        // settlerecord.
        List<String> entries = new ArrayList<>();
        for (Object o : shown) {
            // The cast assumes every shown object is a DynamicObject; anything else throws
            // ClassCastException.
            DynamicObject bill = (DynamicObject) o;
            if (bill.getDataEntityType().getName().endsWith("settlerecord")) {
                for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                    // stripTrailingZeros makes 200.00 into 2E+2, and toPlainString turns that back
                    // into "200", so amounts print without scale or exponent.
                    entries.add(entry.getString("billnum") + " " + entry.getBigDecimal("settleamt").stripTrailingZeros().toPlainString());
                }
            }
        }
        // With no record shown the list is empty and the result is "", which the unsettle checks
        // rely on.
        return String.join(", ", entries);
    }
}
