/*
 * Saves a bill with two entry rows, then raw SQL adds 5 and 7 to the rows and writes their sum
 * into the header, so a load shows 12 and 7; a rolled-back update is seen inside its transaction
 * but not after.
 */
package kd.bos.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Given SQL on the tables of a stored bill (metadata standin_sqlbill) changes the bill that a later load returns,
 * and a rolled-back transaction leaves both as they were.
 */
public class StoreTablesTest {

    @Test
    public void sqlOnBillTablesChangesTheStoredBill() {
        Store.clear();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("standin_sqlbill");
        bill.set("id", 1L);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
        rows.addNew().set("e_unwoffamt", new BigDecimal("10"));
        rows.addNew().set("e_unwoffamt", new BigDecimal("20"));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        Object row1 = rows.get(0).getPkValue();
        Object row2 = rows.get(1).getPkValue();

        DBRoute route = DBRoute.of("ap");
        DB.executeBatch(route, "update t_standin_sqlbillentry_e set frelateamt = frelateamt + ? where fentryid = ?",
                Arrays.asList(new Object[] {5, row1}, new Object[] {7, row2}));
        DB.execute(route, "update t_standin_sqlbill a set frelateamt = (select sum(frelateamt) from t_standin_sqlbillentry_e b"
                + " where a.fid = b.fid) where fid in (1);");
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(1L, "standin_sqlbill");
        assertEquals(0, new BigDecimal("12").compareTo(stored.getBigDecimal("relateamt")));
        assertEquals(0, new BigDecimal("7").compareTo(stored.getDynamicObjectCollection("entry").get(1).getBigDecimal("e_relateamt")));

        try (TXHandle tx = TX.requiresNew("t")) {
            DB.update(route, "update t_standin_sqlbillentry set funwoffamt = 0, fisdone = 1 where fid = ?", new Object[] {1L});
            assertTrue(BusinessDataServiceHelper.loadSingle(1L, "standin_sqlbill").getDynamicObjectCollection("entry")
                    .get(0).getBoolean("e_done"));
            tx.markRollback();
        }
        DynamicObject back = BusinessDataServiceHelper.loadSingle(1L, "standin_sqlbill");
        assertFalse(back.getDynamicObjectCollection("entry").get(0).getBoolean("e_done"));
        assertEquals(0, new BigDecimal("20").compareTo(back.getDynamicObjectCollection("entry").get(1).getBigDecimal("e_unwoffamt")));
    }
}
