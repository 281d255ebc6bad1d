/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.ext.fi.botp.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The cash module's status of an org (entity cas_init, one per org: period type, start period,
 * current period).
 */
public class SystemStatusCtrolHelper {

    /** The status record of the org, or null when the org has none. */
    public static DynamicObject getSystemStatusCtrol(long orgId) {
        return BusinessDataServiceHelper.loadSingle("cas_init", "id,org,periodtype,startperiod,currentperiod",
                new QFilter[] {new QFilter("org", "=", orgId)});
    }

    /** The org's period type (bd_period_type), or null. */
    public static DynamicObject getPeriodType(long orgId) {
        return reference(getSystemStatusCtrol(orgId), "periodtype", "bd_period_type");
    }

    /** The period the org started in (bd_period), or null. */
    public static DynamicObject getStartPeriod(long orgId) {
        return reference(getSystemStatusCtrol(orgId), "startperiod", "bd_period");
    }

    /** The org's current period (bd_period), or null. */
    public static DynamicObject getCurrentPeriod(long orgId) {
        return reference(getSystemStatusCtrol(orgId), "currentperiod", "bd_period");
    }

    private static DynamicObject reference(DynamicObject record, String field, String entity) {
        if (record == null) {
            return null;
        }
        Object value = record.get(field);
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        return value == null ? null : BusinessDataServiceHelper.loadSingle(value, entity);
    }
}
