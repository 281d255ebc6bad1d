/*
 * Runs one stored scenario through Runner and checks step 0's operation result: only the scheme
 * with primary key 1 gets through the save, and the step's printed text must contain each
 * validator message expected for the refused schemes.
 */
package kd.fi.arapcommon.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * GlImportSchemeSaveValidator on save of ar_glimportscheme (scenario import-upgrade-task/glimport-scheme-save.json).
 */
public class GlImportSchemeSaveTest {

    @Test
    public void completeSchemeSavesFaultyOneIsRefused() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/import-upgrade-task/glimport-scheme-save.json"));
        OperationResult result = run.step(0).getValue(OperationResult.class);
        // List.of(1L) demands exactly one successful id, so any other scheme passing the save
        // would also fail this check.
        assertEquals(List.of(1L), result.getSuccessPkIds());
        String text = run.step(0).getText();
        assertTrue(text, text.contains("第1行：请填写物料字段。"));
        assertTrue(text, text.contains("第1行:单据类型与往来类型不匹配，请修改。"));
        assertTrue(text, text.contains("第2行：请填写应付性质字段。"));
        assertTrue(text, text.contains("第3行:明细行物料应在单据信息中维护，请修改。"));
        assertTrue(text, text.contains("相同科目+核算维度组合中，余额取值设置可能造成重复取值，请修改。"));
    }
}
