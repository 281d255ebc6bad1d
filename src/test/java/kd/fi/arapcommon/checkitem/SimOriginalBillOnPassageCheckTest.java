package kd.fi.arapcommon.checkitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Original invoice bills in passage (scenario period-close/close-check.json): the period-close check item
 * fails on the org's audited bills of the period with an unpushed amount, and check item AR009 refuses the
 * close account of that org.
 */
public class SimOriginalBillOnPassageCheckTest {

    @Test
    public void billsInPassageStopThePeriod() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/period-close/close-check.json"));

        // A failed check points to the sim_original_bill view, filtered to the offending bill ids.
        CheckResult failed = run.step(0).getValue(CheckResult.class);
        assertFalse(failed.isSuccess());
        assertEquals("sim_original_bill", failed.getOnlineViewId());
        // The query params are a serialized QFilter. Its value must be exactly the list of failing
        // ids.
        assertEquals(List.of(31L), QFilter.fromSerializedString(failed.getOnlineQueryParams()).getValue());
        assertTrue(run.step(1).getValue(CheckResult.class).isSuccess());

        // endsWith only, because the message may carry a prefix. The org name is part of the
        // wording checked.
        assertTrue(run.step(2).getValue(CustomApiResult.class).getMessage()
                .endsWith("组织“华东公司”存在已开票未确认应收的开票申请单，请关注应收是否入账。"));
        DynamicObject refused = (DynamicObject) run.step(2).getShown().get(0);
        assertEquals("截止2024-03-31，开票申请单有1张已开票未确认应收的单据。",
                refused.getDynamicObjectCollection("entryentity").get(0).getString("failedmessage"));
        // The second shown form belongs to an org that passes, so its failure entry is empty.
        assertTrue(((DynamicObject) run.step(2).getShown().get(1)).getDynamicObjectCollection("entryentity").isEmpty());
    }
}
