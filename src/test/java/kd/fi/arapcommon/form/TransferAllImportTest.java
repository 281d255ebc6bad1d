package kd.fi.arapcommon.form;

import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * TransferAllImport on its dialog (scenario import-upgrade-task/transferall-import.json): the uploaded rows go back
 * to the opener after the checks; a row of another counterparty type is reported.
 */
public class TransferAllImportTest {

    @Test
    public void checkedRowsGoBackToTheOpener() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/import-upgrade-task/transferall-import.json"));
        String good = run.step(0).getText();
        // The rows return with imptmethod append, in upload order, S-01 before S-02.
        assertTrue(good, good.contains("returned to parent: {imptmethod=append, rowDatas=[{asstact.number=S-01"));
        assertTrue(good, good.contains("{asstact.number=S-02, asstacttype=供应商, e_amount=50"));
        String mixed = run.step(1).getText();
        // Row 2's counterparty type differs from the page's, and the message names it by row
        // number.
        assertTrue(mixed, mixed.contains("第2行导入的“往来类型”跟页面上“往来类型”不一致，请检查。"));
    }
}
