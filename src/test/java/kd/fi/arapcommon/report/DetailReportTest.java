/*
 * Runs the AP detail scenario and checks the eight rows of step 0, the four rows of step 1, and
 * step 2's text asking for the start date of the date range. Rows are told apart by their type
 * field: periodbalance marks an opening, sum a subtotal and totalsum the closing row.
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
 * The AP detail report (scenario reports/detail.json): per supplier an opening row, the period's journal
 * rows with a running balance and a subtotal; a total row closes the report.
 */
public class DetailReportTest {

    @Test
    public void openingRowsRunningBalanceSubtotalsAndTotal() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/reports/detail.json"));

        List<Map<String, Object>> rows = rows(run, 0);
        assertEquals(8, rows.size());
        // The running balance carries from row to row. Row 3 opens the supplier at 1000, SR-001
        // lowers it to 600, and the next row raises it to 1100.
        assertEquals("periodbalance", rows.get(3).get("type"));
        assertAmount("1000", rows.get(3).get("balance"));
        assertEquals("SR-001", rows.get(4).get("billno"));
        assertAmount("600", rows.get(4).get("balance"));
        assertAmount("1100", rows.get(5).get("balance"));
        assertEquals("sum", rows.get(6).get("type"));
        // The subtotal's settlement of 400 equals the drop that SR-001 made from 1000 to 600.
        assertAmount("400", rows.get(6).get("settleamt"));
        assertEquals("totalsum", rows.get(7).get("type"));
        assertAmount("1400", rows.get(7).get("balance"));

        assertEquals(4, rows(run, 1).size());
        assertTrue(run.step(2).getText().contains("请填写“日期范围”的开始日期。"));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(RunResult run, int step) {
        return (List<Map<String, Object>>) run.step(step).getValue();
    }

    private static void assertAmount(String expected, Object actual) {
        // Compares by value, so 600 equals 600.00. A null or non-BigDecimal actual throws instead
        // of failing the assertion.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }
}
