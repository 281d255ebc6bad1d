/*
 * Runs the save and then the enable operation of a plan split scenario. It checks, for each scheme
 * id, whether it passed and which messages it got, using FinApBillValidationTest.messages to
 * collect them by id.
 */
package kd.fi.arapcommon.opplugin;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;
import kd.fi.arapcommon.validator.FinApBillValidationTest;

/**
 * Plan split schemes (scenario adjexch-plan-expense/plansplit-scheme.json): save refuses a taken code, no
 * mapping rows and mismatched field types; enable refuses an enabled scheme's conditions and a repeated key.
 */
public class PlanSplitSchemeOpTest {

    @Test
    public void saveAndEnableCheckTheScheme() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/adjexch-plan-expense/plansplit-scheme.json"));

        OperationResult save = run.step(0).getValue(OperationResult.class);
        assertEquals(List.of(802L), save.getSuccessPkIds());
        // Scheme 803 fails two checks at once, so save reports every failed check of a scheme
        // rather than stopping at the first, in the order shown.
        assertEquals(List.of("编码已经存在，请修改后再保存。", "拆分映射维度分录无有效数据，无法保存。"),
                FinApBillValidationTest.messages(save, 803L));
        assertEquals(2, FinApBillValidationTest.messages(save, 804L).size());

        OperationResult enable = run.step(1).getValue(OperationResult.class);
        // Only 802 passes both operations, and enable refuses 804 and 805 with one message each.
        assertEquals(List.of(802L), enable.getSuccessPkIds());
        assertEquals(List.of("存在拆分维度相同的物料行字段，请检查。"), FinApBillValidationTest.messages(enable, 804L));
        // 805 is refused because the already enabled scheme PS-01 has the same conditions, and the
        // message names that scheme's code.
        assertEquals(List.of("当前拆分方案存在已启用的相同适用条件的拆分方案PS-01，请检查。"),
                FinApBillValidationTest.messages(enable, 805L));
    }
}
