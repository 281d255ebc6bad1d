/*
 * The tests share one data fragment and wrap it with steps on ap_closeaccount record 1. The
 * anti-close test closes first, so later steps start from a closed org. It then checks three
 * refused dates and one accepted date, each step reading its own messages.
 */
package kd.fi.arapcommon.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The close and anti-close validators on the AP side: the close reads the AP check items only, and the
 * anti-close date must lie between the day before the start date, the current period and the current date.
 */
public class CloseAccountValidatorsTest {

    /**
     * The only check item belongs to app ar, and its condition (billstatus = B) matches AP-021,
     * dated inside the current period; an AP close passes only if it does not read this item.
     */
    private static final String DATA = "\"user\": 10, \"org\": 100, \"data\": {"
            + "\"bos_org\": [{\"id\": 100, \"number\": \"ORG-100\", \"name\": \"华东公司\"}],"
            + "\"bd_period\": [{\"id\": 202403, \"number\": \"202403\", \"begindate\": \"2024-03-01\", \"enddate\": \"2024-03-31\"}],"
            + "\"ap_init\": [{\"id\": 1, \"org\": 100, \"startdate\": \"2024-01-01\", \"isfinishinit\": true, \"curperiod\": 202403,"
            + " \"currentdate\": \"2024-03-01\"}],"
            + "\"fcm_checkitem\": [{\"id\": 11, \"app\": \"ar\", \"enable\": true, \"number\": \"AR001\", \"checkbill\": \"ap_finapbill\","
            + " \"checkcondition\": \"{\\\"p\\\": \\\"billstatus\\\", \\\"cp\\\": \\\"=\\\", \\\"v\\\": \\\"B\\\"}\"}],"
            + "\"ap_finapbill\": [{\"id\": 21, \"billno\": \"AP-021\", \"billstatus\": \"B\", \"org\": 100, \"bizdate\": \"2024-03-10\"}]}";

    /**
     * Builds one step's JSON. The given day gets " 00:00:00" appended, so callers pass a date
     * without a time, and option names the option key the operation reads.
     */
    private static String step(String op, String option, String date) {
        return "{\"operate\": \"" + op + "\", \"entity\": \"ap_closeaccount\", \"ids\": [1], \"option\": {\"" + option
                + "\": \"" + date + " 00:00:00\"}}";
    }

    /**
     * Collects the messages of every bill in the step, not per id. With a single id 1 in each
     * step, that equals the messages of that record.
     */
    private static List<String> messages(RunResult run, int step) {
        return run.step(step).getValue(OperationResult.class).getAllErrorOrValidateInfo().stream()
                .map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    public void apCloseIgnoresTheArCheckItems() throws Exception {
        RunResult run = Runner.runText("{" + DATA + ", \"steps\": [" + step("closeaccount", "closedate", "2024-03-31") + "]}");

        assertTrue(run.step(0).getValue(OperationResult.class).isSuccess());
    }

    @Test
    public void antiCloseDateBounds() throws Exception {
        // Step order matters: step 0 closes to 2024-03-31. The anti-close dates then go before the
        // start date, inside February, after the current date and finally to 2024-02-29, which is
        // accepted.
        RunResult run = Runner.runText("{" + DATA + ", \"steps\": ["
                + step("closeaccount", "closedate", "2024-03-31") + ", "
                + step("anticloseaccount", "anticlosedate", "2023-12-30") + ", "
                + step("anticloseaccount", "anticlosedate", "2024-02-27") + ", "
                + step("anticloseaccount", "anticlosedate", "2024-04-01") + ", "
                + step("anticloseaccount", "anticlosedate", "2024-02-29") + "]}");

        // 2023-12-30 is two days before the start date 2024-01-01, one day earlier than the lowest
        // date allowed (2023-12-31).
        assertEquals(List.of("组织“华东公司”选择的“反关账日期”不能小于组织启用日期的前一天，请重新维护。"), messages(run, 1));
        assertEquals(List.of("组织“华东公司”已结账，选择的“反关账日期”应该大于当前期间的开始日期。"), messages(run, 2));
        assertEquals(List.of("组织“华东公司”选择的“反关账日期”应该小于“当前日期”，请重新维护。"), messages(run, 3));
        assertTrue(run.step(4).getValue(OperationResult.class).isSuccess());
    }
}
