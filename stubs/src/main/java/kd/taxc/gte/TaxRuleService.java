/*
 * Stand-in for the tax cloud of the host (cloud taxc, app gte; see README.md): its tax rule service
 * (TaxRuleService), bound in metadata/taxc.gte.TaxRuleService.json. Only the members that the plug-ins call.
 */
package kd.taxc.gte;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The tax group that applies to a material and a counterparty, from the stored rules {@code gte_taxrule}
 * ({@code material}, {@code asstacttype} 1 supplier / 2 customer, {@code asstact}: 0 = any,
 * {@code rategroup}): a rule naming the counterparty wins over one for any.
 */
public class TaxRuleService {

    /** The tax group id as text, or null when no rule applies. */
    public Object query(String materialId, String asstactType, String asstactId) {
        QFilter filter = new QFilter("material", "=", Long.valueOf(materialId))
                .and(new QFilter("asstacttype", "=", asstactType));
        Object found = null;
        for (DynamicObject rule : BusinessDataServiceHelper.load("gte_taxrule", "id", new QFilter[] {filter})) {
            long asstact = rule.getLong("asstact");
            if (asstact == Long.parseLong(asstactId)) {
                return String.valueOf(rule.getLong("rategroup"));
            }
            if (asstact == 0L && found == null) {
                found = String.valueOf(rule.getLong("rategroup"));
            }
        }
        return found;
    }
}
