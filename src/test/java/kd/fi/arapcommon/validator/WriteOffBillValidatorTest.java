package kd.fi.arapcommon.validator;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Saving AR write-off bills (scenario verify-woff/finbill-writeoff-save.json): the source must be audited and
 * not liquidated, and the book date may not fall before the source's book date or the org's current date.
 */
public class WriteOffBillValidatorTest {

    @Test
    public void sourceStateAndBookDatesAreChecked() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/verify-woff/finbill-writeoff-save.json"));
        OperationResult result = run.step(0).getValue(OperationResult.class);
        assertEquals("[11]", result.getSuccessPkIds().toString());
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            // Each message is prefixed with its pk so it stays tied to its bill, and the list
            // follows result order.
            messages.add(info.getPkValue() + " " + info.getMessage());
        }
        // 14: book date 04-05 before the source's 04-10. 15: 03-25 before the org's current date
        // 04-01.
        assertEquals(List.of(
                "12 被冲销的单据“AR-202”不是审核态，不能冲销。",
                "13 单据已进行过清理，无法冲销。",
                "14 当前记账日期“2024-04-05”小于源单记账日期“2024-04-10”，冲销失败，请修改记账日期。",
                "15 当前记账日期“2024-03-25”小于系统当前日期“2024-04-01”，冲销失败，请修改记账日期。"), messages);
    }
}
