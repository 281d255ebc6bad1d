/*
 * Runs one scenario through the Runner and checks each step's outcome in order: the setting step's
 * summary text, the suppliers left stored, the builder class the factory returns for two bill
 * types, and the errors for an unsupported bill type and a refused caller.
 */
package kd.fi.arapcommon.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;
import kd.fi.arapcommon.toolkit.impl.BusBillBuilderImpl;
import kd.fi.arapcommon.toolkit.impl.FinBillBuilderImpl;

/**
 * The bill tool kit (scenario other/buildbill-tool.json).
 */
public class BuildBillToolTest {

    @Test
    public void settingCreatesBaseDataAndTheFactoryGivesBuilders() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/other/buildbill-tool.json"));
        assertTrue(run.step(0).getText().contains("buildsetting: success - 创建基础资料共6张，成功6张，失败0张。"));
        // An empty filter array loads every stored supplier, so the count of 3 covers all
        // suppliers in the data after step 0, not only the ones it created.
        DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier", "id,billstatus,status",
                new QFilter[0]);
        assertEquals(3, suppliers.length);
        // The class is compared exactly, so a subclass of either builder would fail this check.
        assertEquals(BusBillBuilderImpl.class, run.step(2).getValue().getClass());
        assertEquals(FinBillBuilderImpl.class, run.step(3).getValue().getClass());
        assertEquals("ap_payapply对应的实现类未找到", run.step(4).getError().getMessage());
        assertEquals("非原厂开发商，禁止使用。", run.step(5).getError().getMessage());
    }
}
