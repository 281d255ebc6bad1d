/*
 * Runs one scenario and checks two steps: step 0 must let only bill 33 through and report two
 * exact messages in order, and step 1 must report exactly two messages.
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
 * Opening bills are audited and unaudited only by (anti-)initialisation (scenario
 * period-close/period-audit.json): the message depends on the org's initialisation state and the operation.
 */
public class PeriodAuditOrUnauditValidatorTest {

    /**
     * Collects the messages of one step's OperationResult in the order the result reports them.
     */
    private static List<String> messages(RunResult run, int step) {
        return run.step(step).getValue(OperationResult.class).getAllErrorOrValidateInfo().stream()
                .map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    public void openingBillsAreRefused() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/period-close/period-audit.json"));

        assertEquals(List.of(33L), run.step(0).getValue(OperationResult.class).getSuccessPkIds());
        assertEquals(List.of("结束初始化将自动审核期初单据。", "结算组织“华南公司”：已结束初始化，期初单据已自动审核。"),
                messages(run, 0));
        List<String> unaudit = messages(run, 1);
        assertEquals(2, unaudit.size());
        // Only the message's ending is fixed, so its leading part may change without failing the
        // test.
        assertEquals(true, unaudit.get(0).endsWith("2.单据已生成凭证。请检查无误后再次尝试反初始化。"));
        assertEquals("结算组织“华南公司”：已结束初始化，反初始化将自动反审核期初单据。", unaudit.get(1));
    }
}
