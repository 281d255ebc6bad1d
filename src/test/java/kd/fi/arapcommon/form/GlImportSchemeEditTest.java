package kd.fi.arapcommon.form;

import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * GlImportSchemeEdit on ar_glimportscheme (scenario import-upgrade-task/glimport-scheme-edit.json): defaults from
 * the import object and the account; the picker and execution refused until an object is chosen and the scheme
 * saved.
 */
public class GlImportSchemeEditTest {

    @Test
    public void rowDefaultsFollowObjectAndAccount() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/import-upgrade-task/glimport-scheme-edit.json"));
        // The text is the step transcript, with each row's fields on new lines indented three
        // spaces, so the layout is part of the match.
        String text = run.step(0).getText();
        // The picker tip appears before an import object is chosen, and the execution tip before
        // the scheme is saved.
        assertTrue(text, text.contains("tip: 请先选择导入对象。"));
        assertTrue(text, text.contains("tip: 请先保存，再执行导入。"));
        assertTrue(text, text.contains("e_billtype = 501\n   e_balancemappingfield = e_recamount"));
        assertTrue(text, text.contains("e_asstactitem = 71\n   e_asstacttype = bd_customer\n   e_balancetype = 1\n   e_asstactitem1 = 72"));
    }
}
