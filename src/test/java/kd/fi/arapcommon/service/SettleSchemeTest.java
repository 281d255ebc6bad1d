package kd.fi.arapcommon.service;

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
 * AP settle schemes (scenario settle/settle-scheme.json): the edit screen is refused by the licence check,
 * the execute validator refuses a match field of the other entry kind, the scheme run settles AP-101 against
 * the supplier's two payments in one record and logs it, and a scheme without rules is not saved.
 */
public class SettleSchemeTest {

    @Test
    public void licenceRefusalSchemeRunAndChecks() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/settle-scheme.json"));
        // Step 0 opens the edit screen, and the licence check refuses it.
        assertTrue(run.step(0).getText(), run.step(0).getText().contains("error: 无许可"));
        // the licence check closes the scheme screen before its rule dialog opens
        assertTrue(run.step(3).getText().contains("error: 无许可"));
        assertTrue(run.step(3).getValue(FormView.class).getShownForms().isEmpty());

        // One execute step checks several schemes. SCH-601 passes, and SCH-602 is refused for a
        // plan due date match field of the other entry kind.
        String exec = run.step(1).getText();
        assertTrue(exec, exec.contains("passed: SCH-601 (id 601)"));
        assertTrue(exec, exec.contains("SCH-602 (id 602): FatalError: 结算方案按计划到期日匹配第1个结算执行规则主方单据配置的匹配条件第1行"));
        List<Object> shown = run.step(1).getShown();
        DynamicObject bill = (DynamicObject) shown.get(0);
        assertEquals("settled", bill.getString("settlestatus"));
        assertEquals(30, ((DynamicObject) shown.get(1)).getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt").intValue());
        // Both payments are settled in this one record, which totals 300.
        DynamicObject record = (DynamicObject) shown.get(3);
        assertEquals("match 300", record.getString("settletype") + " " + record.getBigDecimal("totalsettleamt").intValue());
        DynamicObject log = (DynamicObject) shown.get(4);
        // This log keeps its counts on an entryentity row, not on the header as the RPA log does.
        DynamicObject logRow = log.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("done 1 2 1", log.getString("executestatus") + " " + logRow.getInt("maincount") + " "
                + logRow.getInt("asstcount") + " " + logRow.getInt("settlerecordcount"));

        // SCH-603 has no valid rule row. Here the message kind is Error, whereas the RPA save
        // gives FatalError.
        assertTrue(run.step(2).getText().contains("SCH-603 (id 603): Error: 结算执行规则分录无有效数据。"));
    }

    /** settle/settle-scheme-rules.json: both rule dialogs, opened as the scheme screens open them. */
    @Test
    public void ruleDialogsReturnNewAndChangedRules() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/settle-scheme-rules.json"));
        Map<?, ?> added = (Map<?, ?>) run.step(0).getValue(FormView.class).getReturnData();
        // The new rule takes payment bills as the assist side with paydate as their date source,
        // and matches on the detail entry's corebillno.
        assertEquals("appaysettle cas_paybill paydate", added.get("settlerelation") + " " + added.get("asstbill") + " " + added.get("asstdatesrc"));
        assertTrue(String.valueOf(added.get("matchfieldinfo")).contains("\"mainfield\":\"detailentry.corebillno\""));

        // The mixed-entry tip is only a warning. The changed rule is still returned, and its match
        // fields no longer hold detailentry.
        assertTrue(run.step(1).getText().contains("tip: 主方和辅方匹配字段中同时存在物料分录和计划分录字段，请检查。"));
        Map<?, ?> changed = (Map<?, ?>) run.step(1).getValue(FormView.class).getReturnData();
        assertEquals("2 duedate bizdate", changed.get("timeorder") + " " + changed.get("maindatesrc") + " " + changed.get("asstdatesrc"));
        assertTrue(String.valueOf(changed.get("matchfieldinfo")).startsWith("[{") && !String.valueOf(changed.get("matchfieldinfo")).contains("detailentry"));

        // When the match relation is not "=", the split sign is required. After the error the
        // returned rule carries splitsign "," with relation 1.
        assertTrue(run.step(2).getText().contains("error: 当匹配关系不是”=“时，拆分符为必填项。"));
        Map<?, ?> rpaAdded = (Map<?, ?>) run.step(2).getValue(FormView.class).getReturnData();
        assertTrue(String.valueOf(rpaAdded.get("matchfieldinfo")).contains("\"splitsign\":\",\",\"isnullmatch\":false,\"matchrelation\":\"1\""));
        Map<?, ?> rpaChanged = (Map<?, ?>) run.step(3).getValue(FormView.class).getReturnData();
        assertEquals("1", rpaChanged.get("asstactmatch"));
        // The changed RPA rule's main filter must hold a condition on duedate.
        assertTrue(String.valueOf(rpaChanged.get("mainfilter_tag")).contains("\"compareType\":\"63\",\"fieldName\":\"duedate\""));
    }

    /**
     * Saving AP schemes whose rule settles payables against receivables (aparsettle) while org 100 settles payables
     * by detail rows and receivables by plan rows: the receivable's date source is checked against the receivable
     * model, and SCH-604's blank org row is skipped.
     */
    @Test
    public void receivableDateSourceCheckedAgainstTheReceivableModel() throws Exception {
        // This fragment is shared by both schemes; only the receivable's date source differs after
        // it.
        String rule = "\"settlerelation\": \"aparsettle\", \"maindatesrc\": \"bizdate\", \"asstdatesrc\": ";
        // SCH-604's plan due date fits org 100's plan model for receivables. SCH-605's detail
        // creation time does not, and SCH-604's org row 6041 has no org.
        RunResult run = Runner.runText("{\"user\": 10, \"org\": 100, \"data\": {"
                + "\"bos_org\": [ {\"id\": 100, \"number\": \"ORG-100\", \"name\": \"华东公司\"} ],"
                + "\"standin_param\": [ {\"app\": \"ap\", \"org\": 100, \"paramkey\": \"ap_003\", \"paramvalue\": \"1\"},"
                + " {\"app\": \"ar\", \"org\": 100, \"paramkey\": \"ar_003\", \"paramvalue\": \"2\"} ],"
                + "\"ap_settlescheme\": ["
                + " {\"id\": 604, \"number\": \"SCH-604\", \"name\": \"按计划到期日\", \"orgentry\": [ {\"id\": 6041}, {\"id\": 6042, \"org\": 100} ],"
                + " \"ruleentry\": [ {\"id\": 6045, " + rule + "\"planentity.planduedate\"} ]},"
                + " {\"id\": 605, \"number\": \"SCH-605\", \"name\": \"按明细创建时间\", \"orgentry\": [ {\"id\": 6051, \"org\": 100} ],"
                + " \"ruleentry\": [ {\"id\": 6055, " + rule + "\"entry.e_createtime\"} ]} ]},"
                + "\"steps\": [ {\"operate\": \"save\", \"entity\": \"ap_settlescheme\", \"ids\": [604, 605]} ]}");
        String text = run.step(0).getText();
        assertTrue(text, text.contains("passed: SCH-604 (id 604)"));
        // Only SCH-605 is refused; the blank org row of SCH-604 must not make it fail.
        assertTrue(text, text.contains("SCH-605 (id 605): Error: 结算执行规则分录存在与适用组织.结算模型不符的字段，请检查。"));
    }
}
