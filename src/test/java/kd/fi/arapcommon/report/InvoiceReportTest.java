/*
 * Runs the AP invoice scenario and checks the three joined rows of step 0, the two rows of step 1,
 * and step 2's text for a missing end of the invoice-date range. A bill row without a matching
 * invoice still appears, with its invoice fields null.
 */
package kd.fi.arapcommon.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The AP invoice report (scenario reports/invoice.json): the invoice rows of the period's audited AP bills,
 * joined to the invoices of the invoice-date range; deductible invoices show their tax as deductible.
 */
public class InvoiceReportTest {

    @Test
    public void invoiceRowsOfAuditedBillsWithDeductibleTax() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/reports/invoice.json"));

        List<Map<String, Object>> rows = rows(run, 0);
        assertEquals(3, rows.size());
        assertEquals("INV-001", rows.get(0).get("invoicebillno"));
        // INV-001 shows 130 of deductible tax, while row 1 shows 0.
        assertAmount("130", rows.get(0).get("taxdeduction"));
        assertAmount("0", rows.get(1).get("taxdeduction"));
        assertEquals("AP-302", rows.get(2).get("billno"));
        // AP-302 keeps its row even though its invoice date is null.
        assertNull(rows.get(2).get("invoicedate"));

        List<Map<String, Object>> special = rows(run, 1);
        assertEquals(2, special.size());
        // In step 1 the first row has no invoice number.
        assertNull(special.get(0).get("invoicebillno"));
        assertTrue(run.step(2).getText().contains("开票日期范围结束日期不能为空。"));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(RunResult run, int step) {
        return (List<Map<String, Object>>) run.step(step).getValue();
    }

    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }
}
