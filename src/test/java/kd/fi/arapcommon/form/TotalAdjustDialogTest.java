/*
 * Runs the total-adjust scenario and reads the views of steps 0 and 1. The first must close with
 * its amounts nested under "resultMap" in the return data. The second must stay open with its tip
 * and return nothing. tips gathers the view's message texts in their shown order.
 */
package kd.fi.arapcommon.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.ViewMessage;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The total-adjust dialog (scenario totaladjust.json): OK returns the derived amount and tax to the parent
 * and closes; a broken amount rule shows its tip and keeps the dialog open.
 */
public class TotalAdjustDialogTest {

    @Test
    public void okReturnsDerivedAmountsOrShowsTheRuleTip() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/totaladjust.json"));

        FormView penalty = run.step(0).getValue(FormView.class);
        assertNull(run.step(0).getError());
        assertTrue(penalty.isClosed());
        // The return data is a map whose "resultMap" entry holds the amounts, so a change in that
        // nesting breaks these casts.
        Map<?, ?> result = (Map<?, ?>) ((Map<?, ?>) penalty.getReturnData()).get("resultMap");
        // compareTo instead of equals lets -100 and -100.00 match whatever the scale.
        assertEquals(0, new BigDecimal("-100").compareTo((BigDecimal) result.get("adjusttotalamt")));
        assertEquals(0, new BigDecimal("-13").compareTo((BigDecimal) result.get("adjusttotaltaxamt")));
        assertEquals("buckle", result.get("adjusttype"));

        FormView overdue = run.step(1).getValue(FormView.class);
        assertNull(run.step(1).getError());
        // Comparing with List.of means exactly one message; any extra tip fails the test.
        assertEquals(List.of("调整类型为逾期利息，调整总金额必须为正数。"), tips(overdue));
        assertFalse(overdue.isClosed());
        assertFalse(overdue.isDataReturned());
    }

    private static List<String> tips(FormView view) {
        List<String> tips = new ArrayList<>();
        for (ViewMessage m : view.getMessages()) {
            tips.add(m.getText());
        }
        return tips;
    }
}
