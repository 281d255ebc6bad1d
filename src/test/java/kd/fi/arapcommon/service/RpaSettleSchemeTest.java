package kd.fi.arapcommon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * AP RPA settle schemes (scenario settle/rpa-scheme.json): the three screens are refused by the licence
 * group, the scheduled task settles AP-101 against the supplier's payments earliest first and logs the run,
 * a scheme without rules is not saved, and only a running log can be stopped.
 */
public class RpaSettleSchemeTest {

    /**
     * Steps 0 to 2 open the three screens; step 3 runs the task; step 4 saves; step 5 stops; step
     * 6 opens the scheme screen again.
     */
    @Test
    public void screensRefusedTaskSettlesSaveAndStopChecks() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/rpa-scheme.json"));
        // Each of the three screens must report the refusal for licence group PRO_ISR. The step
        // text is the assert message, so a failure prints what the screen said.
        for (int i = 0; i < 3; i++) {
            assertTrue(run.step(i).getText(), run.step(i).getText().contains("error: 无许可：许可分组 PRO_ISR 未授权。"));
        }
        // the licence check closes the scheme screen before its rule dialog opens
        assertTrue(run.step(6).getText().contains("error: 无许可"));
        assertTrue(run.step(6).getValue(FormView.class).getShownForms().isEmpty());
        assertEquals("COMPLETED", String.valueOf(run.step(3).getValue(TaskInfo.class).getStatus()));
        // The indexes below depend on the shown order: 0 the payable, 2 a payment, 3 the settle
        // record, 4 the log.
        List<Object> shown = run.step(3).getShown();
        assertEquals("settled", ((DynamicObject) shown.get(0)).getString("settlestatus"));
        assertEquals(30, ((DynamicObject) shown.get(2)).getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt").intValue());
        DynamicObject record = (DynamicObject) shown.get(3);
        // The record settles 300 in all, and its first entry takes 250 from PAY-201, the earliest
        // payment. The other 50 comes from a later one.
        assertEquals("rpamatch 300 PAY-201 250", record.getString("settletype") + " " + record.getBigDecimal("totalsettleamt").intValue()
                + " " + record.getDynamicObjectCollection("entry").get(0).getString("billnum") + " "
                + record.getDynamicObjectCollection("entry").get(0).getBigDecimal("settleamt").intValue());
        DynamicObject log = (DynamicObject) shown.get(4);
        // The log must come from a scheduled run, not a manual one, in state 2 and successful. It
        // counts one main bill, two assist bills and one record.
        assertEquals("false 2 true 1 2 1", log.getBoolean("ismanual") + " " + log.getString("executestate") + " "
                + log.getBoolean("issuccess") + " " + log.getInt("maincount") + " " + log.getInt("asstcount") + " " + log.getInt("settlerecordcount"));

        // RPA-702 has no valid rule row, and the save refuses it with a FatalError.
        assertTrue(run.step(4).getText().contains("RPA-702 (id 702): FatalError: 结算执行规则分录无有效数据。"));
        assertTrue(run.step(5).getText().contains("id 712: Error: 方案编码：RPA-701，执行状态为执行中的数据才允许中止执行。"));
        List<Object> logs = run.step(5).getShown();
        // The first log has been stopped: isstop is 1 and its state moves to 0. The second, in
        // state 2, is left as it was.
        assertEquals("0 1", ((DynamicObject) logs.get(0)).getString("executestate") + " " + ((DynamicObject) logs.get(0)).getString("isstop"));
        assertEquals("2 0", ((DynamicObject) logs.get(1)).getString("executestate") + " " + ((DynamicObject) logs.get(1)).getString("isstop"));
    }

    /** A rule whose main basic condition is empty and whose assist condition has no rows is saved. */
    @Test
    public void ruleWithoutBasicConditionsIsSaved() throws Exception {
        // An empty mainfilter_tag and an assist filter whose filterRow list is empty must both
        // pass the save.
        RunResult run = Runner.runText("{\"user\": 10, \"org\": 100, \"data\": {"
                + "\"bos_org\": [ {\"id\": 100, \"number\": \"ORG-100\", \"name\": \"华东公司\"} ],"
                + "\"ap_rpa_settlescheme\": [ {\"id\": 703, \"number\": \"RPA-703\", \"name\": \"无基本条件\","
                + " \"orgentry\": [ {\"id\": 7031, \"org\": 100} ], \"ruleentry\": [ {\"id\": 7035, \"settlerelation\": \"aparsettle\","
                + " \"mainbill\": \"ap_finapbill\", \"asstbill\": \"ar_finarbill\", \"mainfilter_tag\": \"\","
                + " \"asstfilter_tag\": \"{\\\"filterCondition\\\": {\\\"filterRow\\\": []}}\"} ]} ]},"
                + "\"steps\": [ {\"operate\": \"save\", \"entity\": \"ap_rpa_settlescheme\", \"ids\": [703]} ]}");
        assertTrue(run.step(0).getText(), run.step(0).getText().contains("passed: RPA-703 (id 703)"));
    }
}
