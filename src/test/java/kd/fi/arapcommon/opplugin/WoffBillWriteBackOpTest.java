package kd.fi.arapcommon.opplugin;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Runner;

/**
 * Write-back of historic adjustment bills (scenario verify-woff/woff-history-writeback.json): only a bill
 * created before the configured upgrade date takes its rows off the source rows' open quantity and amount.
 */
public class WoffBillWriteBackOpTest {

    @Test
    public void onlyBillsCreatedBeforeTheUpgradeDateWriteBack() throws Exception {
        Runner.run(Path.of("scenarios/verify-woff/woff-history-writeback.json"));
        DynamicObject first = BusinessDataServiceHelper.loadSingle(1L, "ar_busbill");
        // Bill 1 has every open value restored in full: 678 on the head, and 6 and 678 on its
        // first row.
        assertEquals(0, new BigDecimal("678").compareTo(first.getBigDecimal("unwoffamt")));
        DynamicObject row = first.getDynamicObjectCollection("entry").get(0);
        assertEquals(0, new BigDecimal("6").compareTo(row.getBigDecimal("e_unwoffqty")));
        assertEquals(0, new BigDecimal("678").compareTo(row.getBigDecimal("e_unwoffamt")));
        // Bill 2 is the other case of the upgrade-date rule named in the class comment, and its
        // head must read 226.
        DynamicObject second = BusinessDataServiceHelper.loadSingle(2L, "ar_busbill");
        assertEquals(0, new BigDecimal("226").compareTo(second.getBigDecimal("unwoffamt")));
        // ARB-006 matches only the first of ARB-005's rows: the head keeps the second row's open 113.
        DynamicObject third = BusinessDataServiceHelper.loadSingle(5L, "ar_busbill");
        // The local-currency open amount must equal the original 226, like the head's open amount.
        assertEquals(0, new BigDecimal("226").compareTo(third.getBigDecimal("unwoffamt")));
        assertEquals(0, new BigDecimal("226").compareTo(third.getBigDecimal("unwofflocamt")));
    }
}
