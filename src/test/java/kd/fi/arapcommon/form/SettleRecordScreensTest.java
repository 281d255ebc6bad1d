/*
 * Runs one settle-record scenario and checks each step's printed text and the objects it shows.
 * Step 0 is the list, which unsettles one record and refuses delete. Step 1 is the form, which
 * refuses audit and unsettles the other record. Step 2 is the settle-date dialog and step 3 the
 * org check. Shown objects are read by position, with the bill at index 0.
 */
package kd.fi.arapcommon.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The settle record list and form (SettleRecordBaseList, SettleRecordEdit) and the settle-date dialog
 * (UpdateSettleDatePlugin), scenario settle/settle-records.json.
 */
public class SettleRecordScreensTest {

    @Test
    public void unsettleFromListAndFormRefusedOperationsAndTheSettleDateDialog() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/settle-records.json"));
        // the list unsettles record 302 (plan row 2) and refuses to delete 301
        String list = run.step(0).getText();
        assertTrue(list, list.contains("unsettle: success"));
        assertTrue(list, list.contains("delete: failed") && list.contains("tip: 结算记录不允许执行该操作"));
        DynamicObject bill = (DynamicObject) run.step(0).getShown().get(0);
        // Status, settled and unsettled amounts are joined at scale 2, so 100 settled and 200 open
        // reads "partsettle 100.00 200.00".
        assertEquals("partsettle 100.00 200.00", bill.getString("settlestatus") + " "
                + bill.getBigDecimal("settleamount").setScale(2) + " " + bill.getBigDecimal("unsettleamount").setScale(2));
        // Pins exactly three shown objects, so an extra or missing saved object fails here.
        assertEquals(3, run.step(0).getShown().size());

        // the form refuses audit, then unsettles 301: nothing settled is left
        String form = run.step(1).getText();
        assertTrue(form, form.contains("audit: failed") && form.contains("unsettle: success"));
        bill = (DynamicObject) run.step(1).getShown().get(0);
        assertEquals("unsettle", bill.getString("settlestatus"));
        DynamicObject pay = (DynamicObject) run.step(1).getShown().get(1);
        // intValue drops any fraction, so only the whole part of the payment's first entry is
        // compared.
        assertEquals(250, pay.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt").intValue());
        assertEquals(2, run.step(1).getShown().size());

        String dialog = run.step(2).getText();
        assertTrue(dialog, dialog.contains("tip: 结算日期应大于等于结算双方单据记账或业务日期。"));
        // The dialog returns both dates to its parent, printed as yyyy-MM-dd.
        assertTrue(dialog, dialog.contains("returned to parent: {currentdate=2024-03-01, newdate=2024-03-25}"));
        assertTrue(run.step(3).getText().contains("tip: 结算组织未进行“结束初始化”。"));
    }
}
