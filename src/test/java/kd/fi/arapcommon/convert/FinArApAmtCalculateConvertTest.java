package kd.fi.arapcommon.convert;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * AR business bills pushed to AR bills (scenario push-writeback/busbill-finar-split.json,
 * FinArApAmtCalculateConvertPlugin after FinArLocAmtConvertPlugin): the customer's paying, invoicing and
 * delivering customers, the head totals and open amounts, and the plan rows built for the bill.
 */
public class FinArApAmtCalculateConvertTest {

    @Test
    public void customersTotalsAndPlan() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/push-writeback/busbill-finar-split.json"));

        DynamicObject bill = run.step(0).getValue(ConvertOperationResult.class).getTargets().get(0);
        // The paying customer is taken from the customer. The invoicing customer is set per row,
        // as the second row shows.
        assertEquals(502L, bill.getLong("paymentcustomerid.id"));
        assertEquals(503L, bill.getDynamicObjectCollection("entry").get(1).getLong("e_invoicecustomerid.id"));
        // The head open amount equals the single plan row.
        assertEquals(0, new BigDecimal("339.01").compareTo(bill.getBigDecimal("unsettleamount")));
        // 339.01 × 7.1 = 2406.971, rounded to 2 places.
        assertEquals(0, new BigDecimal("2406.97").compareTo(bill.getBigDecimal("reclocalamt")));
        assertEquals(0, new BigDecimal("339.01").compareTo(
                bill.getDynamicObjectCollection("planentity").get(0).getBigDecimal("planpricetax")));
    }
}
