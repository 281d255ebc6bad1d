package kd.fi.arapcommon.service.verify;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.RunResult;
import kd.bos.standin.Runner;

/**
 * Red-blue match of AR business bills (scenario verify-woff/redblue-match.json): the red bill's open quantity
 * is written off against the blue bill's, amounts in the same share; a bill without a counterpart gets the
 * operation's own message.
 */
public class RedBlueMatchVerifyTest {

    @Test
    public void redAndBlueRowsWriteEachOtherOff() throws Exception {
        RunResult run = Runner.run(Path.of("scenarios/verify-woff/redblue-match.json"));
        DynamicObject blue = BusinessDataServiceHelper.loadSingle(1L, "ar_busbill").getDynamicObjectCollection("entry").get(0);
        // The blue row keeps 6 open and 678, after the red row's quantity is written off against
        // it.
        assertEquals(0, new BigDecimal("6").compareTo(blue.getBigDecimal("e_unwoffqty")));
        assertEquals(0, new BigDecimal("678").compareTo(blue.getBigDecimal("e_unwoffamt")));
        DynamicObject red = BusinessDataServiceHelper.loadSingle(2L, "ar_busbill").getDynamicObjectCollection("entry").get(0);
        // signum checks for zero whatever the scale.
        assertEquals(0, red.getBigDecimal("e_unwoffqty").signum());
        assertEquals(0, red.getBigDecimal("e_unwoffamt").signum());
        // A bill with no counterpart gets the operation's message as its error.
        assertEquals("匹配核销完成，未生成核销记录。", run.step(1).getError().getMessage());
    }
}
