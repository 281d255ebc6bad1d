package kd.fi.arapcommon.writeback;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Revenue confirmations of AR business bills (scenario push-writeback/busbill-revcfm-repair.json,
 * RevCfmSrcBillWriteBackRepair): the write-back registers the AR repair service for the business bills made
 * before the upgrade, split by whether their payment property is amount-based.
 */
public class RevCfmSrcBillWriteBackRepairTest {

    @Test
    public void historicalBillsRegisteredForRepair() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/push-writeback/busbill-revcfm-repair.json"));

        List<?> sessions = run.step(1).getValue(List.class);
        // reduce((a, b) -> b) keeps the last session with the repair scenes code, so a later
        // registration wins. get() fails the test if there is none.
        ECSession repair = (ECSession) sessions.stream()
                .filter(s -> "arap_dataupgrade_repair".equals(((ECSession) s).getScenesCode())).reduce((a, b) -> b).get();
        CommonParam param = (CommonParam) repair.getBranches().get(0).getParam();
        assertEquals("DataUpgradeRepairService", repair.getBranches().get(0).getServiceName());
        // Set equality ignores order but needs the exact ids: bill 1 is repaired by base quantity
        // and bill 3 by base amount, and no other bill is registered.
        assertEquals(Set.of(1L), param.get("busArBaseQtybillIds"));
        assertEquals(Set.of(3L), param.get("busArBaseAmtbillIds"));
    }
}
