/*
 * Runs two expense scenarios. The first checks the allocation rows of the shown bill: the tip that
 * the percents must sum to 100, amounts and local amounts, and an import that fails on an unknown
 * field yet leaves four rows. The second reads the performance cost on the first entry of each
 * bill returned by steps 1, 3 and 5.
 */
package kd.fi.arapcommon.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Expense allocation (scenarios adjexch-plan-expense/expense-alloc.json and feeshare-costs.json): allocation rows
 * by percent with local amounts and imported rows; the fee shares of sales-out rows as performance costs.
 */
public class ExpenseAllocationTest {

    @Test
    public void allocationRowsFollowTheBillAmount() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/adjexch-plan-expense/expense-alloc.json"));

        assertTrue(run.step(0).getText().contains("分配比例之和需等于100，才可自动调平分配金额。"));
        DynamicObjectCollection rows = ((DynamicObject) run.step(0).getShown().get(0)).getDynamicObjectCollection("allocationentry");
        // Amounts are compared with compareTo, so 400 and 400.00 count as equal, where equals
        // would also compare the scale.
        assertEquals(0, new BigDecimal("400").compareTo(rows.get(1).getBigDecimal("a_allocationamt")));
        // The local amount of 2800 is seven times the allocation amount of 400 on the same row.
        assertEquals(0, new BigDecimal("2800").compareTo(rows.get(1).getBigDecimal("a_localamt")));

        // The import throws for the unknown field a_project, yet row 3's unusable expense item is
        // still reported and four rows remain.
        assertEquals("不存在的字段：a_project。", run.step(1).getError().getMessage());
        DynamicObjectCollection imported = ((DynamicObject) run.step(1).getShown().get(0)).getDynamicObjectCollection("allocationentry");
        assertEquals(0, new BigDecimal("1400").compareTo(imported.get(0).getBigDecimal("a_allocationamt")));
        assertEquals(0, new BigDecimal("30").compareTo(imported.get(1).getBigDecimal("a_allocationper")));
        assertTrue(run.step(1).getText().contains("第3行费用项目基础资料不可用。"));
        assertEquals(4, imported.size());
        assertEquals(0, new BigDecimal("800").compareTo(imported.get(3).getBigDecimal("a_allocationamt")));
        assertEquals(0, new BigDecimal("40").compareTo(imported.get(3).getBigDecimal("a_allocationper")));
    }

    @Test
    public void feeSharesBecomePerformanceCosts() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/adjexch-plan-expense/feeshare-costs.json"));

        // Step 1 spreads the shares as 90, 60 and 30; steps 3 and 5 both give 60, 40 and 0, so the
        // third bill gets no cost.
        assertEquals(List.of("90", "60", "30"), costs(run.step(1).getValue()));
        assertEquals(List.of("60", "40", "0"), costs(run.step(3).getValue()));
        assertEquals(List.of("60", "40", "0"), costs(run.step(5).getValue()));
    }

    /**
     * Accepts an array or any Iterable of bills, wrapping an array with List.of, which rejects
     * null elements. Each cost has its trailing zeros stripped and is printed in plain notation,
     * so 90.00 becomes 90 and 0.00 becomes 0.
     */
    private static List<String> costs(Object bills) {
        List<String> costs = new java.util.ArrayList<>();
        for (Object bill : (Iterable<?>) (bills instanceof Object[] ? List.of((Object[]) bills) : bills)) {
            BigDecimal c = ((DynamicObject) bill).getDynamicObjectCollection("entry").get(0).getBigDecimal("e_performancecosts");
            costs.add(c.stripTrailingZeros().toPlainString());
        }
        return costs;
    }
}
