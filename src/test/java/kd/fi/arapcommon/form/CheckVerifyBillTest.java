package kd.fi.arapcommon.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The verify-bill check (scenario verify-woff/check-verify-bill.json): each condition of the receivable
 * manual-settle provider is checked on the bill found by number; an unknown number and a bill entity without
 * a provider give their tips.
 */
public class CheckVerifyBillTest {

    @Test
    public void eachProviderConditionIsCheckedOnTheBill() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/verify-woff/check-verify-bill.json"));
        // Each character is the result of one of the six conditions in row order; step 0's bill
        // meets none.
        assertEquals("000000", results(run, 0));
        assertEquals("001101", results(run, 1));
        // Row 2 is the status condition: submitted or audited.
        assertEquals("单据状态等于已提交或已审核", rows(run, 1).get(1).getString("checkscope"));
        assertTrue(run.step(2).getText().contains("tip: 单据不存在。"));
        assertTrue(run.step(2).getText().contains("tip: 未找到对应单据的实现。"));
    }

    /**
     * Expects at least six rows; fewer throws IndexOutOfBoundsException.
     */
    private static String results(RunResult run, int step) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            s.append(rows(run, step).get(i).getString("result"));
        }
        return s.toString();
    }

    private static DynamicObjectCollection rows(RunResult run, int step) {
        return run.step(step).getValue(FormView.class).getModel().getEntryEntity("entryentity");
    }
}
