package kd.fi.arapcommon.convert;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Finance payables pushed to payment bills (scenario push-writeback/finap-paybill.json): each payment row
 * takes the core bill type of the payable row with its core bill; a row whose payable row has none stays empty.
 */
public class FinBillToCasPayBillConvertTest {

    @Test
    public void coreBillTypeFromTheSourceRows() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/push-writeback/finap-paybill.json"));

        List<DynamicObject> targets = run.step(0).getValue(ConvertOperationResult.class).getTargets();
        // Each target row takes the core bill type of its own source row.
        assertEquals("pm_purorderbill", targets.get(0).getDynamicObjectCollection("entry").get(0).getString("e_corebilltype"));
        assertEquals("conm_purcontract", targets.get(1).getDynamicObjectCollection("entry").get(0).getString("e_corebilltype"));
        // A source row without a core bill gives an empty string, not null.
        assertEquals("", targets.get(1).getDynamicObjectCollection("entry").get(1).getString("e_corebilltype"));
    }
}
