package kd.fi.arapcommon.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The bill-operation helpers the AR/AP applications call (scenario callers/bill-operation-helpers.json): payment
 * applications dispose and release payables, write-back rules roll back and run again, farm-product input tax,
 * amount precision, invoice business types, budget balances, trace ways and the core bill picker.
 */
public class CallersBillOperationTest {

    @Test
    public void helpersComputeFromTheBills() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/callers/bill-operation-helpers.json"));

        // disposeByPlan: 700 over AP-011's rows 400/600, AP-013 without a total untouched
        DynamicObject ap011 = shown(run, 0, 0);
        // 700 is spread by each row's share of the 1000 total: 700 × 400 / 1000 = 280 and 700 ×
        // 600 / 1000 = 420.
        assertAmount("280", row(ap011, "detailentry", 0).get("lockedamt"));
        assertAmount("420", row(ap011, "detailentry", 1).get("lockedamt"));
        assertAmount("0", row(shown(run, 0, 2), "detailentry", 0).get("lockedamt"));
        // closing releases
        assertAmount("400", row(shown(run, 2, 0), "detailentry", 0).get("unlockamt"));

        // the write-back rules rolled back, then run again
        assertAmount("0", row(shown(run, 5, 1), "detailentry", 0).get("lockedamt"));
        assertAmount("60", row(shown(run, 6, 1), "detailentry", 0).get("lockedamt"));
        assertTrue(run.step(7).getError().getMessage().contains("反写规则回滚失败"));

        String text = run.getText();
        assertTrue(text.contains("detailentry#2 (id 512): deductiblerate=9, curdeductibleamt=90.03, intercostamt=910.34"));
        assertTrue(text.contains("entry#1 (id 641): curdeductibleamt=-90, intercostamt=-910"));
        // a new adjusting bill, the first downstream of its written-off source row, is balanced the same way
        assertTrue(text.contains("(id 681): curdeductibleamt=-90, intercostamt=-910"));
        assertTrue(text.contains("ap_finapbill 901: billno=AP-901, pricetaxtotal=100.46, pricetaxtotalbase=14064"));
        assertTrue(text.contains("ap_finapbill 54: billno=AP-054, pricetaxtotal=200.125"));
        assertTrue(text.contains("billno=AP-071, invoicebiztype.number=SP00001_S, istaxdeduction=false"));
        assertTrue(text.contains("billno=AP-072, invoicebiztype.number=SP00002_S"));

        // Steps 8 to 12 are checked only through the run text above, so these step indexes must
        // follow the scenario's step list.
        assertAmount("3100", ((Map<?, ?>) run.step(13).getValue()).get("budgetAmount"));
        assertEquals("false", ((Map<?, ?>) run.step(14).getValue()).get("success"));
        // an audited bill's own rows are not taken from its balance: 5000 less AP-083's 700
        assertTrue(String.valueOf(run.step(15).getValue()).startsWith("[{\"balance\":4300,"));
        // The map is keyed by Long, so 701 must be looked up as 701L; an int key finds nothing.
        assertEquals(List.of("MTO", "PROJ"), ((Map<?, ?>) run.step(17).getValue()).get(701L));
        assertNull(((Map<?, ?>) run.step(17).getValue()).get(702L));

        assertTrue(run.step(19).getText().contains("tip: 请先选择核心单据类型。"));
        DynamicObjectCollection rows = shown(run, 19, 0).getDynamicObjectCollection("detailentry");
        assertEquals(3, rows.size());
        assertEquals("PO-085", rows.get(2).getString("corebillno"));
        assertEquals("2", rows.get(1).getString("corebillentryseq"));
    }

    /**
     * Takes the bill-th object the step displayed, counting from zero, in the order the step shows
     * them.
     */
    private static DynamicObject shown(RunResult run, int step, int bill) {
        return (DynamicObject) run.step(step).getShown().get(bill);
    }

    private static DynamicObject row(DynamicObject bill, String entry, int index) {
        return bill.getDynamicObjectCollection(entry).get(index);
    }

    /**
     * compareTo ignores scale, so "280" matches 280.00; a value that is not a BigDecimal fails on
     * the cast instead.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }
}
