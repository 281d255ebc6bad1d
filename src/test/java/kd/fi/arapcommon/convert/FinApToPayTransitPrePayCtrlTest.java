package kd.fi.arapcommon.convert;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Finance payables pushed to payment bills under the prepayment control (scenario
 * push-writeback/finap-paybill-prepayctrl.json, FinApToPayTransitPrePayCtrlPlugin): a payable of a changed
 * purchase order whose prepayment is paid passes; one whose prepayment is not paid is stopped.
 */
public class FinApToPayTransitPrePayCtrlTest {

    @Test
    public void unpaidPrepaymentStopsThePush() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/push-writeback/finap-paybill-prepayctrl.json"));

        // This payable's purchase order prepayment is paid, so the push passes.
        assertTrue(run.step(0).getValue(ConvertOperationResult.class).isSuccess());
        ConvertOperationResult stopped = run.step(1).getValue(ConvertOperationResult.class);
        assertFalse(stopped.isSuccess());
        // startsWith, because further text may follow. The bill and purchase order numbers lead
        // the message.
        assertTrue(stopped.getMessage().startsWith("单据编号AP-901：采购订单 PO-901变更的预付款信息未能将财务应付单同步至最新的冻结状态。"));
    }
}
