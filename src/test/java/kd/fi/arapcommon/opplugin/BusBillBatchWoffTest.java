package kd.fi.arapcommon.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Batch write-off of AR business bills (scenario verify-woff/busbill-batchwoff.json): the reversal bills
 * take the negated open amounts, are audited, and write the source bills' open amounts down to zero;
 * refused bills and a second write-off show their messages.
 */
public class BusBillBatchWoffTest {

    @Test
    public void reversalBillsCancelTheSourceBills() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/verify-woff/busbill-batchwoff.json"));
        OperationResult result = run.step(0).getValue(OperationResult.class);
        // Bills 3 and 4 are refused, so only bills 1 and 2 succeed.
        assertEquals("[1, 2]", result.getSuccessPkIds().toString());
        String text = run.getText();
        // run.getText() spans every step, so the refusal messages are found whichever step printed
        // them.
        assertTrue(text, text.contains("ARB-003 (id 3): Error: 重估生成的单据不允许冲回。"));
        assertTrue(text, text.contains("ARB-004 (id 4): Error: 已经被冲回的明细分录不需要再次冲回。"));

        // One reversal bill per bill that succeeded.
        List<?> reversals = (List<?>) run.step(1).getValue();
        assertEquals(2, reversals.size());
        DynamicObject red = (DynamicObject) reversals.get(0);
        // The reversal is audited (status C) and carries the negated open amount and quantity of
        // its source.
        assertEquals("C", red.getString("billstatus"));
        assertEquals(0, red.getBigDecimal("recamount").compareTo(new BigDecimal("-1243")));
        assertEquals(0, red.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_quantity").compareTo(new BigDecimal("-10")));

        // The source bill is reloaded after the run, so signum() of 0 proves the zero open amount
        // was saved.
        DynamicObject blue = BusinessDataServiceHelper.loadSingle(1L, "ar_busbill");
        assertEquals(0, blue.getBigDecimal("unwoffamt").signum());
        assertEquals(0, blue.getDynamicObjectCollection("entry").get(1).getBigDecimal("e_unwoffqty").signum());
        // A second write-off finds no source bill left that meets the conversion rule.
        assertTrue(run.step(3).getError().getMessage().contains("没有满足转换规则条件的源单。"));
    }

    /** ap-busbill-woff.json: the AP business bill binds the same reversal, history write-back and repair. */
    @Test
    public void apBusinessBillsAreReversedAsOnTheArSide() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/verify-woff/ap-busbill-woff.json"));
        assertEquals("[1, 2]", run.step(0).getValue(OperationResult.class).getSuccessPkIds().toString());
        assertTrue(run.getText(), run.getText().contains("APB-003 (id 3): Error: 重估生成的单据不允许冲回。"));
        // Like the AR side, the first reversal is audited and carries the negated open amount,
        // here -791.
        DynamicObject red = (DynamicObject) ((List<?>) run.step(1).getValue()).get(0);
        assertEquals("C", red.getString("billstatus"));
        assertEquals(0, red.getBigDecimal("pricetaxtotal").compareTo(new BigDecimal("-791")));
        assertEquals(0, BusinessDataServiceHelper.loadSingle(1L, "ap_busbill").getBigDecimal("unwoffamt").signum());
        assertTrue(run.step(3).getError().getMessage().contains("没有满足转换规则条件的源单。"));

        // Bill 4 is not reversed and keeps 339 open, 300 of it without tax and 39 of it tax.
        DynamicObject src = BusinessDataServiceHelper.loadSingle(4L, "ap_busbill");
        assertEquals(0, src.getBigDecimal("unwoffamt").compareTo(new BigDecimal("339")));
        assertEquals(0, src.getBigDecimal("unwoffnotaxamt").compareTo(new BigDecimal("300")));
    }

    /**
     * finarbill-audit-woff.json: the AR finance bill's audit writes off its business bills (ArWoffService), an org
     * with ar_004 off keeps them; the write-off bill's audit reverses the adjustment bill
     * (BusBillWriteBackFromFinBillAuditService); the finance bill's delete deletes its reversal.
     */
    @Test
    public void finBillAuditWritesOffItsBusinessBills() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/verify-woff/finarbill-audit-woff.json"));
        List<?> adjusts = (List<?>) run.step(1).getValue();
        assertEquals(2, adjusts.size());
        // The adjustment bill takes the negated amount, -791.
        assertEquals(0, ((DynamicObject) adjusts.get(0)).getBigDecimal("recamount").compareTo(new BigDecimal("-791")));
        List<?> sources = (List<?>) run.step(2).getValue();
        // The source bills keep 452 and 113 open after the audit's write-off.
        assertEquals(0, ((DynamicObject) sources.get(0)).getBigDecimal("unwoffamt").compareTo(new BigDecimal("452")));
        assertEquals(0, ((DynamicObject) sources.get(2)).getBigDecimal("unwoffamt").compareTo(new BigDecimal("113")));

        List<?> after = (List<?>) run.step(4).getValue();
        // After the write-off bill's audit, the first bill is flagged as having written off its
        // business bills.
        assertTrue(((DynamicObject) after.get(0)).getBoolean("writeoffbusiness"));
        DynamicObject back = (DynamicObject) after.get(2);
        // The reversal points back to finance bill 104 and carries a positive 791, undoing the
        // -791 adjustment.
        assertEquals(104L, back.getLong("srcfinbillid"));
        assertEquals(0, back.getBigDecimal("recamount").compareTo(new BigDecimal("791")));
        // deleting AR-102 deletes its reversal, and ARB-102 has its 226 open again
        List<Object> shown = run.step(6).getShown();
        // Only ARB-102 is shown, with its 226 open again.
        assertEquals(1, shown.size());
        assertEquals(0, ((DynamicObject) shown.get(0)).getBigDecimal("unwoffamt").compareTo(new BigDecimal("226")));
    }
}
