package kd.fi.arapcommon.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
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
}
