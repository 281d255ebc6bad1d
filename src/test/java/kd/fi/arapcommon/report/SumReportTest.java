/*
 * Runs the AP summary scenario and checks the two supplier rows of step 0, the single row of step
 * 1, and step 2's text asking for the settlement org.
 */
package kd.fi.arapcommon.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The AP summary report (scenario reports/sum.json): per supplier, the journals before the period make
 * the opening, those in it the occurrence and settlement, and the balance follows.
 */
public class SumReportTest {

    @Test
    public void openingOccurrenceSettlementAndBalanceBySupplier() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/reports/sum.json"));

        List<Map<String, Object>> all = rows(run, 0);
        assertEquals(2, all.size());
        // Supplier 501 is taken by position at index 1, so a change in row order breaks these
        // checks. Its balance is opening plus occurrence minus settlement: 1000 + 500 - 400 =
        // 1100.
        Map<String, Object> first = all.get(1);
        assertEquals(501L, ((Number) first.get("asstact")).longValue());
        assertAmount("1000", first.get("periodamt"));
        assertAmount("500", first.get("finamt"));
        assertAmount("400", first.get("settleamt"));
        assertAmount("1100", first.get("balance"));
        // The other supplier, at index 0, has an occurrence of 300.
        assertAmount("300", all.get(0).get("finamt"));

        List<Map<String, Object>> finOnly = rows(run, 1);
        // Step 1 keeps a single row, whose local balance is also 1100.
        assertEquals(1, finOnly.size());
        assertAmount("1100", finOnly.get(0).get("localbalance"));

        assertTrue(run.step(2).getText().contains("请填写“结算组织”。"));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(RunResult run, int step) {
        return (List<Map<String, Object>>) run.step(step).getValue();
    }

    private static void assertAmount(String expected, Object actual) {
        // Compares by value, ignoring scale.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }
}
