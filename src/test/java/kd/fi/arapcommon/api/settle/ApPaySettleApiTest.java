/*
 * Each test first runs the settle scenario and then checks AP finance bill 101 and payment 201
 * through amounts(). amounts() flattens the settle status, the head's settled and unsettled
 * amounts and each plan row's pair into one comparable string. The first test reads the scenario's
 * own steps in order: settle, two refused calls, then unsettle. The other two call
 * SDKServiceHelper.apPayAssignSettle by head after the scenario and reload the bills through
 * BusinessDataServiceHelper to see what was stored.
 */
package kd.fi.arapcommon.api.settle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;
import kd.fi.arapcommon.helper.SDKServiceHelper;

/**
 * The settle, settle-date and unsettle APIs on an AP finance bill and payments (scenario
 * settle/ap-pay-settle.json): the payment settles the bill's plan rows in order, one record a row, dated
 * as asked; unsettling puts every amount back and removes the records.
 */
public class ApPaySettleApiTest {

    @Test
    public void settleWritesRecordsAndAmountsAndUnsettleUndoesThem() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/settle/ap-pay-settle.json"));
        assertNull(run.step(0).getError());
        List<Object> shown = run.step(0).getShown();
        DynamicObject bill = (DynamicObject) shown.get(0);
        // Step 0 shows the bill, then the payment, then the settle records. The bill's 300 is
        // split over plan rows of 100 and 200. Paying 250 fills the first row and puts 150 on the
        // second, which leaves 50 open, so the status is partsettle.
        assertEquals("partsettle 250.00 50.00 [100.00/0.00, 150.00/50.00]", amounts(bill));
        DynamicObject pay = (DynamicObject) shown.get(1);
        assertEquals("settled", pay.getString("settlestatus"));
        assertEquals(0, pay.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt").signum());
        List<String> records = new ArrayList<>();
        // Index 2 onward holds only settle records. The date is taken from the Instant's text,
        // which is UTC, by its first ten characters.
        for (Object o : shown.subList(2, shown.size())) {
            DynamicObject record = (DynamicObject) o;
            records.add(record.getString("settlerelation") + " " + record.getString("billstatus") + " "
                    + record.getDate("settledate").toInstant().toString().substring(0, 10) + " "
                    + record.getBigDecimal("totalsettleamt").setScale(2) + " "
                    + record.getDynamicObjectCollection("entry").get(0).getString("billnum"));
        }
        // There is one record per plan row, 100 and 150, and both point at PAY-201 with the
        // requested date.
        assertEquals(List.of("appaysettle C 2024-03-20 100.00 PAY-201", "appaysettle C 2024-03-20 150.00 PAY-201"), records);

        // Only a fragment of each message is checked. The first says the main and assistant bills'
        // currencies differ; the second says the settle date is earlier than the business system's
        // current date.
        assertTrue(run.step(1).getError().getMessage().contains("主辅方单据币种不同"));
        assertTrue(run.step(2).getError().getMessage().contains("接口指定的结算日期不能小于业务系统的当前日期"));

        assertNull(run.step(3).getError());
        // After unsettle the bill is back to 0 settled and 300 open. An empty QFilter array then
        // loads every ap_settlerecord, and none may remain.
        assertEquals("unsettle 0.00 300.00 [0.00/100.00, 0.00/200.00]", amounts((DynamicObject) run.step(3).getShown().get(0)));
        assertEquals(0, BusinessDataServiceHelper.load("ap_settlerecord", "id", new QFilter[0]).length);
    }

    @Test
    public void anAssignedAmountOverTheOpenAmountIsRefusedAndNothingIsWritten() throws Exception {
        Runner.run(Path.of("scenarios/settle/ap-pay-settle.json"));
        try {
            // The call asks to settle 400 on bill 101 by head while only 300 is open, so it must
            // throw before writing.
            SDKServiceHelper.apPayAssignSettle("{\"orgId\": 100, \"settleType\": \"auto\", \"settleDetailType\": \"byhead\","
                    + " \"mainDetailParamList\": [{\"billId\": 101, \"settleAmt\": 400}],"
                    + " \"asstDetailParamList\": [{\"billId\": 201, \"settleAmt\": 250}]}");
            fail("400 against an open 300 must be refused");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("单据AP-101的允许结算金额小于指定的结算金额"));
        }
        // Reloading the bill shows the same figures as after the scenario's unsettle step, which
        // proves the refused call changed nothing.
        assertEquals("unsettle 0.00 300.00 [0.00/100.00, 0.00/200.00]",
                amounts(BusinessDataServiceHelper.loadSingle(101L, "ap_finapbill")));
    }

    @Test
    public void anAssignedAmountSettlesThatMuchOnly() throws Exception {
        Runner.run(Path.of("scenarios/settle/ap-pay-settle.json"));
        SDKServiceHelper.apPayAssignSettle("{\"orgId\": 100, \"settleType\": \"auto\", \"settleDetailType\": \"byhead\","
                + " \"mainDetailParamList\": [{\"billId\": 101, \"settleAmt\": 120}],"
                + " \"asstDetailParamList\": [{\"billId\": 201, \"settleAmt\": 120}]}");
        // The 120 fills the first plan row's 100 and takes 20 from the second, leaving 180 there.
        // On the payment side, 250 less 120 leaves 130.
        assertEquals("partsettle 120.00 180.00 [100.00/0.00, 20.00/180.00]",
                amounts(BusinessDataServiceHelper.loadSingle(101L, "ap_finapbill")));
        DynamicObject pay = BusinessDataServiceHelper.loadSingle(201L, "cas_paybill");
        // BigDecimal.equals also compares scale, so setScale(2) is needed to match "130.00".
        assertEquals(new BigDecimal("130.00"), pay.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt").setScale(2));
    }

    /** Settle status, settled and unsettled amounts, and each plan row's settled/unsettled amount. */
    private static String amounts(DynamicObject bill) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("planentity")) {
            // setScale(2) with no rounding mode throws ArithmeticException if an amount carries
            // more than two nonzero decimals.
            rows.add(row.getBigDecimal("plansettledamt").setScale(2) + "/" + row.getBigDecimal("unplansettleamt").setScale(2));
        }
        return bill.getString("settlestatus") + " " + bill.getBigDecimal("settleamount").setScale(2) + " "
                + bill.getBigDecimal("unsettleamount").setScale(2) + " " + rows;
    }
}
