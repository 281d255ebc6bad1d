/*
 * Each test runs one scenario file and checks, per bill id, which ids passed and exactly which
 * messages the others got. operate and messages are public and are reused by other validator
 * tests. messages matches entries to bills by the id's text, and operate fails early if the step
 * itself threw.
 */
package kd.fi.arapcommon.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The validators that AP finance bills' operations bind (scenarios/validate/finapbill-*.json): each refuses
 * its bad bill with its message and lets the good ones through.
 */
public class FinApBillValidationTest {

    @Test
    public void saveChecksInitialisationStartDateAndDecimalRanges() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/validate/finapbill-save.json"));
        OperationResult save = run.step(0).getValue(OperationResult.class);

        // Bills 11 and 15 pass. The decimal-range errors below are reported against id 0, so
        // messages cannot match them by bill, and they are found in the run's whole text instead.
        assertEquals(List.of(11L, 15L), save.getSuccessPkIds());
        assertEquals(List.of("该组织未结束初始化，无法保存。"), messages(save, 12L));
        assertEquals(List.of("华南公司没有进行初始化设置，不允许保存单据。"), messages(save, 13L));
        assertEquals(List.of("不允许保存启用日期之后的期初单据。"), messages(save, 14L));
        assertTrue(run.getText().contains("id 0: Error: 应付金额超过系统允许的最大值，请检查并修正录入的数据。"));
        assertTrue(run.getText().contains("id 0: Error: 应付金额本位币超过系统允许的最大值，请检查并修正录入的数据。"));
        assertTrue(run.getText().contains("id 0: Error: 明细第2行，应付金额超过系统允许的最大值，请检查并修正录入的数据。"));
    }

    @Test
    public void submitAndAuditRefuseBadRowsAndCorrectTheHeadTotal() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/validate/finapbill-submit.json"));
        OperationResult submit = run.step(0).getValue(OperationResult.class);

        assertEquals(List.of(21L, 29L), submit.getSuccessPkIds());
        assertEquals(List.of("【明细】第2行【配置号】不能为空。"), messages(submit, 22L));
        assertEquals(List.of("请填写“结算币”。"), messages(submit, 23L));
        assertEquals(List.of("分录第1行：金额基准业务，数量应为1或-1，请修改。"), messages(submit, 24L));
        assertEquals(List.of("按物料行结算时，期初财务应付单明细行应付金额不允许全部为0。"), messages(submit, 25L));
        // Bill 26 gets two messages, and list equality also fixes the order in which they are
        // reported.
        assertEquals(List.of("付款计划按照拆分维度拆分后的应付金额汇总与明细行应付金额汇总不一致，请修改。",
                "付款计划第2行应付金额与应付金额本位币方向不一致，请检查。"), messages(submit, 26L));
        assertEquals(List.of("预付信息第1行关联的预付款单应付金额与财务应付单整单应付金额方向不同，请修改。",
                "预付信息的本次结算金额汇总值不能超过可结算金额（应付金额减去质保金金额），请修改。"), messages(submit, 27L));
        assertEquals(List.of("明细第1行,折扣额不能大于金额。"), messages(submit, 28L));

        // In the audit step only bill 21 passes. Bill 29, which passed submit, is refused for a
        // short prepayment but stays in status B with the saved head total.
        OperationResult audit = run.step(1).getValue(OperationResult.class);
        assertEquals(List.of(21L), audit.getSuccessPkIds());
        assertEquals(List.of("预付信息第1行，预付款单PB-901未结算金额不足，请修改。"), messages(audit, 29L));
        DynamicObject corrected = BusinessDataServiceHelper.loadSingle(29L, "ap_finapbill");
        assertEquals("B", corrected.getString("billstatus"));
        // compareTo is used because BigDecimal.equals also compares scale, so a stored 60.00 would
        // not equal 60.
        assertEquals(0, new BigDecimal("60").compareTo(corrected.getBigDecimal("pricetaxtotal")));
    }

    @Test
    public void unauditKeepsEasBillsAndBillsPaidDownstream() throws Exception {
        OperationResult unaudit = operate("scenarios/validate/finapbill-unaudit.json", 1);

        assertEquals(List.of(41L, 44L), unaudit.getSuccessPkIds());
        assertEquals(List.of("单据编号为UA-002的财务应付单为EAS集成方案同步的单据，为保证数据一致性，不允许反审核。"),
                messages(unaudit, 42L));
        assertEquals(List.of("已生成下游单据，无法进行反审核。"), messages(unaudit, 43L));
    }

    @Test
    public void endingTheInitialisationNeedsSchemeAndLedgerBook() throws Exception {
        OperationResult end = operate("scenarios/validate/reconcile.json", 0);

        // Only bill 4 passes; bills 1, 2, 3 and 5 each fail a different reconcile condition. Step
        // 1 repeats the check for the receivable side, where only bill 14 passes.
        assertEquals(List.of(4L), end.getSuccessPkIds());
        assertEquals(List.of("结算组织“华东公司”结束初始化失败，不满足对账条件：对账方案不存在或未启用，请维护。"), messages(end, 1L));
        assertEquals(List.of("结算组织“华北公司”结束初始化失败，不满足对账条件：会计账簿不存在或未启用，请维护。"), messages(end, 2L));
        assertEquals(List.of("结算组织“华南公司”结束初始化失败，不满足对账条件：总账没有结束初始化。"), messages(end, 3L));
        assertEquals(List.of("结算组织“西北公司”结束初始化失败，不满足对账条件：会计账簿的当前期间应大于等于应付管理启用期间。"), messages(end, 5L));
        OperationResult endAr = operate("scenarios/validate/reconcile.json", 1);
        assertEquals(List.of(14L), endAr.getSuccessPkIds());
        assertEquals(List.of("结算组织“西北公司”结束初始化失败，不满足对账条件：会计账簿的当前期间应大于等于应收管理启用期间。"), messages(endAr, 15L));
    }

    @Test
    public void submitFillsLineTypesFromTheBillTypeAndChecksThem() throws Exception {
        OperationResult submit = operate("scenarios/validate/linetype.json", 0);

        assertEquals(List.of(61L), submit.getSuccessPkIds());
        assertEquals(List.of("单据类型未设置默认业务类型或业务类型未设置默认行类型，无法补全业务类型和行类型，请修改后提交。"), messages(submit, 62L));
        // Bill 63 gets two messages in this order: one for the line type's control basis, one for
        // the row's empty expense item.
        assertEquals(List.of("单据行类型.控制基准需与款项性质.是否金额基准保持一致，请修改后提交。",
                "单据体第1行行类型关联业务属性为费用项目，费用项目字段不允许为空。"), messages(submit, 63L));
        DynamicObject filled = BusinessDataServiceHelper.loadSingle(61L, "ap_finapbill");
        // Bill 61, the one that passed, gets its business type 301 and its first row's line type
        // 401 filled in from the bill type's defaults.
        assertEquals(301L, filled.getLong("biztype.id"));
        assertEquals(401L, filled.getDynamicObjectCollection("detailentry").get(0).getLong("linetype.id"));
    }

    /**
     * Asserting no error first means a step that threw fails here with its own assertion rather
     * than at a later read of its value.
     */
    public static OperationResult operate(String scenario, int step) throws Exception {
        RunResult run = Runner.run(Path.of(scenario));
        assertNull(run.step(step).getError());
        return run.step(step).getValue(OperationResult.class);
    }

    /**
     * A bill with no entries gives an empty list, so a bill that passed compares equal to an empty
     * List.of().
     */
    public static List<String> messages(OperationResult result, long billId) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (String.valueOf(billId).equals(String.valueOf(info.getPkValue()))) {
                messages.add(info.getMessage());
            }
        }
        return messages;
    }

    /** FxLocalAmtHandler through the AP form's AbstractBillEditHandler (scenario validate/fxlocal-tolerance.json). */
    @Test
    public void localAmountsOutOfTheToleranceArePutBack() throws Exception {
        // The whole run text is checked: the row-2 tolerance tip, and the e_amountbase values
        // 700.8 and 210. The trailing comma keeps 210 from matching a longer number such as 2100.
        String text = Runner.run(Path.of("scenarios/validate/fxlocal-tolerance.json")).getText();
        assertTrue(text, text.contains("tip: 第2行本位币金额超出容差范围。"));
        assertTrue(text, text.contains("e_amountbase=700.8,") && text.contains("e_amountbase=210,"));
    }
}
