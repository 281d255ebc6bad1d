package kd.fi.arapcommon.service.plan.split;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Plan split (scenario adjexch-plan-expense/plan-split.json): a scheme made on its form is enabled on save, a
 * mapping of mismatched field types is refused; a receivable's plan rows split by core bill and remark.
 */
public class PlanRowSplitTest {

    @Test
    public void planRowsSplitByTheScheme() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/adjexch-plan-expense/plan-split.json"));

        // Step 0 holds both the refusal of the mismatched mapping and the scheme that was saved.
        assertTrue(run.step(0).getText().contains("拆分映射维度计划行字段类型需要与物料行字段类型一致，请修改。"));
        DynamicObject scheme = (DynamicObject) run.step(0).getShown().get(0);
        // The scheme is enabled by its save.
        assertEquals("1", scheme.getString("enable"));
        assertEquals("planremark", scheme.getDynamicObjectCollection("d_entry").get(1).getString("plankey"));

        DynamicObjectCollection plan = ((DynamicObject) run.step(2).getShown().get(0)).getDynamicObjectCollection("planentity");
        // Three rows after splitting by core bill and remark.
        assertEquals(3, plan.size());
        assertEquals("次批", plan.get(1).getString("planremark"));
        // The second row carries 800 of the price-tax total.
        assertEquals(0, new BigDecimal("800").compareTo(plan.get(1).getBigDecimal("planpricetax")));
        assertEquals("SO-002", plan.get(2).getString("plancorebillno"));
    }
}
