package kd.fi.arapcommon.service.adjustexch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;
import kd.fi.arapcommon.validator.FinApBillValidationTest;

/**
 * Exchange adjustment (scenario adjexch-plan-expense/adjexch.json): the open USD receivables of 2024年第3期 are
 * revalued at 7.2 through the list, dialog and task; cancelling removes the bills; the operation adjusts again.
 */
public class AdjustExchangeTest {

    @Test
    public void openReceivablesAreRevaluedAtThePeriodEndRate() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/adjexch-plan-expense/adjexch.json"));

        // Step 0 first opens the exchange rate source page.
        assertTrue(run.step(0).getText().contains("opened url http://www.boc.cn/sourcedb/whpj/"));
        List<Object> shown = run.step(0).getShown();
        DynamicObject record = (DynamicObject) shown.get(0);
        assertTrue(record.getBoolean("isadjexch"));
        // compareTo ignores scale, so 250 equals 250.00 here.
        assertEquals(0, new BigDecimal("250").compareTo(record.getBigDecimal("gainloss")));
        DynamicObject fa001 = (DynamicObject) shown.get(2);
        assertEquals(11L, fa001.getLong("sourcebillid"));
        // A local balance of 7200 at rate 7.2 means 1000 USD. A gain of 200 means it was booked at
        // 7000, that is, at 7.0.
        assertEquals(0, new BigDecimal("7200").compareTo(fa001.getBigDecimal("curlocalbalance")));
        assertEquals(0, new BigDecimal("200").compareTo(fa001.getBigDecimal("gainloss")));
        // records 901 and 903, bills for FA-001 and FA-002 only (FA-003 is in CNY, FA-004 booked in April), two journals
        assertEquals(6, shown.size());

        // Step 1 fails with an error naming the org that takes no part in the adjustment.
        assertTrue(run.step(1).getError().getMessage().contains("华南公司"));

        OperationResult cancel = run.step(2).getValue(OperationResult.class);
        // Cancel succeeds only for 901. 903 gets exactly one message.
        assertEquals(List.of(901L), cancel.getSuccessPkIds());
        assertEquals(1, FinApBillValidationTest.messages(cancel, 903L).size());

        OperationResult adjust = run.step(3).getValue(OperationResult.class);
        assertEquals(List.of(901L), adjust.getSuccessPkIds());
        // 902 is refused because its org takes no part in the adjustment for that period.
        assertEquals(List.of("组织：华南公司，期间：2024年第3期，该组织不参与调汇，请修改后重试。"),
                FinApBillValidationTest.messages(adjust, 902L));
    }

    /** Without the setting, the dialog lists the currencies of the org's balances to the period end and its journals in the period. */
    @Test
    public void dialogListsTheCurrenciesOfBalancesAndJournals() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/adjexch-plan-expense/adjexch-currencies.json"));

        DynamicObject record = (DynamicObject) run.step(1).getShown().get(0);
        List<Long> currencies = new ArrayList<>();
        for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
            currencies.add(row.getLong("e_fromcurr.id"));
        }
        // Sorted because the entry order is not part of the rule.
        Collections.sort(currencies);
        assertEquals(List.of(2L, 4L), currencies);
        assertTrue(run.step(2).getError().getMessage().contains("华南公司"));
    }

    @Test
    public void listGeneratesBillsForTheFilteredOrgsCurrentPeriod() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/adjexch-plan-expense/genadjexch.json"));

        assertTrue(run.step(0).getText().contains("success: 调汇单生成成功。"));
        List<Object> bills = run.step(0).getShown();
        assertEquals(2, bills.size());
        for (Object o : bills) {
            // FA-201: 1000 from 7.1 to 6.9; FA-202: 500 from 6.8 to 6.9; the submitted FA-203 is left out
            DynamicObject bill = (DynamicObject) o;
            assertEquals(202405L, bill.getLong("period.id"));
            // Bill 21 (FA-201) gives 1000 × (6.9 - 7.1) = -200. FA-202 gives 500 × (6.9 - 6.8) =
            // 50.
            String gain = bill.getLong("sourcebillid") == 21L ? "-200" : "50";
            assertEquals(0, new BigDecimal(gain).compareTo(bill.getBigDecimal("gainloss")));
        }

        assertTrue(run.step(1).getText().contains("error: 调汇单失败"));
        // With no org chosen in the filter, nothing is generated and the step fails with this
        // message.
        assertEquals("筛选条件未选中组织，无法生成调汇单。", run.step(1).getError().getMessage());
    }
}
