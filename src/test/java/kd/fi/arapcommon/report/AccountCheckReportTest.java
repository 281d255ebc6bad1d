package kd.fi.arapcommon.report;

import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The AP account check report's form (scenario reports/accountcheck.json): the login org and the org's
 * standard currency as defaults, and a required filter field left empty refuses the query.
 */
public class AccountCheckReportTest {

    @Test
    public void defaultsAndTheRequiredFieldCheck() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/reports/accountcheck.json"));

        assertTrue(run.step(0).getText().contains("orgs = [{fbasedataid=100}]"));
        assertTrue(run.step(0).getText().contains("q_currency = [{fbasedataid=1}]"));
        assertTrue(run.step(1).getText().contains("请填写“记账日期至”。"));
    }
}
