/*
 * Runs the unaudit scenario twice: once as written, and once with a permission entry spliced into
 * its JSON text. After each run it reads the stored bills and freeze logs back. The states helper
 * loads a bill by id and returns its bill status, head freeze state and each row's freeze state as
 * one space-separated string, so one assertion covers status and freeze together.
 */
package kd.fi.arapcommon.service.freeze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Unaudit of frozen AP finance bills and payment applications (scenario freeze/unaudit-unfreeze.json):
 * BillUnAuditUnFreezeOpBase unfreezes them and logs it where ap_010 allows, and refuses otherwise.
 */
public class UnAuditUnFreezeTest {

    /**
     * Shared by both tests; the second reads it as raw text.
     */
    private static final Path SCENARIO = Path.of("scenarios/freeze/unaudit-unfreeze.json");

    @Test
    public void unauditUnfreezesWhereTheParameterAllows() throws Exception {
        RunResult run = Runner.run(SCENARIO);
        // AP-032 is refused, so it keeps status C and its partial freeze.
        assertTrue(run.getText(), run.getText().contains("AP-032 (id 32): Error: 请先解冻再反审核。"));
        // AP-031 returns to status A with its head and every plan row unfrozen.
        assertEquals("A unfreeze unfreeze unfreeze", states(31, "ap_finapbill", "planentity"));
        assertEquals("C partfreeze allfreeze unfreeze", states(32, "ap_finapbill", "planentity"));
        assertEquals("A unfreeze unfreeze unfreeze", states(41, "ap_payapply", "entry"));
        DynamicObject[] logs = BusinessDataServiceHelper.load("ap_freezelog", "billno,optype,freezereason",
                new QFilter[0], "id");
        // Exactly three logs are expected, and the first, by id, is AP-031's automatic unfreeze.
        assertEquals(3, logs.length);
        assertEquals("AP-031 auto 反审核自动解冻", logs[0].getString("billno") + " " + logs[0].getString("optype")
                + " " + logs[0].getString("freezereason"));
    }

    @Test
    public void unauditIsRefusedWithoutTheUnfreezePermission() throws Exception {
        // The replace inserts a standin_perm array just before the standin_param key, granting
        // user 10 only view in org 100, so the unfreeze permission is missing. If that key were
        // absent, the text would run unchanged.
        String text = Files.readString(SCENARIO).replace("\"standin_param\"",
                "\"standin_perm\": [ {\"user\": 10, \"org\": 100, \"app\": \"ap\", \"entity\": \"ap_finapbill\","
                        + " \"permitem\": \"view\"} ],\n    \"standin_param\"");
        // runText runs the edited JSON directly, without a file.
        RunResult run = Runner.runText(text);
        assertTrue(run.getText(), run.getText().contains("AP-031 (id 31): Error: 您没有业务对象“财务应付单”的“解冻”操作的功能权限"));
        // Once refused, AP-031 stays at status C with its head and all rows frozen.
        assertEquals("C allfreeze allfreeze allfreeze", states(31, "ap_finapbill", "planentity"));
    }

    /** The bill's status, head freeze state and row freeze states as stored. */
    private static String states(long id, String entity, String entry) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entity);
        StringBuilder s = new StringBuilder(bill.getString("billstatus") + " " + bill.getString("freezestate"));
        // Row states are appended in entry order.
        for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
            s.append(' ').append(row.getString("e_freezestate"));
        }
        return s.toString();
    }
}
