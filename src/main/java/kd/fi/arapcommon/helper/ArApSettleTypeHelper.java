/*
 * Resolves settlement type ids from cached base data: the type set on a supplier or customer, or
 * the enabled default type. Both methods return 0 when nothing is found.
 */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ArApSettleTypeHelper {

    /**
     * Only bd_supplier and bd_customer records are read; any other type, an empty type or an empty
     * id yields 0.
     */
    public static long getAsstactSettleType(String asstactType, long asstactId) {
        long asstactSettlementTypeId = 0L;
        if (ObjectUtils.isEmpty(asstactType) || ObjectUtils.isEmpty(asstactId)) {
            return asstactSettlementTypeId;
        }
        DynamicObject asstact = null;
        if ("bd_supplier".equals(asstactType) || "bd_customer".equals(asstactType)) {
            asstact = BusinessDataServiceHelper.loadSingleFromCache(asstactId, asstactType);
            if (!ObjectUtils.isEmpty(asstact)) {
                asstactSettlementTypeId = asstact.getLong("settlementtypeid.id");
            }
        }
        return asstactSettlementTypeId;
    }

    public static long getDefaultSettleType() {
        long defaultSettlementTypeId = 0L;
        // Filters on both isdefault and enable = "1", so a default type that has been disabled
        // yields 0.
        DynamicObject defaultSettlementType = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype",
                new QFilter[] { new QFilter("isdefault", "=", Boolean.TRUE), new QFilter("enable", "=", "1") });
        if (!ObjectUtils.isEmpty(defaultSettlementType)) {
            defaultSettlementTypeId = defaultSettlementType.getLong("id");
        }
        return defaultSettlementTypeId;
    }
}
