package kd.fi.arapcommon.api.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The push APIs (scenario push-writeback/push-api.json): AbstractPushBillService through
 * SDKServiceHelper and ArApServiceAPIFactory saves finance payables with the given head values and refuses
 * a field out of its range, recomputes the amounts at a given rate (by the tax-inclusive price and the discount
 * where the source has them) and pushes one entry row;
 * AbstractPushLiquidationService submits (and so numbers) liquidation bills recomputed at the given rate and
 * refuses an entry push.
 */
public class PushBillServiceTest {

    @Test
    public void finApAndLiquidationPushes() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/push-writeback/push-api.json"));

        // Both source bills are saved as finance payables.
        assertEquals(2, run.step(0).getValue(List.class).size());
        DynamicObject finAp = (DynamicObject) run.step(0).getShown().get(0);
        assertEquals("2024-04-30", String.valueOf(finAp.get("duedate")));
        // Only fields in the editable range may be set, and remark is not one of them.
        assertEquals("字段remark不在可修改的字段范围内。", run.step(1).getError().getMessage());

        DynamicObject lqd = (DynamicObject) run.step(2).getShown().get(0);
        // The liquidation bill is submitted (status B), and submitting gives it its
        // AP_LIQUIDATION- number.
        assertEquals("B", lqd.getString("billstatus"));
        assertTrue(lqd.getString("billno").startsWith("AP_LIQUIDATION-"));
        assertEquals(0, new BigDecimal("1080").compareTo(lqd.getBigDecimal("liquidationlocalamt")));
        assertEquals(0, new BigDecimal("360").compareTo(
                lqd.getDynamicObjectCollection("entryentity").get(1).getBigDecimal("e_lqdlocalamt")));
        // Liquidation refuses a push by named entry rows.
        assertEquals("未清项清理单暂不支持指定分录下推。", run.step(3).getError().getMessage());

        DynamicObject atRate = (DynamicObject) run.step(4).getShown().get(0);
        assertEquals(0, new BigDecimal("2440.8").compareTo(atRate.getBigDecimal("pricetaxtotalbase")));
        DynamicObject oneRow = (DynamicObject) run.step(5).getShown().get(0);
        // Only the named entry row is pushed, so the target holds one detail row.
        assertEquals(1, oneRow.getDynamicObjectCollection("detailentry").size());
        assertEquals(0, new BigDecimal("113").compareTo(oneRow.getBigDecimal("pricetaxtotal")));
        // An entry push without sourBillEntryId is refused.
        assertEquals("参数列表中源单分录ID属性(sourBillEntryId)不能为空。", run.step(6).getError().getMessage());

        List<?> taxAndDiscount = run.step(7).getShown();
        assertEquals(0, new BigDecimal("1627.2").compareTo(((DynamicObject) taxAndDiscount.get(0)).getBigDecimal("pricetaxtotalbase")));
        DynamicObject discounted = ((DynamicObject) taxAndDiscount.get(1)).getDynamicObjectCollection("detailentry").get(0);
        // The discount is applied to the pushed row, giving 90.
        assertEquals(0, new BigDecimal("90").compareTo(discounted.getBigDecimal("e_amount")));
        assertEquals(0, new BigDecimal("56.5").compareTo(
                ((DynamicObject) run.step(8).getShown().get(0)).getBigDecimal("pricetaxtotal")));
    }
}
