/*
 * Stand-in for the inventory application of the host (see README.md): its verify service
 * (cloud scmc, app im, IVerifyService), bound in metadata/scmc.im.IVerifyService.json.
 */
package kd.scmc.im.mservice;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Keeps the verified quantities of sales-out rows. */
public class VerifyServiceImpl {

    /** Adds each {id, entryid, qty, baseqty} to the sales-out row's verified quantities and takes it off the open ones. */
    public void arVerifyUpdJoinQty(List<Map<String, Object>> params) {
        for (Map<String, Object> p : params) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(p.get("id"), EntityMetadataCache.getDataEntityType("im_saloutbill"));
            if (bill == null) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                if (String.valueOf(row.getPkValue()).equals(String.valueOf(p.get("entryid")))) {
                    BigDecimal qty = (BigDecimal) p.get("qty");
                    BigDecimal baseQty = (BigDecimal) p.get("baseqty");
                    row.set("verifyqty", row.getBigDecimal("verifyqty").add(qty));
                    row.set("unverifyqty", row.getBigDecimal("unverifyqty").subtract(qty));
                    row.set("verifybaseqty", row.getBigDecimal("verifybaseqty").add(baseQty));
                    row.set("unverifybaseqty", row.getBigDecimal("unverifybaseqty").subtract(baseQty));
                }
            }
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
    }
}
