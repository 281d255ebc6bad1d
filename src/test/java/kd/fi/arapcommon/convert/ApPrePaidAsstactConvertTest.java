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
 * Prepaid finance payables pushed to other finance receivables (scenario push-writeback/prepaid-asstact.json,
 * ApPrePaidAsstactConvertPlugin): the counterparty is the invoicing supplier of the payable's purchase order,
 * the receiving org the settlement org when it has the fund function, else empty.
 */
public class ApPrePaidAsstactConvertTest {

    @Test
    public void counterpartyFromThePurchaseOrder() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/push-writeback/prepaid-asstact.json"));

        List<DynamicObject> targets = run.step(0).getValue(ConvertOperationResult.class).getTargets();
        // 502 is the purchase order's invoicing supplier, not the payable's own counterparty.
        assertEquals(502L, targets.get(0).getLong("asstact.id"));
        assertEquals(100L, targets.get(0).getLong("recorg.id"));
        assertEquals(501L, targets.get(1).getLong("asstact.id"));
        // The second bill's settlement org lacks the fund function, so recorg is left null rather
        // than copied.
        assertNull(targets.get(1).get("recorg"));
    }
}
