package kd.fi.arapcommon.service;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Services the AR/AP applications call (scenarios other/discount-rate.json, other/suite-check.json).
 */
public class ArApServiceCallsTest {

    @Test
    public void discountIsSpreadByShare() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/other/discount-rate.json"));
        assertEquals(Map.of(1, new BigDecimal("3.33"), 3, new BigDecimal("6.67")), run.step(0).getValue());
        assertEquals(Map.of(), run.step(1).getValue());
    }

    @Test
    public void kitRowsOverTheShippedQuantityAreFound() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/other/suite-check.json"));
        Map<?, ?> left = (Map<?, ?>) run.step(0).getValue();
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) left.get(7001L)));
        assertEquals(Map.of("AR-K2", List.of(1)), run.step(1).getValue());
    }
}
