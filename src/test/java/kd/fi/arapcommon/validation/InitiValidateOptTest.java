/*
 * Tests the form in both directions: the scenario run checks the confirm path, which refuses an
 * empty entity field and then returns and closes, and a direct open checks that a stored parameter
 * is read back into the field.
 */
package kd.fi.arapcommon.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.metadata.entity.validation.CustValidation;
import kd.bos.standin.Forms;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The parameter form of the initialisation validation (scenarios/validate/initvalidateopt.json): it needs
 * the initialisation entity and writes it as the JSON parameter that IsInitValidator reads.
 */
public class InitiValidateOptTest {

    @Test
    public void confirmNeedsTheEntityAndReturnsItAsParameter() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/validate/initvalidateopt.json"));
        FormView view = run.step(0).getValue(FormView.class);

        // Only the first message is checked, and the same view later holds return data and is
        // closed, so the scenario confirms again after this refusal.
        assertEquals("请填写“初始化标识”。", view.getMessages().get(0).getText());
        assertEquals("{\"inittype\":\"ap_init\"}", ((CustValidation) view.getReturnData()).getParameter());
        assertTrue(view.isClosed());
    }

    @Test
    public void storedParameterIsShown() {
        CustValidation stored = new CustValidation();
        stored.setParameter("{\"inittype\":\"ar_init\"}");
        // Opening the form directly, with the stored validation under the key "validation", leaves
        // out the Runner so only the load path runs.
        FormView view = Forms.open("arap_initvalidateopt", Map.of("validation", stored));

        assertEquals("ar_init", view.getModel().getValue("inittype"));
    }
}
