/*
 * Runs the manual-form-helpers scenario and checks each step's value as text: filters, queried
 * bill rows and grid column lists. Filters are compared only through their toString, so the
 * assertions depend on how each condition is rendered and where it sits, as with the currency
 * condition expected at the end. Queried bills are reduced to number, open amount of the entry and
 * entity name.
 */
package kd.fi.arapcommon.form;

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
 * The manual settle and verify form helpers (scenario callers/manual-form-helpers.json): default filters
 * with the org's standard currency, the settleable payments, paid and received bills their selectors and
 * filters find, and the grids' columns.
 */
public class CallersManualFormHelpersTest {

    @Test
    public void defaultFiltersQueriesAndColumns() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/callers/manual-form-helpers.json"));
        // Step 1 ends with the standard currency 人民币; step 2 targets customers and ends with 港币,
        // and step 3 targets suppliers with 人民币.
        assertTrue(String.valueOf(run.step(1).getValue()).endsWith("currency.name 67 [人民币] (logic 0)]"));
        String arFilter = String.valueOf(run.step(2).getValue());
        assertTrue(arFilter, arFilter.contains("asstacttype 105 [bd_customer]") && arFilter.endsWith("[港币] (logic 0)]"));
        String payFilter = String.valueOf(run.step(3).getValue());
        assertTrue(payFilter, payFilter.contains("payeetype 105 [bd_supplier]") && payFilter.endsWith("currency.name 67 [人民币] (logic 0)]"));
        // Step 4 must have no currency condition anywhere in its filter.
        assertTrue(!String.valueOf(run.step(4).getValue()).contains("currency.name"));

        // PAY-801 and PAY-802 are returned in that order, with open amounts 200 and 90.
        assertEquals("[PAY-801 200 cas_paybill, PAY-802 90 cas_paybill]", rows(run.step(5).getValue()));
        assertEquals("[PD-811 300 ap_paidbill]", rows(run.step(6).getValue()));
        assertEquals("[RD-821 400 ar_receivedbill]", rows(run.step(7).getValue()));

        // Only the start or end of each column list is matched, and steps 9 is not checked.
        assertTrue(String.valueOf(run.step(8).getValue()).contains("unsettleamt, enableamt, cursettleamt]"));
        assertTrue(String.valueOf(run.step(10).getValue()).startsWith("TableValueSetter[main_id, main_entryid, main_billno"));
        assertTrue(String.valueOf(run.step(11).getValue()).endsWith("asst_unverifyamt, asst_curverifyamt]"));
    }

    /**
     * Expects a List of DynamicObject rows; intValue drops any fraction, so an open amount of 90.5
     * would read as 90.
     */
    private static String rows(Object value) {
        List<String> texts = new ArrayList<>();
        for (Object o : (List<?>) value) {
            DynamicObject row = (DynamicObject) o;
            texts.add(row.getString("billno") + " " + row.getBigDecimal("entry.e_unsettledamt").intValue() + " "
                    + row.getString("entityname"));
        }
        return texts.toString();
    }
}
