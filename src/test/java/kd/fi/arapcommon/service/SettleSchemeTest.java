package kd.fi.arapcommon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * AP settle schemes (scenario settle/settle-scheme.json): the edit screen is refused by the licence check,
 * the execute validator refuses a match field of the other entry kind, the scheme run settles AP-101 against
 * the supplier's two payments in one record and logs it, and a scheme without rules is not saved.
 */
public class SettleSchemeTest {

    @Test
    public void licenceRefusalSchemeRunAndChecks() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/settle-scheme.json"));
        assertTrue(run.step(0).getText(), run.step(0).getText().contains("error: 无许可"));
        // the rule dialog opens only from the scheme screen, which the licence check closes first
        assertTrue(run.step(3).getText().contains("error: 无许可"));
        assertTrue(run.step(3).getValue(FormView.class).getShownForms().isEmpty());

        String exec = run.step(1).getText();
        assertTrue(exec, exec.contains("passed: SCH-601 (id 601)"));
        assertTrue(exec, exec.contains("SCH-602 (id 602): FatalError: 结算方案按计划到期日匹配第1个结算执行规则主方单据配置的匹配条件第1行"));
        List<Object> shown = run.step(1).getShown();
        DynamicObject bill = (DynamicObject) shown.get(0);
        assertEquals("settled", bill.getString("settlestatus"));
        assertEquals(30, ((DynamicObject) shown.get(1)).getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt").intValue());
        DynamicObject record = (DynamicObject) shown.get(3);
        assertEquals("match 300", record.getString("settletype") + " " + record.getBigDecimal("totalsettleamt").intValue());
        DynamicObject log = (DynamicObject) shown.get(4);
        DynamicObject logRow = log.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("done 1 2 1", log.getString("executestatus") + " " + logRow.getInt("maincount") + " "
                + logRow.getInt("asstcount") + " " + logRow.getInt("settlerecordcount"));

        assertTrue(run.step(2).getText().contains("SCH-603 (id 603): Error: 结算执行规则分录无有效数据。"));
    }
}
