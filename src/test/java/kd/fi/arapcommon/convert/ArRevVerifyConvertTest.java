package kd.fi.arapcommon.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Sales-out write-off records pushed to revenue verify records (scenario push-writeback/saloutwf-revverify.json,
 * ArRevVerifyConvertPlugin): the rows' bill types are loaded by the source rows' type ids; an unknown id stays empty.
 */
public class ArRevVerifyConvertTest {

    @Test
    public void billTypesBySourceTypeIds() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/push-writeback/saloutwf-revverify.json"));

        List<DynamicObject> targets = run.step(0).getValue(ConvertOperationResult.class).getTargets();
        // The second row is checked because its type ids differ from the first row's.
        DynamicObject second = targets.get(0).getDynamicObjectCollection("entry").get(1);
        assertEquals(73L, second.getLong("billtypeid.id"));
        assertEquals(72L, second.getLong("assbilltypeid.id"));
        // An unknown source type id leaves the field null instead of failing the push.
        assertNull(targets.get(1).getDynamicObjectCollection("entry").get(0).getDynamicObject("assbilltypeid"));
    }
}
