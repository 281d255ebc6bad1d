package kd.fi.arapcommon.form;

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
 * Payment plans (scenario adjexch-plan-expense/plan-rows.json): the plan rows follow the bill's amount and
 * payment terms (30% after ten days, 70% a month on); a plan that does not add up to the bill is refused on save.
 */
public class PaymentPlanTest {

    @Test
    public void planRowsFollowTheAmountAndTerms() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/adjexch-plan-expense/plan-rows.json"));

        // Step 0's save is refused because the plan total differs from the bill, yet the bill it
        // shows still holds both plan rows.
        assertTrue(run.step(0).getText().contains("收款计划中“应收金额”合计与整单“应收金额”一致才能执行“保存”操作，请修改后重试。"));
        DynamicObjectCollection arPlan = ((DynamicObject) run.step(0).getShown().get(0)).getDynamicObjectCollection("planentity");
        assertEquals(2, arPlan.size());
        // compareTo is used rather than equals, so 300 and 300.00 both match.
        assertEquals(0, new BigDecimal("300").compareTo(arPlan.get(0).getBigDecimal("planpricetax")));
        // The rows are 30% and 70% of 1000: 300 and 700.
        assertEquals(0, new BigDecimal("700").compareTo(arPlan.get(1).getBigDecimal("unplansettleamt")));

        assertTrue(run.step(1).getText().contains("付款计划的“应付金额”合计与整单“应付金额”一致才能保存，请修改后重试。"));
        DynamicObjectCollection apPlan = ((DynamicObject) run.step(1).getShown().get(0)).getDynamicObjectCollection("planentity");
        // 30% of the tax-inclusive 7000 is 2100.
        assertEquals(0, new BigDecimal("2100").compareTo(apPlan.get(0).getBigDecimal("planpricetaxloc")));
        // AP-021's tax-exclusive local amount is 6194.69: the last row's local amount is the rest of the tax-inclusive 7000
        assertEquals(0, new BigDecimal("4900").compareTo(apPlan.get(1).getBigDecimal("unplansettlelocamt")));

        assertTrue(run.step(2).getText().contains("付款计划中“应付金额”合计与整单“应付金额”一致才能保存，请修改后重试。"));
        DynamicObjectCollection busPlan = ((DynamicObject) run.step(2).getShown().get(0)).getDynamicObjectCollection("planentity");
        // The third bill's first plan row carries 1750 as its uninvoiced local amount.
        assertEquals(0, new BigDecimal("1750").compareTo(busPlan.get(0).getBigDecimal("p_uninvoicedlocamt")));
    }
}
