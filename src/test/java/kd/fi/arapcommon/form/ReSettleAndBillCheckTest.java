package kd.fi.arapcommon.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The settle compensation screen (BotpReSettlePlugin, scenario settle/resettle.json) refuses payments that
 * are not paid, whose amounts are off, that settle records name, or that do not exist, and has the AP payment
 * listener settle one that passes against its finance payable; the settle bill check
 * (SettleBillCheckPlugin, settle/settle-bill-check.json) needs an org and then opens the check with it.
 */
public class ReSettleAndBillCheckTest {

    @Test
    public void reSettleChecksEachPayment() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/resettle.json"));
        // Step 0 both refuses the unpaid payment and shows the cas_paybill filter it queried.
        assertTrue(run.step(0).getText().contains("error: PAY-203单据状态非已付款，不允许执行结算补偿。"));
        assertTrue(run.step(0).getText().contains("billentity = cas_paybill"));
        assertTrue(run.step(1).getText().contains("error: PAY-204未结算金额存在异常，不允许执行结算补偿。"));
        // Step 2 reports two payments in one run, one for a bad settled amount and one already
        // named by a settle record.
        assertTrue(run.step(2).getText().contains("error: PAY-201已结算金额存在异常，不允许执行结算补偿。"));
        assertTrue(run.step(2).getText().contains("error: PAY-205存在结算记录，不允许执行结算补偿。"));
        assertTrue(run.step(3).getText().contains("error: 单据不存在，请检查。"));
        // a payment that passes every check is settled by the AP payment listener against the bill it came from
        assertTrue(run.step(4).getText().contains("success: 本次结算完成。"));
        DynamicObject bill = (DynamicObject) run.step(4).getShown().get(0);
        // Status and amount are joined into one string, so a single assertion covers both.
        assertEquals("settled 120.00", bill.getString("settlestatus") + " " + bill.getBigDecimal("settleamount").setScale(2));
        // Step 4 shows exactly three objects, and the settled bill is the first of them.
        assertEquals(3, run.step(4).getShown().size());
    }

    @Test
    public void billCheckNeedsAnOrgThenOpensTheCheck() throws Exception {
        String text = Runner.run(Path.of("scenarios/settle/settle-bill-check.json")).step(0).getText();
        // The whole text is passed as the failure message, so a failed match prints what the step
        // logged.
        assertTrue(text, text.contains("tip: 请填写结算组织条件。"));
        // The check form opens with org 100 and relation appaysettle as its parameters.
        assertTrue(text, text.contains("showed form ap_checkverifybill {bustype=settle, org=100, settlerelation=appaysettle}"));
    }
}
