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
 * The AP prepay ageing report (scenario reports/prepay-acctage.json): the open prepayment rows of payment
 * bills and AP paid bills, in the ageing group of their date, by supplier and by bill.
 */
public class PrePayAcctageReportTest {

    @Test
    public void openPrepaymentsInAgeingGroups() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/reports/prepay-acctage.json"));

        List<Map<String, Object>> bySupplier = rows(run, 0);
        assertEquals(2, bySupplier.size());
        // Ageing groups start at day 0 and day 31.
        assertAmount("600", bySupplier.get(0).get("balance0"));
        assertAmount("300", bySupplier.get(0).get("balance31"));
        assertAmount("150", bySupplier.get(1).get("balance31"));

        List<Map<String, Object>> byBill = rows(run, 1);
        // Three by-bill rows: two payment-bill rows and one AP paid-bill row, which is last.
        assertEquals(3, byBill.size());
        assertEquals("ap_paidbill", byBill.get(2).get("entitykey"));
        // The query is refused without a date.
        assertTrue(run.step(2).getText().contains("请指定日期。"));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(RunResult run, int step) {
        return (List<Map<String, Object>>) run.step(step).getValue();
    }

    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }
}
