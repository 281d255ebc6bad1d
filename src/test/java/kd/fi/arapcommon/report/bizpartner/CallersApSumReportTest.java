/*
 * Runs the summary-helpers scenario and checks seven steps. Steps 0 and 1 cover the AP part of the
 * partner summary, and step 2 is an error for an unknown data source. Steps 3 to 5 cover the AP
 * and AR summary columns, and step 6 is the text for a missing settlement org. Rows are found by
 * partner id through row rather than by position, so row order does not matter.
 */
package kd.fi.arapcommon.report.bizpartner;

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
 * The summary reports' helpers (scenario callers/ap-sum-report-helpers.json): the partner summary's AP part
 * from the journals and opening balances, and the AP and AR summary reports' column formulas.
 */
public class CallersApSumReportTest {

    @Test
    public void summariesFromTheJournals() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/callers/ap-sum-report-helpers.json"));

        // For supplier 501, the occurrence is 1000, AP settlement 600, payment settlement 200 and
        // balance 800.
        Map<String, Object> supplier501 = row(run, 0, "asstact", 501L);
        assertAmount("1000", supplier501.get("apperiodamt"));
        assertAmount("600", supplier501.get("apsettleamt"));
        assertAmount("200", supplier501.get("paysettleamt"));
        assertAmount("800", supplier501.get("apbalanceamt"));
        assertEquals(1, rows(run, 1).size());
        assertAmount("900", rows(run, 1).get(0).get("apbalanceamt"));
        // Step 2 must end in an error whose message names ap_paidbill. A null getError would throw
        // NullPointerException here instead of failing the assertion.
        assertTrue(run.step(2).getError().getMessage().contains("Unknow Report Data Source ap_paidbill"));

        // In the AP summary, supplier 501 has 300 precasamt, 200 cassettleamt and a balance of
        // 800.
        Map<String, Object> ap = row(run, 3, "asstact", 501L);
        assertAmount("300", ap.get("precasamt"));
        assertAmount("200", ap.get("cassettleamt"));
        assertAmount("800", ap.get("balance"));
        // Step 4 gives partners 601 and 602 balances of 500 and 200, and step 5 gives 601 a
        // settlement of 300.
        assertAmount("500", row(run, 4, "asstact", 601L).get("balance"));
        assertAmount("200", row(run, 4, "asstact", 602L).get("balance"));
        assertAmount("300", row(run, 5, "asstact", 601L).get("cassettleamt"));
        assertTrue(run.step(6).getText().contains("请填写“结算组织”。"));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(RunResult run, int step) {
        return (List<Map<String, Object>>) run.step(step).getValue();
    }

    /**
     * Scans linearly and returns the first row whose field, read as a long, equals value. value
     * must be a Long such as 501L, because Long.equals rejects an Integer and no row would match.
     * A row lacking the field throws NullPointerException, and when nothing matches the
     * AssertionError names the field and value.
     */
    private static Map<String, Object> row(RunResult run, int step, String field, Object value) {
        for (Map<String, Object> r : rows(run, step)) {
            if (value.equals(((Number) r.get(field)).longValue())) {
                return r;
            }
        }
        throw new AssertionError("no row with " + field + " " + value);
    }

    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }
}
