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
 * The AP ageing report v2 (scenario reports/acctage.json): balances on the query date, a settlement after
 * that date added back, split into the org's default ageing groups by the days from the bill date.
 */
public class AcctageReportTest {

    @Test
    public void balancesOnTheQueryDateInAgeingGroups() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/reports/acctage.json"));

        List<Map<String, Object>> bySupplier = rows(run, 0);
        // Rows are by supplier. 502 comes first because a settlement after the query date was
        // added back.
        assertEquals(2, bySupplier.size());
        Map<String, Object> settledLater = bySupplier.get(0);
        assertEquals(502L, ((Number) settledLater.get("asstact")).longValue());
        // Balance fields are named by the first day of their ageing group: 0, 31, 61 and D.
        assertAmount("800", settledLater.get("balance61"));
        Map<String, Object> open = bySupplier.get(1);
        assertAmount("300", open.get("balance0"));
        assertAmount("500", open.get("balance31"));
        // An empty group is held as zero, not null, since assertAmount would throw on null.
        assertAmount("0", open.get("balanceD"));

        List<Map<String, Object>> byBill = rows(run, 1);
        // The by-bill layout has one row per bill, four here.
        assertEquals(4, byBill.size());
        assertEquals("AP-405", byBill.get(1).get("billno"));
        // Without a query date the report refuses to run.
        assertTrue(run.step(2).getText().contains("请指定查询日期。"));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(RunResult run, int step) {
        return (List<Map<String, Object>>) run.step(step).getValue();
    }

    private static void assertAmount(String expected, Object actual) {
        // A value that is not a BigDecimal throws ClassCastException rather than failing the
        // assert.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }
}
