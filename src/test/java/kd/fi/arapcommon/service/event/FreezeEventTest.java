package kd.fi.arapcommon.service.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The purchase-order events (scenario freeze/prepay-change-event.json): FinApFreezeByPreChange freezes the AP
 * bills of an order whose prepay is not paid and releases those whose prepay is; PurBillIsOverPayChange
 * releases the bills of an order that now allows overpaying.
 */
public class FreezeEventTest {

    @Test
    public void prepayAndOverpayChangesFreezeAndReleaseTheOrdersBills() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/freeze/prepay-change-event.json"));
        assertNull(run.step(0).getError());
        assertNull(run.step(1).getError());
        // PO-501 prepay 100, nothing paid; PO-502 prepay 50, paid 60 less 10 refunded; PO-503 80, paid 30.
        assertEquals(List.of("AP-051 allfreeze", "AP-052 unfreeze", "AP-053 allfreeze"), states(run.step(0)));
        // Step 1 shows only AP-053, which the overpay change releases.
        assertEquals(List.of("AP-053 unfreeze"), states(run.step(1)));
    }

    /** prepay-pay-freeze.json: the payable's audit freezes, the cash application's pay, refund and their cancels release and freeze. */
    @Test
    public void auditAndCashStepsFreezeAndReleaseByPrepay() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/freeze/prepay-pay-freeze.json"));
        assertEquals(List.of("AP-071 allfreeze", "AP-072 allfreeze", "AP-073 unfreeze"), states(run.step(0)));
        // Paying releases AP-071, while AP-072 stays frozen.
        assertEquals(List.of("AP-071 unfreeze", "AP-072 allfreeze"), states(run.step(1)));
        // The refund and the cancels that follow flip AP-071 between frozen and released.
        assertEquals(List.of("AP-071 allfreeze"), states(run.step(2)));
        assertEquals(List.of("AP-071 unfreeze"), states(run.step(3)));
        assertEquals(List.of("AP-071 allfreeze"), states(run.step(4)));
    }

    private static List<String> states(RunResult.Step step) {
        List<String> states = new ArrayList<>();
        // Each step's shown bills are read in order as "number state".
        for (Object bill : step.getShown()) {
            states.add(((DynamicObject) bill).getString("billno") + " " + ((DynamicObject) bill).getString("freezestate"));
        }
        return states;
    }
}
