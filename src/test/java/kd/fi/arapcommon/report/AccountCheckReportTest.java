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
 * The AP account check report (scenario reports/accountcheck.json): the login org and the org's standard
 * currency as defaults; the audited bills of the dates against their vouchers with the total row (shown as
 * 合计, zero amounts blank); a credit drills down to the bill's voucher rows; a required filter field left
 * empty refuses the query.
 */
public class AccountCheckReportTest {

    @Test
    public void billsAgainstVouchersTotalAndDrillDown() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/reports/accountcheck.json"));

        // The default currency is checked in the text of the step, as the filter's stored value.
        assertTrue(run.step(0).getText().contains("q_currency = [{fbasedataid=1}]"));
        List<Map<String, Object>> rows = run.step(1).getValue(List.class);
        assertEquals(3, rows.size());
        // Amounts come back as strings with six decimals, so a change in scale fails these
        // compares.
        assertEquals("1130.000000", rows.get(0).get("creditori"));
        assertEquals(701L, rows.get(0).get("voucherid"));
        // Row 2 is the total row, and its raw value is kept even though it is shown as 合计.
        assertEquals("1695.000000", rows.get(2).get("creditori"));
        String text = run.step(1).getText();
        // A zero amount is shown as null, so the total row's debit is blank.
        assertTrue(text.contains("row 2 shown as {asstacttype=合计, debitori=null}"));
        // the drill-down: AP-501 alone, by voucher entry
        assertTrue(text.contains("     1 | AP-501 | ap_finapbill | 0 | 100 | bd_supplier | 501 | 1 | 2024-03-05 | 2024-03-06 | 0 | 1130 | 701 |"));
        assertTrue(text.contains("     2 rows"));
        List<Map<String, Object>> settled = run.step(2).getValue(List.class);
        assertEquals(0, new BigDecimal("400").compareTo((BigDecimal) settled.get(0).get("debitori")));
        // The query is refused when the end of the booking-date range is empty.
        assertTrue(run.step(3).getText().contains("请填写“记账日期至”。"));
    }
}
