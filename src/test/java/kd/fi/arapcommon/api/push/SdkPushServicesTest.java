package kd.fi.arapcommon.api.push;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The SDK's push and write-off services (scenario push-writeback/sdk-push-services.json): SDKServiceHelper
 * gets each through ArApServiceAPIFactory and AbstractPushBillService pushes by the service's rule, entry
 * pushes recalculated from the given quantity; the adjustment service hands its arguments (type, total) to
 * the convert rule; a bill the rule does not take, a bill already written off in full and an org without
 * initial setup are refused.
 */
public class SdkPushServicesTest {

    @Test
    public void pushAndWriteOffServices() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/push-writeback/sdk-push-services.json"));

        assertEquals(2, run.step(0).getValue(List.class).size());
        // The shown list ends with the bill just pushed.
        assertAmount("33.9", last(run, 1), "recamount");
        // The pushed row links back to source entry 31.
        assertEquals(31L, ((DynamicObject) run.step(3).getShown().get(0)).getDynamicObjectCollection("entry")
                .get(0).getLong("e_srcentryid"));
        assertAmount("101.7", last(run, 5), "recamount");
        assertAmount("33.9", last(run, 6), "unwoffamt");
        // The write-off bill carries the amount as a negative.
        assertAmount("-33.9", last(run, 7), "pricetaxtotal");
        // Step 8 shows the source first with 113 open, then the pushed bill with 33.9.
        assertAmount("113", (DynamicObject) run.step(8).getShown().get(0), "unwoffamt");
        assertAmount("33.9", last(run, 8), "unwoffamt");
        DynamicObject arRest = last(run, 9);
        assertAmount("-113", arRest, "recamount");
        assertEquals(1, arRest.getDynamicObjectCollection("entry").size());
        // The message starts with the bill number, then the convert service's reason.
        assertEquals("ARB-733: 没有满足转换规则条件的行。", run.step(10).getError().getMessage());
        // The adjustment type passed to the service reaches the target as adjusttype.
        assertEquals("buckle", last(run, 11).getString("adjusttype"));
        DynamicObject byTotal = last(run, 12);
        assertAmount("-113", byTotal, "pricetaxtotal");
        assertAmount("-75.34", byTotal.getDynamicObjectCollection("detailentry").get(1), "e_pricetaxtotal");
        // An org without AP initial setup cannot get a new bill.
        assertEquals("AP-743: 组织“华南公司”没有进行应付初始设置，无法新增单据。", run.step(13).getError().getMessage());

        assertEquals("APB-721: 没有满足转换规则条件的行。", run.step(14).getError().getMessage());
        assertEquals("ARB-731: 没有满足转换规则条件的行。", run.step(15).getError().getMessage());
    }

    /**
     * The finance write-offs (at the source bills' own rates), the AR adjustment and the AR liquidation on the same
     * base, each once refused; the whole-bill refusals carry the convert service's message.
     */
    @Test
    public void finWriteOffArAdjustAndLiquidationServices() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/push-writeback/sdk-push-services.json"));

        DynamicObject apOff = (DynamicObject) run.step(16).getShown().get(0);
        assertEquals("AP-741", apOff.getString("sourcebillno"));
        // The write-off uses the source bill's own rate, 7.2.
        assertAmount("7.2", apOff, "exchangerate");
        assertAmount("-2440.8", apOff, "pricetaxtotalbase");
        assertAmount("-226", apOff.getDynamicObjectCollection("detailentry").get(1), "unlockamt");
        assertEquals("参数列表中源单ID属性(sourBillId)不能为空。", run.step(17).getError().getMessage());
        assertAmount("-45.2", last(run, 18), "unsettleamount");
        // Step 18's source has its own rate, 7.3.
        assertAmount("7.3", (DynamicObject) run.step(18).getShown().get(0), "exchangerate");
        assertEquals("字段remark不在可修改的字段范围内。", run.step(19).getError().getMessage());
        assertAmount("2406.9", (DynamicObject) run.step(20).getShown().get(0), "reclocalamt");
        assertEquals("FA-753: 组织“华南公司”没有进行应收初始设置，无法新增单据。", run.step(21).getError().getMessage());
        DynamicObject lqd = (DynamicObject) run.step(22).getShown().get(0);
        assertEquals("B", lqd.getString("billstatus"));
        assertAmount("3027.6", lqd, "liquidationlocalamt");
        // Liquidation refuses a push by named entry rows.
        assertEquals("未清项清理单暂不支持指定分录下推。", run.step(23).getError().getMessage());
        assertEquals("FA-753: 组织“华南公司”没有进行应收初始设置，无法新增单据。", run.step(24).getError().getMessage());
        assertEquals("RB-764: 收款单RB-764清理失败：未结算金额不能大于收款处理的清理范围，如需继续清理，请修改配置工具-系统参数-应收-收款清理范围。",
                run.step(25).getError().getMessage());
    }

    /**
     * Throws on a step that shows nothing.
     */
    private static DynamicObject last(RunResult run, int step) {
        List<?> shown = run.step(step).getShown();
        return (DynamicObject) shown.get(shown.size() - 1);
    }

    /**
     * compareTo ignores scale, so "113" matches 113.00.
     */
    private static void assertAmount(String expected, DynamicObject bill, String field) {
        assertEquals(0, new BigDecimal(expected).compareTo(bill.getBigDecimal(field)));
    }
}
