package kd.fi.arapcommon.service.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Red sales-out write-off records (scenario verify-woff/salout-red-wfrecord.json): auditing a write-off bill
 * makes one red record of its source's record and gives the verified amounts back (a second write-off bill
 * makes none); unauditing it hands the red record to the write-off engine through
 * ArSaloutDisposeUnVerifyECService and clears the source record's flag.
 */
public class SaloutRedWfRecordTest {

    @Test
    public void auditMakesTheRedRecordAndUnauditDisposesOfIt() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/verify-woff/salout-red-wfrecord.json"));
        // Step 2 yields two items.
        assertEquals(2, ((List<?>) run.step(2).getValue()).size());
        DynamicObject bill = (DynamicObject) ((List<?>) run.step(3).getValue()).get(0);
        // Auditing gives 1130 back as unverified.
        assertEquals(0, new BigDecimal("1130").compareTo(bill.getBigDecimal("unverifyamount")));
        assertEquals("unverify", bill.getString("verifystatus"));

        // Only one red record exists, so the second write-off bill made none.
        DynamicObject[] records = BusinessDataServiceHelper.load("ar_saloutwfrecord", "id", new QFilter[0]);
        assertEquals(1, records.length);
        DynamicObject row = records[0].getDynamicObjectCollection("entry").get(0);
        // After unaudit, both of the source row's flags are cleared.
        assertFalse(row.getBoolean("e_iswrittenoff"));
        assertFalse(row.getBoolean("e_hadwrittenoff"));
        assertTrue(run.step(5).getText().contains("unaudit: success"));
    }

    /** salout-genred-wfrecord.json: the sales-out side registers ArSaloutGenRedWfRecordECService by bill ids. */
    @Test
    public void salesOutSideMakesRedRecordsOfItsBills() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/verify-woff/salout-genred-wfrecord.json"));
        assertEquals(4, ((List<?>) run.step(2).getValue()).size());
        DynamicObject bill = (DynamicObject) ((List<?>) run.step(3).getValue()).get(1);
        // The second bill's unverified amount is back to 565.
        assertEquals(0, new BigDecimal("565").compareTo(bill.getBigDecimal("unverifyamount")));
        DynamicObject salout = (DynamicObject) ((List<?>) run.step(4).getValue()).get(1);
        // The sales-out row's unverified quantity is back to 5.
        assertEquals(0, new BigDecimal("5").compareTo(salout.getDynamicObjectCollection("billentry").get(0).getBigDecimal("unverifyqty")));
        assertEquals(4, run.step(5).getShown().size());
    }

    /** AR-201's row holds two invoice numbers but one code: the red record for INV-2 still takes INV-2 off the row. */
    @Test
    public void auditTakesARowWithFewerInvoiceCodesThanNumbers() throws Exception {
        // Cuts the invoice codes from "C1, C2" to "C1", so the row has two numbers but one code.
        RunResult run = Runner.runText(java.nio.file.Files.readString(Path.of("scenarios/verify-woff/finarbill-writeoff-records.json"))
                .replace("\"e_invoicecode\": \"C1, C2\"", "\"e_invoicecode\": \"C1\""));
        // The audit must still succeed with fewer codes than numbers.
        assertTrue(run.getText(), run.step(0).getText().contains("audit: success"));
        DynamicObject bill = (DynamicObject) ((List<?>) run.step(3).getValue()).get(0);
        // Only INV-1 is left on the row after INV-2 is taken off.
        assertEquals("INV-1", bill.getDynamicObjectCollection("entry").get(0).getString("e_invoiceno"));
    }

    /**
     * finarbill-writeoff-records.json: auditing write-off bills makes red original and revenue verify records and
     * charges the revenue confirmations against (not the one already charged); unauditing undoes the revenue side and
     * removes the red original record.
     */
    @Test
    public void writeOffBillsReverseTheirRecordsAndConfirmations() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/verify-woff/finarbill-writeoff-records.json"));
        assertEquals(2, ((List<?>) run.step(1).getValue()).size());
        DynamicObject red = (DynamicObject) ((List<?>) run.step(2).getValue()).get(1);
        // The red record mirrors the original's 678 with a negative sign.
        assertEquals(0, new BigDecimal("-678").compareTo(red.getDynamicObjectCollection("entry").get(0).getBigDecimal("verifyamt")));
        DynamicObject bill = (DynamicObject) ((List<?>) run.step(3).getValue()).get(0);
        assertEquals(0, new BigDecimal("226").compareTo(bill.getBigDecimal("invoicedamt")));
        assertEquals("INV-1", bill.getString("invoiceno"));
        assertEquals(5, ((List<?>) run.step(4).getValue()).size());

        assertEquals(1, ((List<?>) run.step(6).getValue()).size());
        assertEquals(1, ((List<?>) run.step(7).getValue()).size());
        DynamicObject back = (DynamicObject) ((List<?>) run.step(9).getValue()).get(0);
        // Unaudit restores the 678 confirmed.
        assertEquals(0, new BigDecimal("678").compareTo(back.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_confirmedamt")));
    }

    /**
     * AR-201 and AR-202 share one revenue verify record, so their write-off bills audited together share one red
     * record: unauditing AR-201-W alone keeps AR-202's red entry and AR-202's entry stays written off.
     */
    @Test
    public void unauditKeepsTheRedEntriesOfOtherBillsInASharedRecord() throws Exception {
        // Adds entry 612 for bill 202 (row 2021, 113) to the same record just before it closes, so
        // AR-201 and AR-202 share one revenue verify record.
        String text = Files.readString(Path.of("scenarios/verify-woff/finarbill-writeoff-records.json")).replace(
                "\"assbookdate\": \"2024-03-03\" } ] } ] },", "\"assbookdate\": \"2024-03-03\" },"
                        + " { \"id\": 612, \"billid\": 202, \"billentryid\": 2021, \"assbillid\": 32, \"assbillentryid\": 321,"
                        + " \"revbillid\": 32, \"verifyqty\": 1, \"verifybaseqty\": 1, \"verifyamt\": 113, \"assverifyqty\": 1,"
                        + " \"assverifybaseqty\": 1, \"assverifyamt\": 113, \"bookdate\": \"2024-03-02\", \"assbookdate\": \"2024-03-04\" } ] } ] },");
        // The result is not used; only the stored records are checked.
        Runner.runText(text);
        // Only red entries still flagged as written off are loaded.
        DynamicObject[] reds = BusinessDataServiceHelper.load("ar_revcrm_verifyrecord", "entry.billid",
                new QFilter[] {new QFilter("entry.e_iswrittenoff", "=", true)});
        assertEquals(1, reds.length);
        // The remaining red entry belongs to AR-202.
        assertEquals(202L, reds[0].getDynamicObjectCollection("entry").get(0).getLong("billid"));
        // The second entry of record 61, AR-202's, is still marked written off.
        assertTrue(BusinessDataServiceHelper.loadSingle(61L, "ar_revcrm_verifyrecord").getDynamicObjectCollection("entry")
                .get(1).getBoolean("e_hadwrittenoff"));
    }
}
