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
 * the convert rule; a bill the rule does not take and an org without initial setup are refused.
 */
public class SdkPushServicesTest {

    @Test
    public void pushAndWriteOffServices() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/push-writeback/sdk-push-services.json"));

        assertEquals(2, run.step(0).getValue(List.class).size());
        assertAmount("33.9", last(run, 1), "recamount");
        assertEquals(31L, ((DynamicObject) run.step(3).getShown().get(0)).getDynamicObjectCollection("entry")
                .get(0).getLong("e_srcentryid"));
        assertAmount("101.7", last(run, 5), "recamount");
        assertAmount("33.9", last(run, 6), "unwoffamt");
        assertAmount("-33.9", last(run, 7), "pricetaxtotal");
        assertEquals("ARB-733: 没有满足转换规则条件的行。", run.step(10).getError().getMessage());
        assertEquals("buckle", last(run, 11).getString("adjusttype"));
        DynamicObject byTotal = last(run, 12);
        assertAmount("-113", byTotal, "pricetaxtotal");
        assertAmount("-75.34", byTotal.getDynamicObjectCollection("detailentry").get(1), "e_pricetaxtotal");
        assertEquals("组织“华南公司”没有进行应付初始设置，无法新增单据。", run.step(13).getError().getMessage());
    }

    private static DynamicObject last(RunResult run, int step) {
        List<?> shown = run.step(step).getShown();
        return (DynamicObject) shown.get(shown.size() - 1);
    }

    private static void assertAmount(String expected, DynamicObject bill, String field) {
        assertEquals(0, new BigDecimal(expected).compareTo(bill.getBigDecimal(field)));
    }
}
