/*
 * Saves a currency and a bill that refers to it. It checks that a new bill starts with status A
 * and gets a nonzero id and row seq 2, and that an entry-field filter returns only the matching
 * row.
 */
package kd.bos.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Saves a bill with entry rows, loads it back and queries it with a filter on an entry field.
 */
public class StoreTest {

    @Before
    public void clear() {
        Store.clear();
    }

    @Test
    public void saveLoadAndQueryByEntryField() {
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("standin_testcurrency");
        currency.set("number", "CNY");
        SaveServiceHelper.save(new DynamicObject[] {currency});

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("standin_testbill");
        assertEquals("A", bill.getString("billstatus"));
        bill.set("billno", "B-001");
        bill.set("currency", currency);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("detailentry");
        rows.addNew().set("e_amount", new BigDecimal("10"));
        rows.addNew().set("e_amount", new BigDecimal("25"));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        assertNotEquals(0L, bill.getLong("id"));

        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "standin_testbill");
        assertEquals("B-001", loaded.getString("billno"));
        assertEquals("CNY", loaded.getDynamicObject("currency").getString("number"));
        assertEquals(2, loaded.getDynamicObjectCollection("detailentry").size());
        assertEquals(2, loaded.getDynamicObjectCollection("detailentry").get(1).getInt("seq"));

        QFilter filter = new QFilter("detailentry.e_amount", ">", 20).and("billno", "=", "B-001");
        DynamicObjectCollection found = QueryServiceHelper.query("standin_testbill",
                "id, billno, currency.number as cur, detailentry.e_amount", filter.toArray());
        assertEquals(1, found.size());
        assertEquals(0, new BigDecimal("25").compareTo(found.get(0).getBigDecimal("detailentry.e_amount")));
        assertEquals("CNY", found.get(0).getString("cur"));
        assertTrue(QueryServiceHelper.exists("standin_testbill", new QFilter[] {new QFilter("e_amount", "in",
                new Object[] {10, 99})}));
    }
}
