package kd.fi.arapcommon.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Finance receivables pushed to bad-debt loss bills (scenario push-writeback/finar-baddebtloss.json,
 * ArApConvertPlugin): base currency and rate from the AR initial setup, the unmapped business date from the
 * bad-debt date parameter; an org without initial setup is refused.
 */
public class ArApConvertTest {

    @Test
    public void rateFromInitAndBadDebtDate() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/push-writeback/finar-baddebtloss.json"));

        List<DynamicObject> targets = run.step(0).getValue(ConvertOperationResult.class).getTargets();
        // compareTo, because the rate's scale may differ from "7.1".
        assertEquals(0, new BigDecimal("7.1").compareTo(targets.get(0).getBigDecimal("exchangerate")));
        assertEquals(1L, targets.get(0).getLong("basecurrency.id"));
        // the option variable as given
        assertEquals("2024-06-30", targets.get(1).get("bizdate"));

        // An org without initial setup refuses the whole push, with a message naming the org.
        ConvertOperationResult refused = run.step(1).getValue(ConvertOperationResult.class);
        assertFalse(refused.isSuccess());
        assertEquals("组织“华南公司”没有进行初始设置，无法新增单据。", refused.getMessage());
    }
}
