/*
 * Each step's value is the list of BusValidatorResult returned by validate; the tests reduce it to
 * sorted billno#seq keys, so the order of the results does not matter, and then spot-check the
 * message text.
 */
package kd.fi.arapcommon.validator.paysecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Pay security (scenarios/exec-control/paysecurity-*.json): the AR/AP applications call validate(billIds,
 * operateKey); rows that go beyond the estimated bill they come from, as the enabled execution controls ask,
 * come back with their message; rows that keep within it do not.
 */
public class PaySecurityTest {

    /**
     * The cast does not check the element type at runtime; a step whose list holds something else
     * fails only when an element is used.
     */
    @SuppressWarnings("unchecked")
    private static List<BusValidatorResult> results(RunResult run, int step) {
        return (List<BusValidatorResult>) run.step(step).getValue();
    }

    private static List<String> rows(List<BusValidatorResult> results) {
        // Sorting makes the comparison independent of result order; for example, AP-811 seq 2
        // before seq 1 still gives [AP-811#1, AP-811#2]. A row reported twice shows up as a
        // duplicate key.
        return results.stream().map(r -> r.getBillNo() + "#" + r.getSeq()).sorted().collect(Collectors.toList());
    }

    @Test
    public void payablesAndReceivedInvoicesBeyondTheEstimatedPayable() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/exec-control/paysecurity-ap.json"));

        assertEquals(List.of("AP-811#1", "AP-811#2"), rows(results(run, 0)));
        // get(0) depends on the results' own order, unlike rows(), so this check expects the first
        // result to carry the quantity message.
        assertTrue(results(run, 0).get(0).getMessage().contains("数量累计值与暂估应付单数量的差异超过容差范围"));
        assertEquals(List.of("AP-814#1", "AP-815#1"), rows(results(run, 1)));
        assertEquals(List.of("INV-821#1"), rows(results(run, 2)));
    }

    @Test
    public void receivablesBeyondTheAllowanceOfTheSystemParameter() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/exec-control/paysecurity-ar.json"));

        List<BusValidatorResult> finAr = results(run, 0);
        assertEquals(List.of("AR-851#1", "AR-851#2"), rows(finAr));
        assertTrue(finAr.stream().anyMatch(r -> r.getSeq() == 1 && r.getMessage().startsWith(
                "单据编号AR-851：明细第1行，按暂估应收单BB-841查询的财务应收单、手工冲回的暂估应收冲回单金额累计值")));
        assertEquals(List.of("INV-861#1"), rows(results(run, 1)));
        // The single invoice row's message must have exactly two newline-separated lines.
        assertEquals(2, results(run, 1).get(0).getMessage().split("\n").length);
        assertEquals(List.of("SIM-871#1"), rows(results(run, 2)));
    }
}
