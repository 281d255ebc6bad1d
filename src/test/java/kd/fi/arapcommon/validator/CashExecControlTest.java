/*
 * Each test runs a scenario and reads each step's value as a map from refused bill id to message.
 * It compares either the full map or only its key set where the wording is not the point. The last
 * test edits a scenario file's text to add a receivable and a refund bill, and adds a first step
 * that calls the settle-match validator directly.
 */
package kd.fi.arapcommon.validator;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The execution controls the cash application runs on payment and receipt bills (scenarios/exec-control/cas-*,
 * paybill-settle.json): each refuses the bills, or rows, that break its rule and passes the others.
 */
public class CashExecControlTest {

    /**
     * The cast checks only that the value is a Map; key and value types are not checked, so a step
     * keyed by anything other than Long ids would simply not equal the expected maps.
     */
    @SuppressWarnings("unchecked")
    private static Map<Long, String> refused(RunResult run, int step) {
        return (Map<Long, String>) run.step(step).getValue();
    }

    @Test
    public void closedPeriodsAndSettleOrgs() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/exec-control/cas-period-org.json"));

        assertEquals(Map.of(111L, "单据编号PAY-011：付款明细第[1]行结算组织[华东公司]对应的应付期间已经关账，请先在应付系统反关账，再执行操作。"),
                refused(run, 0));
        // Only the key set is compared, so this holds whatever message the step writes for bill
        // 211.
        assertEquals(Set.of(211L), refused(run, 1).keySet());
        assertEquals(Map.of(12L, "付款单上游为付款申请单，付款明细结算组织需与上游单据结算组织保持一致，请检查后修改。"), refused(run, 2));
        assertEquals(Set.of(21L), refused(run, 3).keySet());
    }

    @Test
    public void sourceFinanceBills() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/exec-control/cas-source-fin.json"));

        assertEquals(Set.of(31L, 32L), refused(run, 0).keySet());
        assertEquals(Set.of(41L), refused(run, 1).keySet());
        // Bill 32 is refused in step 0 and again here, with its own message in each step.
        assertEquals(Map.of(32L, "【事中监控】付款单上游为财务应付单，付款单分录.付款类型需全部参与结算，请修改。"), refused(run, 2));
        assertEquals(Set.of(41L), refused(run, 3).keySet());
        assertEquals(Map.of(35L, "提交失败，付款单与上游财务应付单不存在明细行关联关系，请检查后重试。"), refused(run, 4));
    }

    @Test
    public void linkedRowsCountAgainstTheRowAndSourceIdsAgainstTheSource() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/exec-control/cas-excess.json"));

        assertEquals(Set.of(51L, 55L, 57L), refused(run, 0).keySet());
        // Step 1 refuses bill 52 as well as the three bills from step 0; its message below names
        // the sum by source id against the source payable AP-952.
        assertEquals(Set.of(51L, 52L, 55L, 57L), refused(run, 1).keySet());
        assertEquals("存在超额付款风险，分录第1行按源单ID查询的付款处理应付金额总和大于源单财务应付单AP-952的应付金额，请检查。",
                refused(run, 1).get(52L));
    }

    @Test
    public void settledAmountsSettleModelAndSettleConditions() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/exec-control/paybill-settle.json"));

        // Both bills are in one map with one message each: bill 61 for its settled amount on row
        // 1, bill 63 for row 2's local unsettled amount.
        assertEquals(Map.of(61L, "付款单第1行已结算金额应为0，请检查。", 63L, "付款单第2行未结算金额折本位币应等于应付折本币，请检查。"),
                refused(run, 0));
        assertEquals(Set.of(71L), refused(run, 1).keySet());
        assertEquals(Set.of(64L), refused(run, 2).keySet());
        assertEquals(Set.of(66L), refused(run, 3).keySet());
        assertEquals(Set.of(67L), refused(run, 4).keySet());
    }

    @Test
    public void refundsLinkedToReceivablesAreCheckedBesidePaymentsLinkedToPayables() throws Exception {
        // Two String.replace calls splice JSON into the file text. The first puts an ar_finarbill
        // list and the refund bill PAY-069 ahead of the existing cas_paybill entries. The second
        // puts a new step first, so it becomes step 0. Both depend on the exact markers
        // "\"cas_paybill\": [" and "\"steps\": [" being in the file. If a marker is missing, the
        // text is left unchanged; if it occurs more than once, every occurrence is replaced.
        String text = Files.readString(Path.of("scenarios/exec-control/paybill-settle.json"))
                .replace("\"cas_paybill\": [", "\"ar_finarbill\": [ {\"id\": 969, \"billno\": \"AR-969\", \"org\": 200,"
                        + " \"currency\": 1, \"billstatus\": \"C\", \"entry\": [ {\"id\": 9691, \"e_recamount\": -100,"
                        + " \"e_unsettleamt\": -100} ]} ],\n    \"cas_paybill\": [ {\"id\": 69, \"billno\": \"PAY-069\","
                        + " \"org\": 200, \"currency\": 1, \"billstatus\": \"D\", \"billtype\": 326564972232466432,"
                        + " \"entry\": [ {\"id\": 691, \"settleorg\": 200, \"e_paymenttype\": 601, \"e_payableamt\": 150,"
                        + " \"e_unsettledamt\": 150,"
                        + " \"entry_lk\": [ {\"entry_lk_stableid\": \"ar_finarbill.entry\", \"entry_lk_sbillid\": 969,"
                        + " \"entry_lk_sid\": 9691} ]} ]},")
                .replace("\"steps\": [", "\"steps\": [ {\"call\": \"kd.fi.cas.business.ArApExecControl#validate\","
                        + " \"args\": [\"kd.fi.arapcommon.validator.PayBillBotpSettleMatchValidator\", \"cas_paybill\", [68, 69]]},");
        // PAY-068 pays 80 of AP-968's 100; PAY-069 refunds 150 of AR-969's -100
        assertEquals(Set.of(69L), refused(Runner.runText(text), 0).keySet());
    }
}
