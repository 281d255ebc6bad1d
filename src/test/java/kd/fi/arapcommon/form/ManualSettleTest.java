package kd.fi.arapcommon.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.ComboProp;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.ViewMessage;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The manual settle forms (scenarios settle/ap-manual-settle.json by entry row, settle/ar-manual-settle.json
 * by bill): the rows chosen on both grids are settled with their current settle amounts, dated as the form
 * says; an amount over the open amount, or of the other sign, is refused and put back. The other relations
 * (settle/ap-manual-settle-relations.json, settle/ar-manual-settle-relations.json) settle their own bills, each
 * through its manual service, settle API and template, into the settle records of its side. Prepayment rows
 * (settle/prepay-manual-settle.json) settle as paid and received bills, of the relation's asst entity, and the
 * settle API locks them as such; bad-debt recovery (settle/baddebt-recovery.json) settles loss bills by receipts,
 * by detail or plan row, on the form and on the AR settle console.
 */
public class ManualSettleTest {

    @Test
    public void apRowsAreSettledWithTheirCurrentAmounts() throws Exception {
        // Every test reruns its scenario from the file through Runner, and the helpers below read
        // messages, bills and records from step 0 of that run.
        RunResult run = Runner.run(Path.of("scenarios/settle/ap-manual-settle.json"));
        // The messages keep the order the form raised them: the empty-selection tip, then the
        // refused amount, then one success tip. Its count of 2 must agree with the two
        // settlerecord lines in the next assertion.
        assertEquals(List.of("tip: 请先选择主方和辅方需要执行结算的数据。", "tip: 输入的本次结算金额不能大于未结算金额。",
                "success: 本次结算完成，共生成2条结算记录。"), messages(run));
        // PAY-202 stays partsettle because only part of its open amount is settled. Bills come
        // first in the expected list, then the records, in the order the step shows them.
        assertEquals(List.of("AP-101 settled", "AP-102 settled", "PAY-201 settled", "PAY-202 partsettle",
                "ap_settlerecord manual 2024-03-20 300.00", "ap_settlerecord manual 2024-03-20 200.00"), shown(run));
    }

