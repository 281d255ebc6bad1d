/*
 * Runs the AP and AR settle console scenarios, one per test, and reads step 0's view, messages and
 * shown objects. The AP test checks the supplier tree, the messages in order, and the bills and
 * record shown after the settle. The AR test checks the success text and the first bill shown.
 */
package kd.fi.arapcommon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.ViewMessage;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The AP settle console (scenario settle/settle-console.json): the supplier tree, the query dialog's filter
 * narrowing the payables to AP-101, and the settle of the chosen rows through the manual pay settle service;
 * the AR console (settle/ar-settle-console.json) the same way with receivables and receipts.
 */
public class SettleConsoleTest {

    @Test
    public void theQueriedPayableIsSettledFromTheConsole() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/settle-console.json"));
        // Step 0 must finish without error before its view is read.
        assertNull(run.step(0).getError());
        FormView view = run.step(0).getValue(FormView.class);
        List<String> messages = new ArrayList<>();
        // Each message becomes kind and text joined by ": ". The list is compared in order, so
        // both tips must come before the success message reporting one record.
        for (ViewMessage m : view.getMessages()) {
            messages.add(m.getKind() + ": " + m.getText());
        }
        assertEquals(List.of("tip: 请先选择主方和辅方需要执行结算的数据。", "tip: 输入的本次结算金额不能超过允许结算金额。",
            "success: 本次结算完成，共生成1条结算记录。"), messages);
        // The first root node and its first child each show a count of 1.
        TreeNode root = ((TreeView) view.getControl("treeview")).getNodes().get(0);
        assertEquals("供应商(1) 明达材料(1)", root.getText() + " " + root.getChildren().get(0).getText());
        List<String> shown = new ArrayList<>();
        for (Object o : run.step(0).getShown()) {
            DynamicObject bill = (DynamicObject) o;
            // Settle records are told apart by the entity name ap_settlerecord. setScale(2) with
            // no rounding mode throws ArithmeticException above two decimals, and prints 300 as
            // 300.00.
            shown.add(bill.getDataEntityType().getName().equals("ap_settlerecord")
                ? "record " + bill.getBigDecimal("totalsettleamt").setScale(2)
                : bill.getString("billno") + " " + bill.getString("settlestatus"));
        }
        // AP-101 and PAY-201 are fully settled, PAY-202 partly settled and AP-102 untouched,
        // followed by one record of 300.
        assertEquals(List.of("AP-101 settled", "AP-102 unsettle", "PAY-201 settled", "PAY-202 partsettle", "record 300.00"),
            shown);
    }

    @Test
    public void theArConsoleCountsItsOwnRecords() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/ar-settle-console.json"));
        assertTrue(run.step(0).getText(), run.step(0).getText().contains("success: 本次结算完成，共生成1条结算记录。"));
        // The first shown object must be a bill, and AR-301 ends settled.
        DynamicObject bill = (DynamicObject) run.step(0).getShown().get(0);
        assertEquals("AR-301 settled", bill.getString("billno") + " " + bill.getString("settlestatus"));
    }
}
