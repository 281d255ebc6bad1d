/*
 * Stand-in for the internal settlement application of the host (see README.md): its settle bill service (cloud
 * scmc, app ism, SettleBillService), bound in metadata/scmc.ism.SettleBillService.json. Its settle bills are
 * ism_settlebill (a key of ours: the code names none), whose rows name the source bill they settle.
 */
package kd.scmc.ism.mservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SettleBillServiceImpl {

    /** The settle bills with a row from the source bill: {settlebilltype, settlebillid} each. */
    public List<Map<String, Object>> getAllSettleBillBySingle(Long sourceBillId) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject bill : QueryServiceHelper.query("ism_settlebill", "id",
                new QFilter[] {new QFilter("billentry.srcbillid", "=", sourceBillId)}, "id")) {
            Long id = bill.getLong("id");
            if (result.stream().noneMatch(m -> id.equals(m.get("settlebillid")))) {
                Map<String, Object> settleBill = new LinkedHashMap<>();
                settleBill.put("settlebilltype", "ism_settlebill");
                settleBill.put("settlebillid", id);
                result.add(settleBill);
            }
        }
        return result;
    }
}
