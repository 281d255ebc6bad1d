/*
 * Decides whether a record bill may be unverified by checking voucher and written-off flags. The
 * record's own isvoucher flag is read first. Then the distinct revbillid values from its entry
 * rows drive one query on ar_revcfmbill for their isvoucher flags. unVerifyValidator also rejects
 * the record when any entry row carries e_hadwrittenoff or e_iswrittenoff;
 * writtenOffUnVerifyValidator skips that row check.
 */
package kd.fi.arapcommon.helper;

import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArRevUnVerifyValidatorHelper {
    public ArRevUnVerifyValidatorHelper() {
    }

    /**
     * Returns true only when the record, every referenced revenue bill and every entry row are
     * free of these flags. The checks run cheapest first: a field read, then one query, then the
     * in-memory row scan.
     */
    public static boolean unVerifyValidator(DynamicObject recordBill) {
        if (recordBill.getBoolean("isvoucher")) {
            return false;
        }
        DynamicObjectCollection entrys = recordBill.getDynamicObjectCollection("entry");
        // Collecting into a set drops duplicate revbillid values, so each referenced bill appears
        // once in the in filter.
        Set<Long> revBillIds = entrys.stream().map((e) -> {
            return e.getLong("revbillid");
        }).collect(Collectors.toSet());
        QFilter revBillFilter = new QFilter("id", "in", revBillIds);
        DynamicObjectCollection revBillInfos = QueryServiceHelper.query("ar_revcfmbill", "id, isvoucher", new QFilter[]{revBillFilter});
        Iterator iterator = revBillInfos.iterator();

        DynamicObject revBill;
        while (iterator.hasNext()) {
            revBill = (DynamicObject) iterator.next();
            if (revBill.getBoolean("isvoucher")) {
                return false;
            }
        }

        // The same iterator variable is reused to scan the record's own entry rows.
        iterator = entrys.iterator();

        // any entry already written off blocks the unverify
        do {
            // Running out of rows means none was written off, so the unverify is allowed.
            if (!iterator.hasNext()) {
                return true;
            }

            revBill = (DynamicObject) iterator.next();
        } while (!revBill.getBoolean("e_hadwrittenoff") && !revBill.getBoolean("e_iswrittenoff"));

        return false;
    }

    /**
     * Same voucher checks as unVerifyValidator, without the written-off row scan. It returns false
     * at the first fetched bill with isvoucher set, and true once they are exhausted.
     */
    public static boolean writtenOffUnVerifyValidator(DynamicObject recordBill) {
        if (recordBill.getBoolean("isvoucher")) {
            return false;
        }

        DynamicObjectCollection entrys = recordBill.getDynamicObjectCollection("entry");
        Set<Long> revBillIds = entrys.stream().map((e) -> {
            return e.getLong("revbillid");
        }).collect(Collectors.toSet());
        QFilter revBillFilter = new QFilter("id", "in", revBillIds);
        DynamicObjectCollection revBillInfos = QueryServiceHelper.query("ar_revcfmbill", "id, isvoucher", new QFilter[]{revBillFilter});
        Iterator iterator = revBillInfos.iterator();

        DynamicObject revBill;
        do {
            if (!iterator.hasNext()) {
                return true;
            }

            revBill = (DynamicObject) iterator.next();
        } while (!revBill.getBoolean("isvoucher"));

        return false;
    }
}
