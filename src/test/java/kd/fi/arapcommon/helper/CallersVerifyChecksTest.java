package kd.fi.arapcommon.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The checks the AR/AP applications call around verify, unverify and unaudit (scenario
 * callers/verify-checks.json): verify locks (the manual verify's in a transaction), unfinished verify transactions, verify numbers, the stock
 * verify parameter, settle records before unaudit, revenue verify records before unverify, tolerance schemes
 * and settlement types.
 */
public class CallersVerifyChecksTest {

    @Test
    public void verifyLocksNumbersAndChecks() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/callers/verify-checks.json"));
        assertNull(run.step(0).getError());
        assertTrue(run.step(1).getText(), run.step(1).getText().contains("正在进行核销相关业务的财务应付单[AP-702]"));
        assertNull(run.step(3).getError());
        assertTrue(run.step(5).getText(), run.step(5).getText().contains("存在未完成的核销分布式事务"));

        assertEquals("{701-711=1, 702-711=2}", String.valueOf(run.step(7).getValue()));
        assertTrue(run.step(8).getText().contains("核销记录编码规则不允许扩展"));
        assertEquals("true false", run.step(9).getValue() + " " + run.step(10).getValue());
        List<?> kept = (List<?>) run.step(11).getValue();
        assertEquals(1, kept.size());
        assertEquals("AP-701", ((DynamicObject) kept.get(0)).getString("billno"));
        assertEquals("true false", run.step(12).getValue() + " " + run.step(13).getValue());

        Map<?, ?> unaudit = (Map<?, ?>) run.step(14).getValue();
        // The keys go through a TreeSet so the check does not depend on the map's iteration order.
        assertEquals("[721, 722, 723]", new java.util.TreeSet<>(unaudit.keySet()).toString());
        // The keys are Long, so lookups need 721L; 723 has an entry, but its message is not
        // checked.
        assertEquals("单据对应的结算记录已生成凭证，无法反审核。", unaudit.get(721L));
        assertEquals("单据对应的结算记录结算日期早于组织的当前日期，无法反审核。", unaudit.get(722L));
        assertEquals("{721=单据对应的结算记录已生成凭证，无法撤销。}", String.valueOf(run.step(15).getValue()));

        // The step values are joined by spaces so one assertion checks all four; a null value
        // prints as "null" and fails the comparison.
        assertEquals("true false false true", run.step(16).getValue() + " " + run.step(17).getValue() + " "
                + run.step(18).getValue() + " " + run.step(19).getValue());
        assertEquals("true false", run.step(20).getValue() + " " + run.step(21).getValue());
        assertEquals("81 0 0 82", run.step(22).getValue() + " " + run.step(23).getValue() + " " + run.step(24).getValue()
                + " " + run.step(25).getValue());

        // the manual verify lock holds while the form's transaction is open, and only then
        assertTrue(run.step(27).getText(), run.step(27).getText().contains("核销相关业务的财务应付单[AP-701,AP-702]"));
        assertNull(run.step(28).getError());
        assertNull(run.step(31).getError());
    }
}
