/*
 * Runs the settle import scenarios through Runner and checks each step's report text, shown
 * objects or error. Some tests read a scenario file with fastjson, edit its data or steps, and run
 * the edited JSON with runText, so each case changes one thing against the same base data.
 */
package kd.fi.arapcommon.impt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The settle imports: settle schemes (ArApSettleSchemeImport, scenario settle/settle-scheme-import.json) and
 * settle rows (BaseSettleImportPlugin through the AP stand-in, settle/settle-import.json), whose records are
 * then settled once (ImportSettleValidator) and re-checked on save (ImportSettleSaveValidator); the AR settle
 * import (settle/ar-settle-import.json) the same way.
 */
public class SettleImportTest {

    @Test
    public void schemeRowsWithoutNameRelationOrOrgAreRefused() throws Exception {
        // Step 0's text is the import report: each refused row appears as "row N: failed -
        // message", followed by a count of rows and failures.
        String text = Runner.run(Path.of("scenarios/settle/settle-scheme-import.json")).step(0).getText();
        assertTrue(text, text.contains("row 2: failed - 请输入【方案名称】字段。"));
        assertTrue(text, text.contains("row 3: failed - 【结算关系】不存在：“recsettle”。"));
        assertTrue(text, text.contains("row 4: failed - “结算组织”数据不存在：编码“ORG-900”"));
        assertTrue(text, text.contains("4 rows, 3 failed"));
    }

    @Test
    public void settleRowsAreCheckedSavedAndSettledOnce() throws Exception {
        // Step 0 imports the rows, step 1 settles them, step 2 settles an already settled record
        // again and step 3 settles a record whose payable cannot be found.
        RunResult run = Runner.run(Path.of("scenarios/settle/settle-import.json"));
        String imported = run.step(0).getText();
        assertTrue(imported, imported.contains("row 3: failed - 单据编号AP-113的单据状态不为已审核，不允许导入。"));
        assertTrue(imported, imported.contains("row 4: failed - 应付付款结算结算关系下，主方本次结算金额超过单据可结算金额，请修改。"));
        // A null error means the settle step as a whole did not fail, even though some records can
        // still be refused.
        assertNull(run.step(1).getError());
        // Each shown object becomes one line whose format depends on its entity: import records
        // give bill number and settle result, settle records give settle type and amount, bills
        // give bill number and settle status.
        List<String> shown = new ArrayList<>();
        for (Object o : run.step(1).getShown()) {
            DynamicObject bill = (DynamicObject) o;
            String entity = bill.getDataEntityType().getName();
            shown.add("ap_settleimport".equals(entity) ? bill.getString("billno") + " " + bill.getString("settleresult")
                : "ap_settlerecord".equals(entity) ? bill.getString("settletype") + " " + bill.getBigDecimal("totalsettleamt").setScale(2)
                : bill.getString("billno") + " " + bill.getString("settlestatus"));
        }
        // List.equals compares by position, so this also fixes the order in which step 1 shows its
        // objects; setScale(2) has no rounding mode and would throw on an amount with more than
        // two decimals.
        assertEquals(List.of("SI-001 1", "SI-002 1", "AP-111 partsettle", "AP-112 settled", "PAY-211 settled",
            "PAY-212 partsettle", "import 200.00", "import 250.00"), shown);
        assertTrue(run.step(2).getText().contains("Error: 导入结算编号SI-001：结算结果为未结算或失败才可以结算。"));
        assertTrue(run.step(3).getText().contains("SI-009 (id 901): Error: 结算组织ORG-100下不存在单据编号AP-199的财务应付单。"));
    }

    @Test
    public void aPaymentRowOverItsOwnUnsettledAmountIsRefused() throws Exception {
        JSONObject scenario = JSON.parseObject(Files.readString(Path.of("scenarios/settle/settle-import.json")));
        // PAY-212 has 100 unsettled: PAY-211's spare amount does not cover the 150 settled against it
        scenario.getJSONObject("data").getJSONArray("cas_paybill").getJSONObject(1).getJSONArray("entry")
            .getJSONObject(0).put("e_unsettledamt", 100);
        // The entry amounts 50 and 150 add up to the row's total of 200, so the row is refused
        // only by PAY-212's own limit.
        JSONObject step = scenario.getJSONArray("steps").getJSONObject(0);
        step.put("rows", JSON.parseArray("[{\"billno\": \"SI-005\", \"batchnumber\": \"B-005\", \"org\": {\"number\": \"ORG-100\"},"
            + " \"settlerelation\": \"appaysettle\", \"mainbillnum\": \"AP-111\", \"totalsettleamt\": 200,"
            + " \"entry\": [{\"billnum\": \"PAY-211\", \"settleamt\": 50}, {\"billnum\": \"PAY-212\", \"settleamt\": 150}]}]"));
        // Replacing the steps with this one import keeps the settle steps from running.
        scenario.put("steps", List.of(step));

        String imported = Runner.runText(scenario.toJSONString()).step(0).getText();
        assertTrue(imported, imported.contains("row 1: failed - 主方单据编号AP-111：应付付款结算结算关系下，辅方本次结算金额超过单据可结算金额，请修改。"));
    }

