/*
 * Runs a period close scenario and checks the AR init record shown after each step. The first
 * close moves the current period forward and sets a close date. A second close is refused with two
 * messages. The reopen API goes back one period, and a period of the wrong type is refused.
 */
package kd.fi.arapcommon.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Period close of AR init records through ClosePeriodBaseOp and reopening through AntiClosePeriodApi
 * (scenario period-close/closeperiod.json).
 */
public class ClosePeriodTest {

    /**
     * Reads the current period id of an init record that a step shows; the cast fails if the shown
     * object is not a DynamicObject.
     */
    private static long curPeriod(Object init) {
        return ((DynamicObject) init).getLong("curperiod.id");
    }

    @Test
    public void closesTheCurrentPeriodAndReopensIt() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/period-close/closeperiod.json"));

        assertTrue(run.step(0).getValue(OperationResult.class).isSuccess());
        assertEquals(202404L, curPeriod(run.step(0).getShown().get(0)));
        // The second shown object carries the close date, and formatting it with the yyyy-MM-dd
        // pattern drops any time part before the comparison.
        assertEquals("2024-03-31", kd.fi.arapcommon.util.DateUtils.formatString(
                ((DynamicObject) run.step(0).getShown().get(1)).getDate("closedate"), "yyyy-MM-dd"));

        OperationResult refused = run.step(1).getValue(OperationResult.class);
        assertFalse(refused.isSuccess());
        List<String> messages = refused.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                .collect(Collectors.toList());
        // Each message ends with a tab character, so the list matches only if the text and the
        // order returned by getAllErrorOrValidateInfo are both exact.
        assertEquals(List.of("未完成关账\t", "组织未结束初始化或当前期间为空。\t"), messages);
        assertEquals(202403L, curPeriod(run.step(1).getShown().get(0)));

        assertTrue(run.step(2).getValue(CustomApiResult.class).getStatus());
        assertEquals(202403L, curPeriod(run.step(2).getShown().get(0)));
        // The reopen shows exactly one init record, and that record reads the earlier period.
        assertEquals(1, run.step(2).getShown().size());
        assertEquals("期间与期间类型不匹配。", run.step(3).getValue(CustomApiResult.class).getMessage());
    }
}
