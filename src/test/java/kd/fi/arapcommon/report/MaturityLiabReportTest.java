/*
 * Runs the maturity liability scenario and checks five steps. Step 0 gives one row per bill and
 * step 1 one row per plan row. Steps 2 and 3 are refused queries checked by text, and step 4
 * checks the filter panel's field visibility. Amounts compare by BigDecimal value, and day counts
 * and sequences by intValue.
 */
package kd.fi.arapcommon.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The maturity liability report (scenario reports/maturityliab.json): open audited payables of the org
 * before the query date, one row a bill (or a plan row), with the to-pay amount and the due days.
 */
public class MaturityLiabReportTest {

    @Test
    public void openPayablesByBillAndByPlanRow() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/reports/maturityliab.json"));

        List<Map<String, Object>> byBill = rows(run, 0);
        // There are two bills. AP-101 leaves 800 unsettled and is 96 days due, and the second bill
        // has 100 to pay.
        assertEquals(2, byBill.size());
        assertEquals("AP-101", byBill.get(0).get("billno"));
        assertAmount("800", byBill.get(0).get("unsettleamount"));
        assertEquals(96, ((Number) byBill.get(0).get("duedays")).intValue());
        assertAmount("100", byBill.get(1).get("topayamt"));

        List<Map<String, Object>> byPlan = rows(run, 1);
        // Against the two rows of step 0, there are four plan-row rows here. The second is plan 2
        // of its bill and is 36 days due, and the last belongs to AP-103.
        assertEquals(4, byPlan.size());
        assertEquals(2, ((Number) byPlan.get(1).get("planseq")).intValue());
        assertEquals(36, ((Number) byPlan.get(1).get("duedays")).intValue());
        assertEquals("AP-103", byPlan.get(3).get("billno"));

        // Step 2 refuses a grouping that leaves out the bill number, and step 3 refuses an empty
        // date.
        assertTrue(run.step(2).getText().contains("“汇总依据”中选项“单据编号”必选。"));
        assertTrue(run.step(3).getText().contains("日期不能为空。"));

        // getVisible returns a Boolean, so it is compared with Boolean.TRUE and Boolean.FALSE. The
        // supplier filter is shown and the customer filter is hidden.
        FormView filterPanel = run.step(4).getValue(FormView.class);
        assertEquals(Boolean.TRUE, filterPanel.getVisible("bd_supplier"));
        assertEquals(Boolean.FALSE, filterPanel.getVisible("bd_customer"));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(RunResult run, int step) {
        return (List<Map<String, Object>>) run.step(step).getValue();
    }

    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }
}