    @Test
    public void aRecordWhosePayableIsGoneIsNotSettled() throws Exception {
        JSONObject scenario = JSON.parseObject(Files.readString(Path.of("scenarios/settle/settle-import.json")));
        // The only step settles record 901 straight from the scenario data, with no import before
        // it.
        scenario.put("steps", JSON.parseArray("[{\"operate\": \"settle\", \"entity\": \"ap_settleimport\", \"ids\": [901]}]"));

        String settled = Runner.runText(scenario.toJSONString()).step(0).getText();
        assertTrue(settled, settled.contains("SI-009 (id 901): Error: 导入结算编号SI-009：主方往来户与导入时不一致，请检查。"));
    }

    @Test
    public void aRecordWhosePaymentIsNotPaidDoesNotStopTheOthers() throws Exception {
        JSONObject scenario = JSON.parseObject(Files.readString(Path.of("scenarios/settle/settle-import.json")));
        // Index 1 is PAY-212, whose status is changed; the scenario's import records are replaced
        // by SI-011 on PAY-211 and SI-012 on PAY-212.
        scenario.getJSONObject("data").getJSONArray("cas_paybill").getJSONObject(1).put("billstatus", "C");
        scenario.getJSONObject("data").put("ap_settleimport", JSON.parseArray("[{\"id\": 911, \"billno\": \"SI-011\","
            + " \"org\": 100, \"settlerelation\": \"appaysettle\", \"billentity\": \"ap_finapbill\", \"mainbillid\": 111,"
            + " \"mainbillnum\": \"AP-111\", \"mainasstactid\": 2001, \"totalsettleamt\": 120, \"entry\": [{\"e_billentity\":"
            + " \"cas_paybill\", \"billid\": 211, \"billnum\": \"PAY-211\", \"asstactid\": 2001, \"settleamt\": 120}]},"
            + " {\"id\": 912, \"billno\": \"SI-012\", \"org\": 100, \"settlerelation\": \"appaysettle\", \"billentity\":"
            + " \"ap_finapbill\", \"mainbillid\": 112, \"mainbillnum\": \"AP-112\", \"mainasstactid\": 2001, \"totalsettleamt\": 150,"
            + " \"entry\": [{\"e_billentity\": \"cas_paybill\", \"billid\": 212, \"billnum\": \"PAY-212\", \"asstactid\": 2001, \"settleamt\": 150}]}]"));
        // The show option loads AP-111, SI-011's main bill, after the settle, so its unsettled
        // amount tells whether SI-011 went through while SI-012 was refused.
        scenario.put("steps", JSON.parseArray("[{\"operate\": \"settle\", \"entity\": \"ap_settleimport\", \"ids\": [911, 912],"
            + " \"show\": {\"entity\": \"ap_finapbill\", \"filter\": \"id = 111\", \"fields\": [\"unsettleamount\"]}}]"));

        RunResult run = Runner.runText(scenario.toJSONString());
        assertNull(run.step(0).getError());
        // intValue drops any fraction, so only the whole amount is compared.
        assertEquals(180, ((DynamicObject) run.step(0).getShown().get(0)).getBigDecimal("unsettleamount").intValue());
    }

    @Test
    public void arSettleRowsAreCheckedAndSettled() throws Exception {
        // Step 0 imports the AR settle rows and step 1 settles them, showing four objects.
        RunResult run = Runner.run(Path.of("scenarios/settle/ar-settle-import.json"));
        String imported = run.step(0).getText();
        assertTrue(imported, imported.contains("row 2: failed - 结算关系不存在，不允许导入。"));
        assertTrue(imported, imported.contains("row 3: failed - 结算组织ORG-100下不存在单据编号REC-499的收款单。"));
        // Index 1 of the shown list is the bill expected to be partly settled with 50 left.
        DynamicObject bill = (DynamicObject) run.step(1).getShown().get(1);
        assertEquals("partsettle 50.00", bill.getString("settlestatus") + " " + bill.getBigDecimal("unsettleamount").setScale(2));
        assertEquals(4, run.step(1).getShown().size());
    }
}
