/*
 * Checks the price calculators in two ways. The batch edit scenario's three steps each return a
 * FormView, whose entryentity rows are compared field by field. Other tests build calculators
 * directly and chain them, feeding one calculator's outputs into the next one's constructor.
 * Amounts are compared with compareTo, so 33.9 and 33.90 count as equal.
 */
package kd.fi.arapcommon.business.price;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The price calculators: as the batch edit dialog calls them (scenarios/validate/price.json), and as the tax
 * code service, the local-amount handler and the write-off helper chain them.
 */
public class PriceCalculatorTest {

    @Test
    public void batchEditComputesRowsWithAndWithoutTax() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/validate/price.json"));

        DynamicObjectCollection noTax = run.step(0).getValue(FormView.class).getModel().getEntryEntity("entryentity");
        // Row 0 has price 10 and amount 30, so the quantity is 3. Tax at 13% is 3.9, the total is
        // 33.9, and the tax-inclusive price is 11.3.
        assertRow(noTax.get(0), "10", "11.3", "30", "3.9", "33.9");
        assertRow(noTax.get(1), "25", "28.25", "90", "11.7", "101.7");
        // The discount amount 11.3 is exactly 113 less 101.7, the row's total after discount.
        assertAmount("11.3", noTax.get(1).getBigDecimal("e_discountamount"));
        assertAmount("10", noTax.get(1).getBigDecimal("e_discountrate"));
        DynamicObjectCollection withTax = run.step(1).getValue(FormView.class).getModel().getEntryEntity("entryentity");
        assertRow(withTax.get(0), "100", "113", "200", "26", "226");
        assertRow(withTax.get(1), "150", "169.5", "300", "39", "339");
        DynamicObjectCollection amountNoTax = run.step(2).getValue(FormView.class).getModel().getEntryEntity("entryentity");
        // An entered amount of 100 at 13% gives tax 13 and a total of 113.
        assertRow(amountNoTax.get(0), "25", "28.25", "100", "13", "113");
    }

    @Test
    public void localAmountsKeepTheTotalWhenTaxIsIncluded() {
        // as FinTaxCodeServiceImpl: the row's calculator, then the total to local currency at 7.1
        PriceLocalCalculator row = new PriceLocalCalculator(
                new TaxUnitPriceCalculator(new BigDecimal("3"), new BigDecimal("10.01"), new BigDecimal("13"), "NULL", BigDecimal.ZERO, 2),
                new BigDecimal("7.1"), 2);
        // calculate() must run before the getters are read, because they feed the FX calculator.
        // The tax-inclusive total is 3 × 10.01 = 30.03.
        row.calculate();
        FXPriceLocalCalculator local = new FXPriceLocalCalculator(new FxCalculator(row.getTax(), row.getAmount(),
                row.getPricetaxtotal(), BigDecimal.ZERO, false, false, false, false, false, true), new BigDecimal("7.1"), 2);
        local.calculate();

        assertAmount("30.03", local.getPricetaxtotal());
        // 30.03 × 7.1 = 213.213, which rounds to 213.21 at two places. assertEquals on BigDecimal
        // also demands the same scale, so local amount plus local tax must rebuild the local total
        // exactly.
        assertAmount("213.21", local.getPriceTaxTotalLocal());
        assertEquals(local.getPriceTaxTotalLocal(), local.getAmountLocal().add(local.getTaxLocal()));
    }

    @Test
    public void enteredLocalAmountMovesTheTaxAndAmountsGiveBackThePrice() {
        // as FxLocalAmtHandler: a local amount entered against a fixed local total gives the local tax
        FxLocalCalculator local = new FxLocalCalculator(new BigDecimal("13"), new BigDecimal("101"), new BigDecimal("113"),
                BigDecimal.ZERO, true, false, true, false, true);
        local.calculate();
        // A local total of 113 with an entered local amount of 101 leaves 12 for the local tax.
        assertAmount("12", local.getTaxLocal());

        PriceTotalCalculator price = new PriceTotalCalculator(new BigDecimal("10"), new BigDecimal("90"), new BigDecimal("13"),
                "PERCENT", new BigDecimal("10"), 2);
        price.calculate();
        // Undoing the 10% discount on 90 gives 100, and dividing by the first argument, 10, gives
        // the unit price 10.
        assertAmount("10", price.getUnitprice());
        PriceTotalCalculator full = new PriceTotalCalculator(new BigDecimal("10"), new BigDecimal("90"), new BigDecimal("13"),
                "PERCENT", new BigDecimal("100"), 2);
        // At a 100% discount the remaining share is zero, so no price can be worked back and
        // calculate() throws instead.
        assertEquals("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算单价，请修改。",
                assertThrows(KDBizException.class, full::calculate).getMessage());
    }

    /**
     * The arguments follow the row's field order: unit price, tax-inclusive price, amount, tax,
     * total.
     */
    private static void assertRow(DynamicObject row, String price, String taxPrice, String amount, String tax, String total) {
        assertAmount(price, row.getBigDecimal("e_unitprice"));
        assertAmount(taxPrice, row.getBigDecimal("e_taxunitprice"));
        assertAmount(amount, row.getBigDecimal("e_amount"));
        assertAmount(tax, row.getBigDecimal("e_tax"));
        assertAmount(total, row.getBigDecimal("e_pricetaxtotal"));
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // The failure message shows the expected and actual values; compareTo ignores scale.
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo(actual));
    }
}
