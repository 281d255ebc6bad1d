/*
 * Runs two scenarios, one per test. The first is the total-discount service spreading a bill's
 * discount over its detail rows. The second is the kit check that finds rows over the shipped
 * quantity.
 */
package kd.fi.arapcommon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Services the AR/AP applications call (scenarios other/total-discount.json, other/suite-check.json).
 */
public class ArApServiceCallsTest {

    @Test
    public void billsTotalDiscountIsSpreadOverItsRows() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/other/total-discount.json"));
        // The bill form opens a dialog whose custom parameter priceTaxTotal is 920 before the
        // spread.
        FormView bill = run.step(0).getValue(FormView.class);
        BigDecimal before = bill.getShownForms().get(0).getCustomParam("priceTaxTotal");
        assertEquals(0, new BigDecimal("920").compareTo(before));
        List<String> discounts = new ArrayList<>();
        for (DynamicObject row : bill.getModel().getEntryEntity("detailentry")) {
            // stripTrailingZeros followed by toPlainString gives text free of scale, so 100.00
            // becomes "100" rather than "1E+2". The three rows take 33.33, 100 and 66.67, which is
            // 200 in all.
            discounts.add(row.getBigDecimal("discountamount").stripTrailingZeros().toPlainString());
        }
        assertEquals(List.of("33.33", "100", "66.67"), discounts);
        // Without a settlement currency the service stops with a message and opens no dialog.
        FormView noCurrency = run.step(1).getValue(FormView.class);
        assertEquals("请先录入结算币别。", noCurrency.getMessages().get(0).getText());
        assertTrue(noCurrency.getShownForms().isEmpty());
    }

    @Test
    public void kitRowsOverTheShippedQuantityAreFound() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/other/suite-check.json"));
        Map<?, ?> left = (Map<?, ?>) run.step(0).getValue();
        // Step 0 maps id 7001 to 7 remaining, and step 1 maps bill AR-K2 to the list [1].
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) left.get(7001L)));
        assertEquals(Map.of("AR-K2", List.of(1)), run.step(1).getValue());
    }
}
