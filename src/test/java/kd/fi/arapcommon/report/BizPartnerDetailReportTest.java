/*
 * Runs the business-partner detail scenario once and checks three of its steps: the seven report
 * rows of step 0, the row count of step 1, and the text of step 2. Rows are read from maps by
 * field key. Amounts are compared by BigDecimal value rather than by scale.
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
 * The business-partner detail report (scenario reports/bizpartner-detail.json): a partner's supplier and
 * customer journals as one account, opening balance, running balance, subtotal and total.
 */
public class BizPartnerDetailReportTest {

    @Test
    public void partnerJournalsNettedWithRunningBalance() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/reports/bizpartner-detail.json"));

        List<Map<String, Object>> rows = rows(run, 0);
        assertEquals(7, rows.size());
        // Row 2 is the period-balance opening of partner 801 at 1000. AR-101 then takes the
        // running balance to 700, and the later rows reach 1200 (local), 1200 and 1400.
        assertEquals("periodbalance", rows.get(2).get("sourcebilltype"));
        assertEquals(801L, ((Number) rows.get(2).get("asstact")).longValue());
        assertAmount("1000", rows.get(2).get("balance"));
        assertEquals("AR-101", rows.get(3).get("billno"));
        assertAmount("700", rows.get(3).get("balance"));
        assertAmount("1200", rows.get(4).get("localbalance"));
        assertAmount("1200", rows.get(5).get("balance"));
        assertAmount("1400", rows.get(6).get("balance"));

        assertEquals(5, rows(run, 1).size());
        // Step 2 is checked only by its text, the message asking for the end date of the date
        // range.
        assertTrue(run.step(2).getText().contains("请填写“日期范围”的结束日期。"));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(RunResult run, int step) {
        // The cast is unchecked, so the step's value must be a list of field maps or reading a row
        // fails with ClassCastException.
        return (List<Map<String, Object>>) run.step(step).getValue();
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so 1000 matches 1000.00. A null actual or a non-BigDecimal
        // actual fails with an exception rather than an assertion message.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }
}
