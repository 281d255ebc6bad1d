package kd.fi.arapcommon.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Close and anti-close through the web API (scenario period-close/closeaccount-api.json): an org that passes
 * the checks gets the day after the close date as its current date; an org with an unaudited bill before the
 * close date is refused and keeps the check results.
 */
public class CloseAccountApiTest {

    /**
     * Formats currentdate in the JVM's default time zone.
     */
    private static String day(Object o) {
        return new SimpleDateFormat("yyyy-MM-dd").format(((DynamicObject) o).getDate("currentdate"));
    }

    @Test
    public void closesTheOrgsThatPassAndReopens() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/period-close/closeaccount-api.json"));

        CustomApiResult<?> close = run.step(0).getValue(CustomApiResult.class);
        // One refused org makes the whole call report failure, with that org's reason at the end
        // of the message.
        assertFalse(close.getStatus());
        assertTrue(close.getMessage().endsWith("组织“华南公司”存在未审批的单据或已审批但现销未结算的单据，无法关账。"));
        List<Object> after = run.step(0).getShown();
        // The passing org moves to the day after the 2024-03-31 close date, while the refused org
        // keeps 2024-03-01.
        assertEquals("2024-04-01", day(after.get(0)));
        assertEquals("2024-03-01", day(after.get(1)));
        // The refused org keeps the failed check as a row of its entryentity.
        assertEquals("截止2024-03-31，暂估应收单有1张是提交待审核的单据。",
                ((DynamicObject) after.get(1)).getDynamicObjectCollection("entryentity").get(0).getString("failedmessage"));

        // A close date earlier than the org's current date is refused.
        assertTrue(run.step(1).getValue(CustomApiResult.class).getMessage().endsWith("组织“华东公司”关账日期不能小于该组织当前日期。"));
        assertEquals("组织对应的月末关账记录不存在。", run.step(2).getValue(CustomApiResult.class).getMessage());

        assertTrue(run.step(3).getValue(CustomApiResult.class).getStatus());
        // Anti-closing succeeds and sets the shown org's current date to 2024-03-16.
        assertEquals("2024-03-16", day(run.step(3).getShown().get(0)));
    }
}
