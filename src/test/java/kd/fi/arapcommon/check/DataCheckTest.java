/*
 * Replays the health-check and data-check scenarios through Runner, then reloads the stored check
 * records by id and asserts on their statuses, entry rows and messages. The first test also reads
 * each step's output text, so it relies on the step order in its scenario file. column flattens
 * one field of an entry collection so that row order and content compare in a single assertion.
 */
package kd.fi.arapcommon.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The data checks run from their lists through the check condition dialog: the health check
 * (DataCheckTask, scenario checks-journals/health-check.json) and the data check result
 * (DataCheckExecTask, scenario checks-journals/data-check.json).
 */
public class DataCheckTest {

    @Test
    public void healthCheckListsTheBillsWithoutAVoucher() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/checks-journals/health-check.json"));
        DynamicObject check = BusinessDataServiceHelper.loadSingle(81L, "ap_healthcheck");
        // The two status fields are joined with a space so one assertion reports both on failure:
        // record 81 ran to completion but found abnormal bills.
        assertEquals("success abnormal", check.getString("executestatus") + " " + check.getString("checkstatus"));
        // AP-091 has one voucher, AP-093 two, AP-092 none; AP-094 is of org 200, AP-095 not audited.
        assertEquals(List.of("AP-092", "AP-093"), column(check, "entry", "e_billno"));
        // The detail ends with a sentence counting 2 bills, matching the two rows listed just
        // above.
        assertTrue(check.getString("detail").endsWith("已存在2张未生成凭证或重复生成凭证的财务应付单。"));
        DynamicObject noPlugin = BusinessDataServiceHelper.loadSingle(82L, "ap_healthcheck");
        assertEquals("fail 未找到巡查插件。", noPlugin.getString("executestatus") + " " + noPlugin.getString("detail"));
        // Steps are read by position: step 0 opens a bill list and step 1 ends with a tip that no
        // related bills were found.
        assertTrue(run.step(0).getText().contains("showed form bos_list"));
        assertTrue(run.step(1).getText().contains("tip: 未找到相关关联的单据。"));
    }

    @Test
    public void dataCheckResultRecordsTheAbnormalPaymentApplications() throws Exception {
        Runner.run(Path.of("scenarios/checks-journals/data-check.json"));
        DynamicObject result = BusinessDataServiceHelper.loadSingle(71L, "ap_datacheckresult");
        // The item without a service fails, so the whole result does.
        assertEquals("fail abnormal", result.getString("execstatus") + " " + result.getString("checkresult"));
        // Entry row 0 counts 3 bills, but only the two listed in its subentry rows are recorded as
        // abnormal.
        DynamicObject amounts = result.getDynamicObjectCollection("entry").get(0);
        assertEquals(3, amounts.getInt("e_billcount"));
        assertEquals(List.of("PA-032", "PA-033"), column(amounts, "subentry", "s_billno"));
        DynamicObject noService = result.getDynamicObjectCollection("entry").get(1);
        assertEquals("fail", noService.getString("e_execstatus"));
        assertTrue(noService.getString("e_exception").contains("no data check service configured"));
    }

    /**
     * Returns the field's values in the collection's order; an empty entry gives an empty list.
     */
    private static List<String> column(DynamicObject owner, String entry, String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : owner.getDynamicObjectCollection(entry)) {
            values.add(row.getString(field));
        }
        return values;
    }
}
