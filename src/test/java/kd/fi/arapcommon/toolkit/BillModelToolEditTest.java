package kd.fi.arapcommon.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The bill model tool (scenario other/billmodel-tool.json): two entities' shared and own fields with the
 * generated constants, a bill model's keys checked against its metadata, an entity without a model refused.
 */
public class BillModelToolEditTest {

    @Test
    public void fieldsAreComparedAndModelKeysChecked() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/other/billmodel-tool.json"));
        FormView tool = run.step(0).getValue(FormView.class);
        DynamicObjectCollection common = tool.getModel().getEntryEntity("commonentry");
        // Both entities share five fields, and org is the fifth.
        assertEquals(5, common.size());
        assertEquals("org", common.get(4).getString("e_property"));
        DynamicObjectCollection own1 = tool.getModel().getEntryEntity("e1diffentry");
        assertEquals("groupbasis", own1.get(3).getString("e1_property"));
        // Entity 2 has no field the first lacks.
        assertEquals(0, tool.getModel().getEntryEntity("e2diffentry").size());
        // The generated constants reach the shown form as custom parameter obj1, not through the
        // tool's model.
        String code = (String) tool.getShownForms().get(0).getCustomParam("obj1");
        assertTrue(code.contains("public String HEAD_GROUPBASIS = \"groupbasis\";"));
        assertTrue(run.step(1).getText().contains("检查成功。"));
        // An entity with no bill model implementation is refused by an exception, not by a
        // message.
        assertEquals("ar_accrualaging对应的实现类未找到。", run.step(2).getError().getMessage());
    }
}
