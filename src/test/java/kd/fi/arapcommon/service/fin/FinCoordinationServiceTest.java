package kd.fi.arapcommon.service.fin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Coordination after audit (scenario push-writeback/fin-coordination.json): the AR and AP audits start
 * FinCoordinationService, whose recpaycoordination makes the internal org's payables (receivables) of the
 * bills whose counterparty is an internal org; an external customer's bill is left, and a target org that has
 * not finished its initialisation gets nothing.
 */
public class FinCoordinationServiceTest {

    @Test
    public void auditCoordinatesInternalBills() throws Exception {
        // Steps are indexed in the order the scenario file lists them.
        RunResult run = Runner.run(Path.of("scenarios/push-writeback/fin-coordination.json"));

        List<?> payables = run.step(0).getShown();
        assertEquals(2, payables.size());
        DynamicObject first = (DynamicObject) payables.get(0);
        assertEquals(300L, first.getLong("org.id"));
        // compareTo rather than equals, because BigDecimal.equals also compares scale, so 226 and
        // 226.00 would differ.
        assertEquals(0, new BigDecimal("226").compareTo(
                first.getDynamicObjectCollection("detailentry").get(1).getBigDecimal("e_pricetaxtotal")));

        List<?> receivables = run.step(1).getShown();
        assertEquals(2, receivables.size());
        // The receivable made from the AP side belongs to org 100.
        assertEquals(100L, ((DynamicObject) receivables.get(0)).getLong("org.id"));
        // The third step makes no bill at all.
        assertTrue(run.step(2).getShown().isEmpty());
    }

    @Test
    public void eachBillOfABatchIsDecidedOnItsOwnCounterparty() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/push-writeback/fin-coordination.json"));

        // One bill in a batch is coordinated and another is not, so the counterparty is decided
        // per bill.
        List<?> payables = run.step(3).getShown();
        assertEquals(1, payables.size());
        // The one payable made traces back to source bill 8.
        assertEquals(8L, ((DynamicObject) payables.get(0)).getLong("sourcebillid"));
    }
}
