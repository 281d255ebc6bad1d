/*
 * Runs the tax code scenario, and two variants made by text replacement, then checks tax amounts
 * and printed fields. Step 0 is the form, step 1 the finance bill and step 2 the business bill.
 */
package kd.fi.arapcommon.tax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Tax codes (scenario adjexch-plan-expense/taxcode.json): the form's 计算税额 and the finance and business bill
 * tax services take the tax cloud's codes; VAT 13% is the row's code, the 2% withholding tax offsets.
 */
public class TaxCodeTest {

    /**
     * The two variant tests read this file; the first test passes the same path literally.
     */
    private static final Path SCENARIO = Path.of("scenarios/adjexch-plan-expense/taxcode.json");

    @Test
    public void rowsTakeTheTaxCloudsCodesAndTaxes() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/adjexch-plan-expense/taxcode.json"));

        // Step 0 prints that no code matches, yet its shown bill still holds rows with amounts.
        assertTrue(run.step(0).getText().contains("当前无符合条件的税码。"));
        DynamicObjectCollection rows = ((DynamicObject) run.step(0).getShown().get(0)).getDynamicObjectCollection("entry");
        assertEquals(0, new BigDecimal("-40").compareTo(rows.get(0).getBigDecimal("e_adjustamount")));
        DynamicObjectCollection taxes = rows.get(0).getDynamicObjectCollection("subentryentity");
        // The first row carries two tax subrows, with s_tax 260 on the first.
        assertEquals(2, taxes.size());
        assertEquals(0, new BigDecimal("260").compareTo(taxes.get(0).getBigDecimal("s_tax")));

        assertTrue(run.step(1).getText().contains("recamount=1130, amount=1000, tax=130, adjustamount=-20"));
        assertTrue(run.step(2).getText().contains("amount=1000, tax=130, recamount=1130"));
    }

    /**
     * Turns FA-402 into a bill pushed from ar_busbill with an amount-based payment property and a
     * per-unit discount of 5. Only e_discountrate is printed.
     */
    @Test
    public void financeBillFromABusinessBillTurnsTheUnitDiscountIntoItsRate() throws Exception {
        // FA-402 tax-exclusive, pushed from a business bill, amount based: 5 off each of 10 units of 100
        String text = Files.readString(SCENARIO)
                .replace("\"entry\": [ {\"e_quantity\": 10, \"e_unitprice\": 100, \"e_discountmode\": \"NULL\", \"e_amount\": 1000} ]",
                        "\"sourcebilltype\": \"ar_busbill\", \"payproperty\": {\"id\": 31, \"isbasedonamt\": true}, \"entry\": [ {\"e_quantity\": 10,"
                                + " \"e_unitprice\": 100, \"e_taxunitprice\": 113, \"e_discountmode\": \"PERUNIT\", \"e_discountrate\": 5,"
                                + " \"e_discountamount\": 56.5, \"e_recamount\": 1073.5} ]")
                .replace("\"entry.e_adjustamount\", \"planentity.planpricetax\"]", "\"entry.e_discountrate\"]");
        String finance = Runner.runText(text).step(1).getText();

        // The trailing newline makes the check require exactly 5, so 5.00 or 50 would fail.
        assertTrue(finance, finance.contains("e_discountrate=5\n"));
    }

    @Test
    public void businessBillPlanIsOneRowOfTheNewTotal() throws Exception {
        // Gives the business bill two plan rows of 600 and 400, and prints planpricetax instead of
        // e_unwoffamt.
        String text = Files.readString(SCENARIO)
                .replace("\"e_quantity\": 5, \"e_unitprice\": 200, \"e_discountmode\": \"NULL\"} ]",
                        "\"e_quantity\": 5, \"e_unitprice\": 200, \"e_discountmode\": \"NULL\"} ],"
                                + " \"planentity\": [ {\"planpricetax\": 600}, {\"planpricetax\": 400} ]")
                .replace("\"entry.e_unwoffamt\"]", "\"planentity.planpricetax\"]");
        String business = Runner.runText(text).step(2).getText();

        // 5 units of 200 give 1000, and 13% tax brings it to 1130, held as one plan row. The
        // absence of 600 shows the old rows are gone.
        assertTrue(business, business.contains("planpricetax=1130"));
        assertFalse(business, business.contains("planpricetax=600"));
    }
}
