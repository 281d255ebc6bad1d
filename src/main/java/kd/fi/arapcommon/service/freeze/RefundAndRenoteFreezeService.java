/*
 * Collects the core bills linked to the given payment-bill entries, keeping only paybills whose
 * payment type business type is "202" and four core bill types, and groups their ids by core bill
 * type. The grouped map is then passed to the inherited getCanNotOverPayCoreBillIds, which gives
 * the result.
 */
package kd.fi.arapcommon.service.freeze;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RefundAndRenoteFreezeService extends CancelPayFreezeService {

    public RefundAndRenoteFreezeService() {
    }

    @Override
    public Map<String, Set<Long>> getFreezeCoreBillIds(Set<Long> ids, boolean freeze) {
        // Entry-level fields are selected, so each matching entry comes back as its own row and
        // one paybill can give several core bill ids.
        DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "entry.e_corebillid,entry.e_corebilltype,entry.e_payableamt,entry.e_refundamt", new QFilter[]{new QFilter("entry.id", "in", ids), new QFilter("paymenttype.biztype", "=", "202")});
        Map<String, Set<Long>> coreBillType2Ids = new HashMap<>(16);
        for (DynamicObject bill : payBills) {
            Long coreBillId = bill.getLong("entry.e_corebillid");
            // An id of 0 means the entry has no linked core bill, so it is skipped.
            if (coreBillId.longValue() == 0L) {
                continue;
            }
            String coreBillType = bill.getString("entry.e_corebilltype");
            // Core bills of any other type are dropped and never reach
            // getCanNotOverPayCoreBillIds.
            if ("pm_purorderbill".equals(coreBillType) || "conm_purcontract".equals(coreBillType) || "sctm_scpo".equals(coreBillType) || "pm_om_purorderbill".equals(coreBillType)) {
                // Each type's set is created when that type is first seen, so the map holds only
                // types that have at least one id.
                Set<Long> billIds = coreBillType2Ids.get(coreBillType);
                if (billIds == null) {
                    billIds = new HashSet<>(16);
                    billIds.add(coreBillId);
                    coreBillType2Ids.put(coreBillType, billIds);
                } else {
                    billIds.add(coreBillId);
                }
            }
        }
        return this.getCanNotOverPayCoreBillIds(coreBillType2Ids);
    }
}