    @Test
    public void arBillsAreSettledWithTheirCurrentAmounts() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/ar-manual-settle.json"));
        // This scenario raises only the sign-change tip before the success tip. No empty-selection
        // tip is expected.
        assertEquals(List.of("tip: 输入的本次结算金额方向不能改变。", "success: 本次结算完成，共生成2条结算记录。"), messages(run));
        assertEquals(List.of("AR-301 settled", "AR-302 settled", "REC-401 settled", "REC-402 partsettle",
                "ar_settlerecord manual 2024-03-20 300.00", "ar_settlerecord manual 2024-03-20 200.00"), shown(run));
    }

    @Test
    public void everyRelationSettlesItsOwnBills() throws Exception {
        // messages() reads step 0 alone, so only the first relation's tips are compared here.
        RunResult ap = Runner.run(Path.of("scenarios/settle/ap-manual-settle-relations.json"));
        assertEquals(List.of("tip: 输入的本次结算金额不能大于未结算金额。", "success: 本次结算完成，共生成1条结算记录。"), messages(ap));
        // There is one string per step 0 to 4, in step order. payrecsettle writes two records, and
        // aprecsettle writes a negative total.
        assertEquals(List.of(
                "AP-111 settled, AR-111 settled, AR-112 partsettle, ap_settlerecord aparsettle 300.00",
                "PAY-121 settled, PAY-122 settled, REC-121 settled, ap_settlerecord payrecsettle 250.00, ap_settlerecord payrecsettle 100.00",
                "AP-131 settled, REC-131 settled, REC-132 settled, ap_settlerecord aprecsettle -150.00",
                "AP-141 settled, AP-142 settled, AP-143 settled, ap_settlerecord apself 200.00",
                "PAY-151 settled, PAY-152 settled, PAY-153 settled, ap_settlerecord payself 300.00"), relations(ap));
        // The AR run mirrors the AP run relation for relation, with ar_ bills and ar_settlerecord.
        RunResult ar = Runner.run(Path.of("scenarios/settle/ar-manual-settle-relations.json"));
        assertEquals(List.of(
                "AR-211 settled, AP-211 settled, AP-212 partsettle, ar_settlerecord arapsettle 300.00",
                "REC-221 settled, REC-222 settled, PAY-221 settled, ar_settlerecord recpaysettle 250.00, ar_settlerecord recpaysettle 100.00",
                "AR-231 settled, PAY-231 settled, PAY-232 settled, ar_settlerecord arpaysettle -150.00",
                "AR-241 settled, AR-242 settled, AR-243 settled, ar_settlerecord arself 200.00",
                "REC-251 settled, REC-252 settled, REC-253 settled, ar_settlerecord recself 300.00"), relations(ar));
    }

    @Test
    public void prepaymentRowsSettleAsPrepayments() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/prepay-manual-settle.json"));
        assertEquals(List.of("tip: 输入的本次结算金额不能大于未结算金额。", "success: 本次结算完成，共生成1条结算记录。"), messages(run));
        // with a payment: containPre, both written back; alone: the received bill as the asst entity
        assertEquals(List.of("cas_paybill PAY-262 250.00", "ap_paidbill PAID-261 150.00"), recordEntries(run, 0));
        // Step 1 writes a single record whose two entries both name RCVD-461.
        assertEquals(List.of("ar_receivedbill RCVD-461 150.00", "ar_receivedbill RCVD-461 100.00"), recordEntries(run, 1));
        // signum() is 0 for any scale, so a fully settled row passes whether it holds 0 or 0.00.
        assertEquals(0, ((DynamicObject) run.step(0).getShown().get(1)).getDynamicObjectCollection("entry").get(0)
                .getBigDecimal("e_unsettledamt").signum());
        // intValue() drops the fraction, so an open amount of 50.xx would also pass.
        assertEquals(50, ((DynamicObject) run.step(1).getShown().get(2)).getDynamicObjectCollection("entry").get(0)
                .getBigDecimal("e_unsettledamt").intValue());
        // payments against receipts and received bills, receipts against a paid bill: the relation's prepayments
        assertEquals(List.of("cas_recbill REC-463 200.00", "ar_receivedbill RCVD-462 100.00"), recordEntries(run, 2));
        assertEquals(List.of("ap_paidbill PAID-264 120.00"), recordEntries(run, 3));
    }

    @Test
    public void settleWithPrepaymentsIsRefusedWhileThePaidBillIsHeld() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/prepay-manual-settle.json"));
        // Step 5 must fail on the lock for PAID-266. Step 7 then settles the same paid bill, so by
        // then the hold is gone.
        assertEquals("并发冲突，申请互斥锁失败，当前存在正在进行结算相关业务的已付款单[PAID-266]，请稍后再试。",
                run.step(5).getError().getMessage());
        assertEquals(List.of("cas_paybill PAY-267 100.00", "ap_paidbill PAID-266 100.00"), recordEntries(run, 7));
    }

    @Test
    public void badDebtLossBillIsRecoveredByReceipts() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/baddebt-recovery.json"));
        assertEquals(List.of("tip: 结算日期应大于等于结算双方单据记账日期或业务日期。", "success: 本次结算完成，共生成2条结算记录。"),
                messages(run));
        DynamicObject loss = (DynamicObject) run.step(0).getShown().get(0);
        // The loss bill's head is fully settled, and detail row 1 alone carries 200.
        assertEquals(0, loss.getBigDecimal("unsettleamt").signum());
        assertEquals(200, loss.getDynamicObjectCollection("entry").get(1).getBigDecimal("e_settledamt").intValue());
        // The entries total 500: 250 + 50 + 200. REC-512 is split into two entries.
        assertEquals(List.of("cas_recbill REC-511 250.00", "cas_recbill REC-512 50.00", "cas_recbill REC-512 200.00"),
                recordEntries(run, 0));
        // by plan row: the plan rows and the head are written back, the detail rows keep their open amounts
        DynamicObject byPlan = (DynamicObject) run.step(2).getShown().get(0);
        assertEquals(0, byPlan.getBigDecimal("unsettleamt").signum());
        assertEquals(160, byPlan.getDynamicObjectCollection("planentry").get(1).getBigDecimal("p_settledamt").intValue());
        assertEquals(150, byPlan.getDynamicObjectCollection("entry").get(1).getBigDecimal("e_unsettleamt").intValue());
        // The plan-row run totals 400: 240 + 10 + 150.
        assertEquals(List.of("cas_recbill REC-531 240.00", "cas_recbill REC-531 10.00", "cas_recbill REC-532 150.00"),
                recordEntries(run, 2));
    }

    @Test
    public void badDebtRecoveryIsOfferedAndSettledOnTheArSettleConsole() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/baddebt-recovery.json"));
        // Step 1's value is the AR settle console form, not a message list.
        FormView console = run.step(1).getValue(FormView.class);
        // Only the combo item's value is compared, not its caption.
        assertTrue(((ComboProp) console.getModel().getProperty("settlerelation")).getComboItems().stream()
                .anyMatch(item -> "baddebtrecovery".equals(item.getValue())));
        // The console settles 400 in total: 200 + 50 + 150.
        assertEquals(List.of("cas_recbill REC-521 200.00", "cas_recbill REC-522 50.00", "cas_recbill REC-522 150.00"),
                recordEntries(run, 1));
    }

    /** Each settle record entry of a step: the asst bill's entity and number and the amount. */
    private static List<String> recordEntries(RunResult run, int step) {
        // This fails at once on a step error, so a refused step cannot pass as an empty list of
        // entries.
        assertNull(run.step(step).getError());
        List<String> entries = new ArrayList<>();
        for (Object o : run.step(step).getShown()) {
            DynamicObject bill = (DynamicObject) o;
            // Only entities whose name ends in settlerecord count; the bills shown beside them are
            // skipped.
            if (bill.getDataEntityType().getName().endsWith("settlerecord")) {
                for (DynamicObject e : bill.getDynamicObjectCollection("entry")) {
                    entries.add(e.getString("e_billentity") + " " + e.getString("billnum") + " "
                            + e.getBigDecimal("settleamt").setScale(2));
                }
            }
        }
        return entries;
    }

    /** Per step: the bills' settle status, then each record's entity, relation and amount. */
    private static List<String> relations(RunResult run) {
        List<String> steps = new ArrayList<>();
        // This reads exactly steps 0 to 4. The scenario needs at least five steps, and any later
        // step is ignored.
        for (int i = 0; i < 5; i++) {
            assertNull(run.step(i).getError());
            List<String> shown = new ArrayList<>();
            for (Object o : run.step(i).getShown()) {
                DynamicObject bill = (DynamicObject) o;
                String entity = bill.getDataEntityType().getName();
                // Records print entity, relation and total; other bills print their number and
                // settle status.
                shown.add(entity.endsWith("settlerecord") ? entity + " " + bill.getString("settlerelation") + " "
                        + bill.getBigDecimal("totalsettleamt").setScale(2)
                        : bill.getString("billno") + " " + bill.getString("settlestatus"));
            }
            steps.add(String.join(", ", shown));
        }
        return steps;
    }

    private static List<String> messages(RunResult run) {
        // The form's messages are read from step 0 only, and that step must not have failed.
        assertNull(run.step(0).getError());
        List<String> messages = new ArrayList<>();
        // Each message prints as kind then text, for example "tip: ...".
        for (ViewMessage m : run.step(0).getValue(FormView.class).getMessages()) {
            messages.add(m.getKind() + ": " + m.getText());
        }
        return messages;
    }

    /** The bills' settle status, then each record's type, date and amount. */
    private static List<String> shown(RunResult run) {
        List<String> shown = new ArrayList<>();
        for (Object o : run.step(0).getShown()) {
            DynamicObject bill = (DynamicObject) o;
            String entity = bill.getDataEntityType().getName();
            shown.add(entity.endsWith("settlerecord") ? entity + " " + bill.getString("settletype") + " "
                    + bill.getDate("settledate").toInstant().toString().substring(0, 10) + " "
                    + bill.getBigDecimal("totalsettleamt").setScale(2)
                    : bill.getString("billno") + " " + bill.getString("settlestatus"));
        }
        return shown;
    }
}
