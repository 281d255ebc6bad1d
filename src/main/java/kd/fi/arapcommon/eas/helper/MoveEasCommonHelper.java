/*
 * Recalculates header totals from entry rows. Each tuple pairs an entry field (item1) with a
 * header field (item2), and the row values are summed into that header field.
 */
package kd.fi.arapcommon.eas.helper;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;

public class MoveEasCommonHelper {

    public static void entryAmtSumToHead(DynamicObject bill, String entryName, List<Tuple<String, String>> sumAmtFieldList) {
        if (ObjectUtils.isEmpty(sumAmtFieldList)) {
            return;
        }
        // Zeroing every header field first makes the result a fresh total rather than an add-on,
        // so an empty entry collection leaves each listed header field at zero.
        for (Tuple<String, String> tuple : sumAmtFieldList) {
            bill.set(tuple.item2, BigDecimal.ZERO);
        }
        DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryName);
        for (DynamicObject row : entry) {
            for (Tuple<String, String> tuple : sumAmtFieldList) {
                bill.set(tuple.item2, bill.getBigDecimal(tuple.item2).add(row.getBigDecimal(tuple.item1)));
            }
        }
    }

}
