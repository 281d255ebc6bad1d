/*
 * Each test builds its scenario inline as JSON, runs the aradjexchop operation on ar_adjustexch
 * records, and reads each record's messages through FinApBillValidationTest.messages, which
 * matches them by primary key.
 */
package kd.fi.arapcommon.validator;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Runner;

/**
 * The period rules of the real-time adjustment (AdjExchOpValidator): only unadjusted records, of a period not before
 * the org's current one and closed (ending before the current date).
 */
public class AdjExchOpValidatorTest {

    @Test
    public void periodsMustBeCurrentOrLaterAndClosed() throws Exception {
        // The org's current period is 202403 and its current date 2024-04-01; record 1 (period
        // 202402) is marked adjusted, and record 2 (period 202404) ends 2024-04-30, after the
        // current date.
        String json = "{\"user\": 10, \"org\": 100, \"data\": {"
                + "\"bos_org\": [{\"id\": 100, \"number\": \"ORG-100\", \"name\": \"华东公司\"}],"
                + "\"bd_periodtype\": [{\"id\": 1}],"
                + "\"bd_period\": [{\"id\": 202402, \"name\": \"2024年第2期\", \"periodtype\": 1, \"periodyear\": 2024, \"periodnumber\": 2, \"enddate\": \"2024-02-29\"},"
                + " {\"id\": 202403, \"name\": \"2024年第3期\", \"periodtype\": 1, \"periodyear\": 2024, \"periodnumber\": 3, \"enddate\": \"2024-03-31\"},"
                + " {\"id\": 202404, \"name\": \"2024年第4期\", \"periodtype\": 1, \"periodyear\": 2024, \"periodnumber\": 4, \"enddate\": \"2024-04-30\"}],"
                + "\"ar_init\": [{\"id\": 51, \"org\": 100, \"startperiod\": 202402, \"curperiod\": 202403, \"currentdate\": \"2024-04-01\"}],"
                + "\"standin_param\": [{\"app\": \"ar\", \"org\": 100, \"paramkey\": \"ar_031\", \"paramvalue\": true}],"
                + "\"ar_adjustexch\": [{\"id\": 1, \"org\": 100, \"bizsystem\": \"AR\", \"period\": 202402, \"isadjexch\": true},"
                + " {\"id\": 2, \"org\": 100, \"bizsystem\": \"AR\", \"period\": 202404}]},"
                + "\"steps\": [{\"operate\": \"aradjexchop\", \"entity\": \"ar_adjustexch\", \"ids\": [1, 2]}]}";
        OperationResult result = Runner.runText(json).step(0).getValue(OperationResult.class);

        // A one-element list means record 1 gets exactly this message and nothing else, although
        // its period 202402 also lies before the current period 202403.
        assertEquals(List.of("组织：华东公司，期间：2024年第2期，只有未调汇的组织才可以进行调汇，请取消调汇后重试。"),
                FinApBillValidationTest.messages(result, 1L));
        // Record 2 is not adjusted, but its period ends 2024-04-30, after the current date
        // 2024-04-01, so it is refused as not closed.
        assertEquals(List.of("组织：华东公司，期间：2024年第4期，未关账到调汇期间的结束日期，不允许调汇。"),
                FinApBillValidationTest.messages(result, 2L));
    }

    @Test
    public void orgWithoutInitRecordHasNotFinishedInitialization() throws Exception {
        // There is no ar_init row for org 100 here, so the org has no initialisation record at
        // all; the period carries only a name and end date.
        String json = "{\"user\": 10, \"org\": 100, \"data\": {"
                + "\"bos_org\": [{\"id\": 100, \"number\": \"ORG-100\", \"name\": \"华东公司\"}],"
                + "\"bd_period\": [{\"id\": 202403, \"name\": \"2024年第3期\", \"enddate\": \"2024-03-31\"}],"
                + "\"standin_param\": [{\"app\": \"ar\", \"org\": 100, \"paramkey\": \"ar_031\", \"paramvalue\": true}],"
                + "\"ar_adjustexch\": [{\"id\": 1, \"org\": 100, \"bizsystem\": \"AR\", \"period\": 202403}]},"
                + "\"steps\": [{\"operate\": \"aradjexchop\", \"entity\": \"ar_adjustexch\", \"ids\": [1]}]}";
        OperationResult result = Runner.runText(json).step(0).getValue(OperationResult.class);

        // The message still names the org and the period, so both are resolved even when the org
        // has no initialisation record.
        assertEquals(List.of("组织：华东公司，期间：2024年第3期，未结束初始化不允许调汇。"),
                FinApBillValidationTest.messages(result, 1L));
    }
}
