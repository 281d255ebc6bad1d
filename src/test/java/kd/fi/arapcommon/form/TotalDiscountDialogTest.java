package kd.fi.arapcommon.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * The total-discount dialog (scenario adjexch-plan-expense/totaldiscount.json): OK returns the discount to
 * the bill and closes; a missing or oversized discount shows its tip and keeps the dialog open. The AP bill
 * form's discount rate column (scenario other/total-discount.json) takes the currency's price precision.
 */
public class TotalDiscountDialogTest {

    @Test
    public void okReturnsTheDiscountOrShowsTheRuleTip() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/adjexch-plan-expense/totaldiscount.json"));

        FormView payable = run.step(1).getValue(FormView.class);
        assertTrue(payable.isClosed());
        // Here the return data is the map itself, with no nested resultMap.
        Map<?, ?> result = (Map<?, ?>) payable.getReturnData();
        // The discount returns with the bill's sign, -200.
        assertEquals(0, new BigDecimal("-200").compareTo((BigDecimal) result.get("discountamount")));
        assertTrue(((String) payable.getModel().getValue("textareafield")).contains("应付金额"));

        FormView wrong = run.step(2).getValue(FormView.class);
        List<String> tips = new ArrayList<>();
        for (ViewMessage m : wrong.getMessages()) {
            tips.add(m.getText());
        }
        // The first two tips are checked in order; the third is counted but not read.
        assertEquals("请录入“总折扣额”。", tips.get(0));
        assertEquals("总折扣额需满足与整单应收金额的方向一致并小于等于整单应收金额。", tips.get(1));
        assertEquals(3, tips.size());
        // A dialog with tips returns nothing to the bill.
        assertFalse(wrong.isDataReturned());
    }

    @Test
    public void discountRateScaleFollowsTheCurrency() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/other/total-discount.json"));
        // Each step's currency gives its own price precision: 6, then 4, then 3.
        assertTrue(run.step(0).getText().contains("detailentry.discountrate:sc = 6"));
        assertTrue(run.step(1).getText().contains("detailentry.discountrate:sc = 4"));
        assertTrue(run.step(2).getText().contains("detailentry.discountrate:sc = 3"));
    }
}
