package kd.fi.arapcommon.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * The match-verify form (scenario verify-woff/verify-check.json): a passing pair is verified through the
 * AR sales-out verify service, which writes the record and both bills' verified quantities; failing
 * checks list their items and verify nothing.
 */
public class VerifyCheckTest {

    @Test
    public void checkedPairIsVerifiedAndFailedChecksAreListed() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/verify-woff/verify-check.json"));
        // The match-verify success is searched for across the whole run's text, not in one step.
        assertTrue(run.getText(), run.getText().contains("success: 核销成功"));
        // Step 1 lists two failed items, the counterparty mismatch first.
        assertEquals("主辅方往来户不一致，请检查", checks(run, 1).get(0).getString("checkscope"));
        // RC-002 was not made from SO-001: by relation the pair fails the link check too
        assertEquals("主辅方分录没有关联关系，请检查", checks(run, 1).get(1).getString("checkscope"));
        // Step 2 fails because the main bill has nothing left unverified.
        assertEquals("主方单据未核销数量为0，请检查", checks(run, 2).get(0).getString("checkscope"));
        // by core bill number: an empty auxiliary property reads as 0 on both sides, a set one differs
        assertTrue(run.step(3).getText(), run.step(3).getText().contains("success: 匹配成功"));
        // Step 4's pair differs on a set auxiliary property, after step 3's empty one matched.
        assertEquals("主辅方物料辅助属性不一致", checks(run, 4).get(0).getString("checkscope"));

        // An empty filter array loads every record, so exactly one means the failed checks wrote
        // nothing.
        DynamicObject[] records = BusinessDataServiceHelper.load("ar_verifyrecord", "id", new QFilter[0]);
        assertEquals(1, records.length);
        DynamicObject row = records[0].getDynamicObjectCollection("entry").get(0);
        assertEquals(211L, row.getLong("e_billentryid"));
        // The row verifies 6 units for 678, which is 113 per unit.
        assertEquals(0, new BigDecimal("6").compareTo(row.getBigDecimal("e_verifyqty")));
        assertEquals(0, new BigDecimal("678").compareTo(row.getBigDecimal("e_verifyamount")));

        DynamicObject rev = BusinessDataServiceHelper.loadSingle(21L, "ar_revcfmbill");
        // The revenue confirmation's row is fully verified.
        assertEquals(0, rev.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unverifyqty").signum());
        DynamicObject salout = BusinessDataServiceHelper.loadSingle(1L, "im_saloutbill");
        // The sales-out row still has 4 units unverified.
        assertEquals(0, new BigDecimal("4").compareTo(
                salout.getDynamicObjectCollection("billentry").get(0).getBigDecimal("unverifyqty")));
    }

    private static DynamicObjectCollection checks(RunResult run, int step) {
        // Failed check items sit in the form's entryentity grid, one row per item.
        return run.step(step).getValue(FormView.class).getModel().getEntryEntity("entryentity");
    }
}
