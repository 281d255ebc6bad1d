package kd.fi.arapcommon.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The AP journal list and the journal check (scenario checks-journals/journal-check.json).
 */
public class JournalCheckTest {

    @Test
    public void listTracesJournalsAndTheCheckFindsWhatDoesNotMatch() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/checks-journals/journal-check.json"));
        String list = run.step(0).getText();
        assertTrue(list.contains("tip: Please choose one row at least."));
        assertTrue(list.contains("showed form ap_finapbill"));
        assertTrue(list.contains("showed form ap_journal_check"));
        assertTrue(run.step(1).getText().contains("error: 请检查必录字段"));
        Set<String> found = new TreeSet<>();
        for (DynamicObject row : run.step(1).getValue(FormView.class).getModel().getEntryEntity("entry")) {
            found.add(row.getString("billno") + " " + row.getString("checkitem"));
        }
        // AP-302 has no journal, AP-301 two, AP-399 is no bill; AP-303 is of April.
        assertEquals(Set.of("AP-301 doublejournal", "AP-302 journalbill", "AP-399 notbilljournal"), found);
    }

    @Test
    public void organizationsPassedInStayAfterThePeriodIsSet() {
        FormView view = Runner.runText("{\"data\": {\"bos_org\": [{\"id\": 100, \"name\": \"华东公司\"}, {\"id\": 200, \"name\": \"华南公司\"}],"
                + " \"bd_period\": [{\"id\": 202403, \"number\": \"202403\"}], \"ap_init\": [{\"id\": 1, \"org\": 100, \"isfinishinit\": true,"
                + " \"curperiod\": 202403}, {\"id\": 2, \"org\": 200, \"isfinishinit\": true, \"curperiod\": 202403}]},"
                + " \"steps\": [{\"form\": \"ap_journal_check\", \"app\": \"ap\", \"params\": {\"org\": [100, 200]}}]}")
                .step(0).getValue(FormView.class);
        assertEquals(2, view.getModel().getDataEntity().getDynamicObjectCollection("org").size());
    }

    @Test
    public void repairDeletesWrongJournalsAndConvertsTheBillWithout() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/checks-journals/journal-check.json"));
        assertTrue(run.step(2).getText().contains("tip: 暂无修复数据。"));
        Set<String> journals = new TreeSet<>();
        for (DynamicObject journal : BusinessDataServiceHelper.load("ap_journal", "billno,payableamt,estimatedamt", null)) {
            journals.add(journal.getString("billno") + " " + journal.getBigDecimal("payableamt").intValue()
                    + " " + journal.getBigDecimal("estimatedamt").intValue());
        }
        // One of AP-301's two journals and AP-399's go; AP-302's comes from its price-tax total; the
        // selected repair gives BB-311 its estimated journal.
        assertEquals(Set.of("AP-301 100 0", "AP-302 150 0", "BB-311 0 113"), journals);
    }

    @Test
    public void rebuildConvertsTheAuditedBillsAndRebuildsTheClosedBalance() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/checks-journals/journal-rebuild.json"));
        assertTrue(run.step(0).getText().contains("error: 存在必录字段无值，请检查。"));
        Set<String> journals = new TreeSet<>();
        for (DynamicObject journal : BusinessDataServiceHelper.load("ap_journal", "billno,payableamt", null)) {
            journals.add(journal.getString("billno") + " " + journal.getBigDecimal("payableamt").intValue());
        }
        // AP-501's 80 is replaced by its 120, AP-502 gets one; AP-503 is not audited.
        assertEquals(Set.of("AP-501 120", "AP-502 200", "BB-511 0"), journals);
        // Deleting AP-501's old journal of the closed March rebuilt the balance from the journals left.
        DynamicObject[] balances = BusinessDataServiceHelper.load("ap_newbalance", "busbalance,closeid", null);
        assertEquals(1, balances.length);
        assertEquals(30, balances[0].getBigDecimal("busbalance").intValue());
        assertEquals(701L, balances[0].getLong("closeid"));
        // Bill 502 now has a journal, so only 509 stays a failure.
        FormView form = run.step(0).getValue(FormView.class);
        assertEquals(1, form.getModel().getEntryEntity("failureentry").size());
        // The AR side goes through the AR application's converters.
        Set<String> arJournals = new TreeSet<>();
        for (DynamicObject journal : BusinessDataServiceHelper.load("ar_journal", "billno,receivableamt", null)) {
            arJournals.add(journal.getString("billno") + " " + journal.getBigDecimal("receivableamt").intValue());
        }
        assertEquals(Set.of("AR-521 300", "AR-522 80"), arJournals);
    }

    @Test
    public void pushedJournalsRebuildOnlyTheClosedPeriodTheyFallIn() throws Exception {
        Runner.run(Path.of("scenarios/checks-journals/journal-push.json"));
        assertEquals(2, BusinessDataServiceHelper.load("ap_journal", "id", null).length);
        // AP-501 (March) is in the closed period, AP-502 (April) after it.
        DynamicObject[] balances = BusinessDataServiceHelper.load("ap_newbalance", "finbalance,closeid", null);
        assertEquals(1, balances.length);
        assertEquals(120, balances[0].getBigDecimal("finbalance").intValue());
        assertEquals(701L, balances[0].getLong("closeid"));
    }
}
