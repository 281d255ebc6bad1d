/*
 * Runs each exec-control scenario file through Runner and checks what every step left in its
 * RunResult: the error message, the returned value or the objects it showed. Step indices follow
 * the order of the steps in the scenario file, so inserting or moving a step shifts every
 * assertion after it. A null getError means the step passed its check. Expected messages are
 * compared exactly, including bill numbers, spaces and full-width punctuation.
 */
package kd.fi.arapcommon.excecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Execution-control services (scenarios/exec-control): started from arap_execcontrol records by the number their
 * caller names (ExecCtrlHelper.execCustomizeCtrlService).
 */
public class ExecCtrlServiceTest {

    /**
     * Steps 0, 2 and 3 are refusals and steps 1 and 4 must pass, so the push checks have to let
     * some bills through as well as stop others.
     */
    @Test
    public void pushRefusesOtherPayCurrenciesAndUnbalancedLockedAmounts() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/exec-control/push-checks.json"));

        // Both refused payment bills, PA-002 and PA-003, appear in one message separated by a
        // comma, so all failing bills are reported together rather than one per step.
        assertEquals("单据编号PA-002,PA-003 ：付款币种与结算币不一致，不允许下推付款。异币种付款业务请下推付款处理后打开“异币种付款”进行付款。",
                run.step(0).getError().getMessage());
        assertEquals(null, run.step(1).getError());
        // Steps 2 and 3 share the push-failure prefix; only the cause differs: a locked-amount
        // total of zero on an audited bill with retention, against unsettled plus settled not
        // equal to the payable amount.
        assertEquals("下推失败，应付单下推前检查字段存在异常，异常原因：单据AP-012-已审核且有质保金，明细分录(已锁定金额)合计不能等于0。",
                run.step(2).getError().getMessage());
        assertEquals("下推失败，应付单下推前检查字段存在异常，异常原因：单据AP-013-明细分录(未结算金额+已结算金额)不等于应付金额。",
                run.step(3).getError().getMessage());
        assertEquals(null, run.step(4).getError());
    }

    @Test
    public void quantitiesOverTheInboundRowsAndTheRevaluedBillAreReported() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/exec-control/qty-excess.json"));

        // Only the size of step 0's list is checked, two entries; their text is not compared.
        assertEquals(2, run.step(0).getValue(List.class).size());
        // An empty list, not null, is what a step returns when nothing exceeds.
        assertEquals(List.of(), run.step(1).getValue());
        // Worked case: the payables tied to inbound PI-802 sum to 6 base units against 5
        // unverified, and 6 > 5 gives this message for row 1 of BQ-001.
        assertEquals(List.of("存在超额下推风险，单据编号BQ-001分录第1行上游采购入库单PI-802所关联的暂估应付单基本数量之和6超过采购入库单未核销基本数量5，请检查。"),
                run.step(2).getValue());
        // Row 1 of BR-001 asks for 4 while BQ-003 has 3 not reversed, and 4 > 3 gives one message.
        assertEquals(List.of("存在超额下推风险，单据编号BR-001分录第1行的数量4超过被重估暂估应付单BQ-003的未冲回数量3，请检查。"),
                run.step(3).getValue());
    }

    @Test
    public void billsNotVerifiedOrWithASalesOutOfTheirCoreBillAreRefused() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/exec-control/bill-checks.json"));

        // The numbers come as AP-023,AP-022, so the order in which the failing bills are collected
        // is part of the expected text.
        assertEquals("单据审核失败：[AP-023,AP-022]未与上游库存单据完全核销，请检查。", run.step(0).getError().getMessage());
        assertEquals(null, run.step(1).getError());
        assertEquals("存在相同核心单据SO-001的销售出库单，不允许通过开票申请确认应收。", run.step(2).getError().getMessage());
        assertEquals(null, run.step(3).getError());
        // two revenue confirmations of one borrow receivable are both exempted
        assertEquals(null, run.step(4).getError());
    }

    @Test
    public void theSameBillsWithinAMonthAreFound() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/exec-control/same-bills.json"));

        // Each result maps an id to the numbers of the bills found as the same; step 1 finds none
        // and must give an empty map, not null.
        assertEquals(Map.of(12L, List.of("AP-011")), run.step(0).getValue());
        assertEquals(Map.of(), run.step(1).getValue());
        assertEquals(Map.of(22L, List.of("PA-021")), run.step(2).getValue());
        assertEquals(Map.of(32L, List.of("AR-031")), run.step(3).getValue());
    }

    @Test
    public void settleTemplateChecksRefuseBillsLeftPartlySettledOrOutOfBalance() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/exec-control/settle-checks.json"));

        assertEquals(2, run.step(0).getShown().size());
        assertEquals("付款单PAY-207与上游没有完全结算，请检查。", run.step(1).getError().getMessage());
        assertEquals(1, run.step(1).getShown().size());
        // The refused payment is still shown with settlestatus unsettle, so the refusal leaves its
        // status unchanged.
        assertEquals("unsettle", ((DynamicObject) run.step(1).getShown().get(0)).getString("settlestatus"));
        assertEquals(1, run.step(3).getShown().size());
        // Step 2 is not asserted; step 4 fails on PAY-208 because its unlocked plus locked amounts
        // differ from the payable amount.
        assertEquals("反结算失败，结算检查单据字段反写异常：单据PAY-208-明细分录(未锁定金额+已锁定金额)不等于应付金额。",
                run.step(4).getError().getMessage());
        assertEquals(2, run.step(4).getShown().size());
        assertEquals(null, run.step(5).getError());
        assertEquals("质保金单据AP-312与上游没有完全结算，请检查。", run.step(6).getError().getMessage());
        assertEquals(null, run.step(7).getError());
        assertEquals("财务应付单冲销单据AP-322与上游没有完全结算，请检查。", run.step(8).getError().getMessage());
    }

    @Test
    public void formsAskBeforeNonStandardOperationsAndBeforeReAccountingWrittenOffBusiness() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/exec-control/operate-checks.json"));

        // Step 0 yields the list form; its first confirmation is the warning before a non-standard
        // delete, and only bill 302 is shown.
        FormView list = run.step(0).getValue(FormView.class);
        assertEquals("当前执行的操作为非标准产品的删除类操作，继续执行可能造成数据错误，是否继续？", list.getConfirmations().get(0).getMessage());
        assertEquals(List.of(302L), run.step(0).getShown().stream().map(b -> ((DynamicObject) b).getLong("id")).toList());
        assertEquals(1, run.step(1).getShown().size());
        assertTrue(run.step(2).getText().contains("系统识别到财务应付单AP-402可能与其同源的被冲销单据属于同笔业务，该业务存在未完全结算的付款单或收款单PAY-451请关注。"));
        // The step text holds both the warning and the argument dump: cancel true here stops the
        // operation, while step 3 carries cancel false.
        assertTrue(run.step(2).getText().contains("arg 1: cancel true"));
        assertTrue(run.step(3).getText().contains("arg 1: cancel false"));
    }

    @Test
    public void undoingARevenueWriteOffChecksTheReceivablesItWroteBack() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/exec-control/rev-unverify.json"));

        assertEquals(null, run.step(0).getError());
        // Step 0 succeeds with three shown objects; step 1 then fails because AR-502's confirmed
        // plus unconfirmed amounts differ from its amount.
        assertEquals(3, run.step(0).getShown().size());
        assertEquals("“应收收入”反核销失败。反核销后单据字段反写异常，错误原因：单据AR-502-明细分录的“已确认金额”与“未确认金额”之和不等于“金额”。",
                run.step(1).getError().getMessage());
    }
}
