/*
 * Replays one scenario of three steps (finish, reconcile, reverse) and checks each step's
 * OperationResult, both its successful ids and the exact, ordered list of its messages.
 */
package kd.fi.arapcommon.validator;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Finishing, reconciling and reversing the AP initialisation (scenario period-close/init-check.json): staged
 * opening bills stop the first two, an unfinished initialisation stops the reversal.
 */
public class InitValidatorsTest {

    /**
     * Flattens every error or validation info of a result into its message text, keeping the order
     * the result reports, so the list equality checks below also fix that order.
     */
    private static List<String> messages(OperationResult r) {
        return r.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    public void stagedOpeningBillsAndInitialisationState() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/period-close/init-check.json"));

        OperationResult finish = run.step(0).getValue(OperationResult.class);
        assertEquals(List.of(2L), finish.getSuccessPkIds());
        // The message for the org that finished sits in the same list as the refusals, so this
        // list mixes the success note with the errors.
        assertEquals(List.of("结算组织“华北公司”：已结束初始化。", "结算组织“华东公司”：存在暂存的期初财务应付单，不能结束初始化。",
                "结算组织“华东公司”：存在暂存的期初预付单，不能结束初始化。"), messages(finish));
        assertEquals(List.of("结算组织“华东公司”：存在暂存的期初财务应付单，请提交后对账。", "结算组织“华东公司”：存在暂存的期初预付单，请提交后对账。"),
                messages(run.step(1).getValue(OperationResult.class)));

        OperationResult anti = run.step(2).getValue(OperationResult.class);
        // Only id 3 passes the reversal; the org that never finished initialisation gets the
        // single refusal below.
        assertEquals(List.of(3L), anti.getSuccessPkIds());
        assertEquals(List.of("结算组织“华南公司”：未结束初始化，不能反初始化。"), messages(anti));
    }
}
