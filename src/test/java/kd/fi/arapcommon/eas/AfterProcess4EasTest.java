/*
 * Replays the EAS follow-up scenarios and checks their effects. The first test reloads bills by id
 * and a journal by filter after the run. The second only searches the run's printed text for the
 * journal rows it produced. Those text checks match exact key=value sequences, so the field order
 * in that output matters.
 */
package kd.fi.arapcommon.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Runner;

/**
 * The EAS follow-up operations (scenario other/eas-afterprocess.json): init defaults, head totals and
 * statuses of the migrated bills, their journals, and a write-back bill writing its source row off.
 */
public class AfterProcess4EasTest {

    @Test
    public void migratedBillsAreCompleted() throws Exception {
        Runner.run(Path.of("scenarios/other/eas-afterprocess.json"));
        DynamicObject src = BusinessDataServiceHelper.loadSingle(1L, "ar_busbill");
        // Bill 1 is the source of the write-back bill: 500 of its untaxed amount stays
        // unwritten-off and its row 0 is flagged as written off.
        assertEquals(0, new BigDecimal("500").compareTo(src.getBigDecimal("unwoffnotaxamt")));
        assertTrue(src.getDynamicObjectCollection("entry").get(0).getBoolean("e_iswriteoff"));
        // Bill 3 must come out with no exchange-rate table set.
        assertNull(BusinessDataServiceHelper.loadSingle(3L, "ar_busbill").get("exratetable"));
        DynamicObject ap = BusinessDataServiceHelper.loadSingle(41L, "ap_finapbill");
        assertEquals("20", ap.getString("verifystatus"));
        assertEquals(0, new BigDecimal("120").compareTo(ap.getBigDecimal("unverifyamount")));
        assertTrue(ap.getDynamicObjectCollection("inventry").isEmpty());
        // The journal is found through its source bill id 41 rather than its own id, and only
        // payableamt is loaded.
        DynamicObject journal = BusinessDataServiceHelper.loadSingle("ap_journal", "payableamt",
                new QFilter[] {new QFilter("sourcebillid", "=", 41L)});
        assertEquals(0, new BigDecimal("169.5").compareTo(journal.getBigDecimal("payableamt")));
        DynamicObject pa = BusinessDataServiceHelper.loadSingle(52L, "ap_payapply");
        assertEquals("Alreadypay", pa.getString("paystatus"));
        assertEquals("B", pa.getDynamicObjectCollection("entry").get(0).getString("e_closestatus"));
    }

    /** CasJournalGeneratorService (scenario other/eas-casjournal.json): journals of the part-receivable and part-payment bills only. */
    @Test
    public void cashierBillsGetTheirJournals() throws Exception {
        String text = Runner.run(Path.of("scenarios/other/eas-casjournal.json")).getText();
        assertTrue(text, text.contains("billno=SK-E01, sourcebilltype=cas_recbill, sourcebillid=1, bizdescription=rec, receivedamt=500"));
        assertTrue(text, text.contains("billno=FK-E01, sourcebilltype=cas_paybill, sourcebillid=11, bizdescription=pay, prepaidamt=300"));
        // The E02 bills must produce no journal; the check for FK-E02 includes the trailing comma,
        // so it matches only an entry whose bill number is exactly FK-E02.
        assertTrue(text, !text.contains("SK-E02") && !text.contains("FK-E02,"));
    }
}
