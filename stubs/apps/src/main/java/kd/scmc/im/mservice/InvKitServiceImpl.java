/*
 * Stand-in for the inventory application of the host (see README.md): its kit service
 * (cloud scmc, app im, InvKitService), bound in metadata/scmc.im.InvKitService.json.
 */
package kd.scmc.im.mservice;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The kit quantities shipped out against the core (sales order) rows. */
public class InvKitServiceImpl {

    /**
     * For each {salOutBillId, salOutBillEntryId} the sales-out row's core row ({@code mainbillentryid}) and the base
     * quantity that all stored sales-out rows of that core row have shipped: {mainBillEntryId, maxOutBaseQty}, by
     * sales-out row id.
     */
    public Map<Long, Map<String, Object>> getMaxBaseQty(List<Map<String, Object>> params) {
        Map<Long, Map<String, Object>> result = new HashMap<>(params.size());
        for (Map<String, Object> p : params) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(p.get("salOutBillId"),
                    EntityMetadataCache.getDataEntityType("im_saloutbill"));
            if (bill == null) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                if (!String.valueOf(row.getPkValue()).equals(String.valueOf(p.get("salOutBillEntryId")))) {
                    continue;
                }
                long coreEntryId = row.getLong("mainbillentryid");
                BigDecimal shipped = BigDecimal.ZERO;
                for (DynamicObject out : BusinessDataServiceHelper.load("im_saloutbill", "billentry.baseqty",
                        new QFilter[] {new QFilter("billentry.mainbillentryid", "=", coreEntryId)})) {
                    for (DynamicObject outRow : out.getDynamicObjectCollection("billentry")) {
                        if (outRow.getLong("mainbillentryid") == coreEntryId) {
                            shipped = shipped.add(outRow.getBigDecimal("baseqty"));
                        }
                    }
                }
                Map<String, Object> value = new HashMap<>(2);
                value.put("mainBillEntryId", coreEntryId);
                value.put("maxOutBaseQty", shipped);
                result.put(row.getLong("id"), value);
            }
        }
        return result;
    }
}
