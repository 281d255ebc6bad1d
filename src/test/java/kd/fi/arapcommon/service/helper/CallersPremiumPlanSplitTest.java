package kd.fi.arapcommon.service.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;
import kd.fi.arapcommon.service.plan.split.entity.SplitRowData;

/**
 * Premium bills and plan rows as the AR/AP applications make them (scenario callers/premium-plan-split.json):
 * PremiumConvertServiceHelper, APremiumConvertServiceHelper, PlanSplitAndBuilder, ConditonSplitServiceHelper,
 * FinArBillPlanHelper, ArApPlanAmtHelp and ConditionServiceHelper.
 */
public class CallersPremiumPlanSplitTest {

    @Test
    public void premiumBillsAndPlanRowsAreComputed() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/callers/premium-plan-split.json"));
        // AR-601's premium: 10% of 1000, audited, split 30/70 by its condition
        DynamicObject arPremium = premiumOf("ar_finarbill", 601L);
        assertEquals("C", arPremium.getString("billstatus"));
        assertAmt("100", arPremium.getBigDecimal("recamount"));
        assertAmt("70", arPremium.getDynamicObjectCollection("planentity").get(1).getBigDecimal("planpricetax"));
        // AR-603's org has not finished its AR initialization: the save's message, no premium bill
        assertTrue(run.step(1).getError().getMessage().contains("质保金单据保存失败：该组织未结束初始化，无法保存。"));
        assertEquals(0, BusinessDataServiceHelper.load("ar_finarbill", "id",
                new QFilter[] {new QFilter("sourcebillid", "=", 603L)}).length);
        // AP-501's premium: 20% of rows 70 and 30 in one row, due on the premium due date
        DynamicObject apPremium = premiumOf("ap_finapbill", 501L);
        assertAmt("20", apPremium.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("e_pricetaxtotal"));
        assertEquals("2025-05-31", new java.text.SimpleDateFormat("yyyy-MM-dd").format(apPremium.getDate("duedate")));
        // plan split by core bill and condition; condition split; plan locks
        assertTrue(run.step(4).getText().contains("plancorebillno=SO-012, planpricetax=280, p_recrate=70"));
        List<?> rows = (List<?>) run.step(6).getValue();
        assertAmt("4900", ((SplitRowData) rows.get(1)).getPriceTaxTotalLocal());
        DynamicObject ar612 = (DynamicObject) run.step(10).getShown().get(0);
        assertAmt("70", ar612.getDynamicObjectCollection("planentity").get(0).getBigDecimal("planlockedamt"));
        assertTrue(run.step(12).getText().contains("planpricetax=320, planpricetaxloc=320, planduedate=2024-06-25"));
        // the base date follows only the estimated bills of the invoice's own track
        assertEquals("2024-05-20", new java.text.SimpleDateFormat("yyyy-MM-dd").format(run.step(13).getValue()));
    }

    private static DynamicObject premiumOf(String entity, long sourceId) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id",
                new QFilter[] {new QFilter("sourcebillid", "=", sourceId), new QFilter("ispremium", "=", true)});
        assertEquals(1, bills.length);
        return bills[0];
    }

    private static void assertAmt(String expected, BigDecimal actual) {
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo(actual));
    }
}
