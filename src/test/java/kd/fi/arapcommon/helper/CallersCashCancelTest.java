/*
 * Runs one cash-cancel scenario and reads the shown objects of several steps. Steps 3 and 5 are
 * cancels in the open period, step 7 comes after the close, step 8 is the refused batch, step 9
 * cancels the remaining payment, and steps 10 and 11 cancel the AR receipt twice. bill and records
 * turn the shown objects into short strings so each assertion compares one line of text.
 */
package kd.fi.arapcommon.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The cash application's cancel of payments and receipts (scenario callers/cash-cancel-unsettle.json):
 * settle records are deleted in the open period, in part where the record holds other payments, and
 * reversed by red records after the month-end close; a batch mixing a reversed and an open payment of one
 * record is refused; cancelling an AR record's last receipt removes the record, so a second cancel unsettles nothing.
 */
public class CallersCashCancelTest {

    @Test
    public void cancelDeletesInOpenPeriodAndReversesAfterClose() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/callers/cash-cancel-unsettle.json"));

        List<Object> open = run.step(3).getShown();
        assertEquals("AP-601 unsettle 200", bill(open, "AP-601"));
        assertEquals("AP-602 partsettle 180", bill(open, "AP-602"));
        // Each record prints as its bill number and total, then payment number:amount for every
        // entry, in shown order.
        assertEquals("[AP-602 120 PAY-613:120, AP-603 250 PAY-614:100 PAY-615:150]", records(open));
        assertEquals("AR-621 partsettle 200", bill(run.step(5).getShown(), "AR-621"));
        assertEquals("[AR-621 100 REC-632:100]", records(run.step(5).getShown()));

        List<Object> closed = run.step(7).getShown();
        assertEquals("AP-602 unsettle 300", bill(closed, "AP-602"));
        assertEquals("AP-603 partsettle 100", bill(closed, "AP-603"));
        // After the close the earlier records stay, and red records with negative amounts are
        // added after them.
        assertEquals("[AP-602 120 PAY-613:120, AP-603 250 PAY-614:100 PAY-615:150, red -120 PAY-613:-120, red -100 PAY-614:-100]",
                records(closed));

        assertTrue(run.step(8).getText(), run.step(8).getText().contains("既存在被红冲过的单据，又存在需要反结算的数据"));
        List<Object> last = run.step(9).getShown();
        assertEquals("AP-603 unsettle 250", bill(last, "AP-603"));
        // Taken by position, so this relies on the record being the fourth shown object of step 9.
        DynamicObject ap603Record = (DynamicObject) last.get(3);
        assertTrue(ap603Record.getBoolean("hadwrittenoff"));
        assertTrue(records(last), records(last).endsWith("red -150 PAY-615:-150]"));

        List<Object> arOpen = run.step(10).getShown();
        assertEquals("AR-621 unsettle 300", bill(arOpen, "AR-621"));
        assertEquals("[]", records(arOpen));
        // The second cancel leaves AR-621 as step 10 left it.
        assertEquals("AR-621 unsettle 300", bill(run.step(11).getShown(), "AR-621"));
    }

    /**
     * Gives "billno status unsettled" for the first shown bill with that number, truncating the
     * amount by intValue; it gives null when none matches, so the assertEquals then fails on null.
     */
    private static String bill(List<Object> shown, String billno) {
        for (Object o : shown) {
            DynamicObject bill = (DynamicObject) o;
            if (billno.equals(bill.getString("billno"))) {
                return billno + " " + bill.getString("settlestatus") + " " + bill.getBigDecimal("unsettleamount").intValue();
            }
        }
        return null;
    }

    private static String records(List<Object> shown) {
        List<String> texts = new ArrayList<>();
        for (Object o : shown) {
            DynamicObject record = (DynamicObject) o;
            // Bills share the shown list, so only objects whose entity name ends with
            // _settlerecord are printed; with none the result is "[]".
            if (!record.getDynamicObjectType().getName().endsWith("_settlerecord")) {
                continue;
            }
            // A written-off record is labelled red in place of its bill number.
            StringBuilder text = new StringBuilder(record.getBoolean("iswrittenoff") ? "red" : record.getString("billno"));
            text.append(' ').append(record.getBigDecimal("totalsettleamt").intValue());
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                text.append(' ').append(entry.getString("billnum")).append(':').append(entry.getBigDecimal("settleamt").intValue());
            }
            texts.add(text.toString());
        }
        return texts.toString();
    }
}
