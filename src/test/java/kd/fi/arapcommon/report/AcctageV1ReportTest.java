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
 * The AP ageing report v1 (scenario reports/acctage-v1.json): the setting form saves the user's ageing
 * groups (or refuses days out of order), and the report splits the balances on the query date into them.
 */
public class AcctageV1ReportTest {

    @Test
    public void savedGroupsSplitTheBalancesOnTheQueryDate() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/reports/acctage-v1.json"));

        // Step 0 saves groups whose second row has fewer days than the first, so the save is
        // refused.
        assertTrue(run.step(0).getText().contains("第2行账龄分组数据错误：天数不能小于上一行的天数。"));
        // Step 1 saves valid groups, which the report steps then use.
        assertTrue(run.step(1).getText().contains("保存成功。"));

        List<Map<String, Object>> bySupplier = rows(run, 2);
        assertEquals(2, bySupplier.size());
        assertAmount("300", bySupplier.get(0).get("balance0"));
        // The field names show the saved groups start at days 0, 46 and 91.
        assertAmount("500", bySupplier.get(0).get("balance46"));
        assertAmount("800", bySupplier.get(1).get("balance91"));
        // The chart labels are matched as text, with their percentages rounded to two decimals.
        assertTrue(run.step(2).getText().contains("0～45天(19.00%)=300"));
        // 800 of the 1600 total is 50.00%.
        assertTrue(run.step(2).getText().contains("乙供应商(50.00%)=800"));

        List<Map<String, Object>> byBill = rows(run, 3);
        // Six rows: the bill rows plus summary rows; the last one has sumlevel 2.
        assertEquals(6, byBill.size());
        assertEquals(2, ((Number) byBill.get(5).get("sumlevel")).intValue());
        // The grand total is 300 + 500 + 800 = 1600.
        assertAmount("1600", byBill.get(5).get("balance"));
        // Step 4 is refused because the statistic dimensions do not include the subtotal
        // dimension.
        assertTrue(run.step(4).getText().contains("统计维度没有包含小计维度。"));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(RunResult run, int step) {
        return (List<Map<String, Object>>) run.step(step).getValue();
    }

    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    /** 数据范围 暂估应付单: AcctageBusAmtReverser adds back what adjusting bills after the query date wrote off. */
    @Test
    public void businessBillsGetLaterWriteOffsBack() throws Exception {
        // This scenario covers the estimated-payable data range, separate from acctage-v1.json.
        RunResult run = Runner.run(Path.of("scenarios/reports/acctage-busbill.json"));
        List<Map<String, Object>> byBill = rows(run, 0);
        assertEquals(3, byBill.size());
        assertAmount("500", byBill.get(1).get("balance"));
        // A balance written off by an adjusting bill after the query date is back in its ageing
        // group.
        assertAmount("800", byBill.get(2).get("balance61"));
        assertAmount("500", rows(run, 1).get(0).get("balance"));
        assertTrue(run.step(2).getText().contains("请指定查询日期。"));
    }

    /** 显示本位币: each bill's exchange adjustment at the period end before the query date (or on it, once adjusted) is added. */
    @Test
    public void localAmountsTakeTheAdjustmentAtThePeriodEnd() throws Exception {
        // This scenario reports in local currency.
        RunResult run = Runner.run(Path.of("scenarios/reports/acctage-local.json"));
        List<Map<String, Object>> byBill = rows(run, 0);
        assertEquals(2, byBill.size());
        // Local balances include the exchange adjustment at the period end, not only the original
        // rate.
        assertAmount("2100", byBill.get(0).get("localbalance"));
        assertAmount("3550", byBill.get(1).get("localbalance31"));
        assertAmount("3550", rows(run, 1).get(0).get("localbalance"));
        // A different query date picks a different period end's adjustment, so the same data gives
        // 710.
        assertAmount("710", rows(run, 2).get(0).get("localbalance"));
        assertTrue(run.step(3).getText().contains("请指定查询日期。"));
    }
}
