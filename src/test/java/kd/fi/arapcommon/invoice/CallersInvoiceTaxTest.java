/*
 * Runs one scenario and checks its steps in turn: the invoice-type lookups, the buyer and seller
 * fields set on invoices, three related-amount checks that must fail with their bill's message,
 * and the taxes left on two payables. Amounts go through assertAmount, so their scale does not
 * matter.
 */
package kd.fi.arapcommon.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The invoice and tax helpers the AR/AP applications call (scenario callers/invoice-tax-helpers.json): invoice
 * types, the issuer and receiver of invoices, the related amounts' check and the international taxes of a payable.
 */
public class CallersInvoiceTaxTest {

    @Test
    public void helpersComputeFromTheInvoicesAndBills() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/callers/invoice-tax-helpers.json"));

        Map<?, ?> types = (Map<?, ?>) run.step(0).getValue();
        // Step 0 maps type codes to ids held as Long, and code 9 has no entry, so the lookup gives
        // null.
        assertEquals(71L, types.get("1"));
        assertNull(types.get("9"));
        assertEquals(73L, run.step(2).getValue());
        // Step 3 gives 0 and not null.
        assertEquals(0L, run.step(3).getValue());

        // run.getText() covers the whole run, so each substring may come from any step.
        String text = run.getText();
        assertTrue(text.contains("buyertel=021-0000, buyerbank=工行浦东支行, buyeracct=6222-0001, sellertin=91440300MA5F000002"));
        assertTrue(text.contains("sellerbank=招行深圳分行, selleracct=6217-2222"));
        assertTrue(text.contains("buyertin=91440100MA9X000004, buyeraddr=广州市天河区3号, buyertel=020-7777, buyerbank=中行广州分行"));
        assertTrue(text.contains("sellertel=021-9999, sellerbank=工行浦东支行, selleracct=6222-0001, buyertin=null, buyeraddr=null, buyertel=null, buyerbank=建行深圳分行, buyeracct=6214-5555"));

        assertNull(run.step(8).getError());
        // Step 8 passes the same check, while steps 9 to 11 each fail for a different rule: row
        // sum, head total and sign direction.
        assertTrue(run.step(9).getError().getMessage().contains("INV-103：明细第1行反写异常，未关联金额+已关联金额不等于价税合计"));
        assertTrue(run.step(10).getError().getMessage().contains("INV-104：反写异常，明细未关联金额汇总不等于表头未关联金额"));
        assertTrue(run.step(11).getError().getMessage().contains("INV-105：明细第1行反写异常，未关联金额与价税合计方向不一致"));

        // Step 12 shows a tip that no rate was found for the tax group, yet AP-041 still carries
        // the taxes asserted below.
        assertTrue(run.step(12).getText().contains("tip: 调用税务云接口，没有查询到税组对应的税率信息。"));
        DynamicObject ap041 = (DynamicObject) run.step(12).getShown().get(0);
        assertAmount("180", ap041.get("tax"));
        DynamicObject row = ap041.getDynamicObjectCollection("detailentry").get(0);
        assertAmount("150", row.get("e_tax"));
        assertAmount("1150", row.get("e_pricetaxtotal"));
        assertAmount("20", row.getDynamicObjectCollection("subentryentity").get(1).get("s_deductible"));
        DynamicObject ap042 = (DynamicObject) run.step(13).getShown().get(0);
        assertAmount("0", ap042.get("tax"));
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so 150 and 150.00 both pass. The actual value must be a
        // BigDecimal, or the cast fails.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }
}
