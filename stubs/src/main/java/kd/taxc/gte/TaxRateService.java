/*
 * Stand-in for the tax cloud of the host (cloud taxc, app gte; see README.md): its tax rate service
 * (TaxRateService), bound in metadata/taxc.gte.TaxRateService.json. Only the members that the plug-ins call.
 */
package kd.taxc.gte;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The tax rates of a tax group ({@code "rategroup"}) or one rate ({@code "rate"}), from the stored rates
 * {@code gte_tax_rate}: {@code number}, {@code rategroup}, {@code taxclass} (a {@code gte_taxcategory}), {@code taxrate} (%),
 * {@code taxcalsstype} (1 forward, 2 negative), {@code includetax}, {@code dkssd}, {@code includingvat},
 * {@code taxbasetype}, {@code allowdeduct}, {@code ductrattype}, {@code deductrate}, {@code isdeducttax}.
 */
public class TaxRateService {

    /** One map per rate, keyed as the callers read it (taxclassid/taxclassname for the category). */
    public List<Map<String, Object>> query(String type, Long id) {
        QFilter filter = new QFilter("rate".equals(type) ? "id" : "rategroup", "=", id);
        List<Map<String, Object>> rates = new ArrayList<>(4);
        for (DynamicObject rate : BusinessDataServiceHelper.load("gte_tax_rate", "id", new QFilter[] {filter}, "id")) {
            Map<String, Object> map = new HashMap<>(16);
            map.put("id", rate.getLong("id"));
            DynamicObject taxclass = BusinessDataServiceHelper.loadSingle(rate.getLong("taxclass"), "gte_taxcategory");
            map.put("taxclassid", rate.getLong("taxclass"));
            map.put("taxclassname", taxclass == null ? "" : taxclass.getString("name"));
            map.put("taxrate", new BigDecimal(String.valueOf(rate.get("taxrate"))));
            map.put("taxcalsstype", text(rate, "taxcalsstype", "1"));
            map.put("includetax", rate.getBoolean("includetax"));
            map.put("dkssd", text(rate, "dkssd", "1"));
            map.put("includingvat", rate.getBoolean("includingvat"));
            map.put("taxbasetype", text(rate, "taxbasetype", "0"));
            map.put("allowdeduct", rate.getBoolean("allowdeduct"));
            map.put("ductrattype", text(rate, "ductrattype", ""));
            map.put("deductrate", new BigDecimal(text(rate, "deductrate", "0")));
            map.put("isdeducttax", rate.getBoolean("isdeducttax"));
            rates.add(map);
        }
        return rates;
    }

    private static String text(DynamicObject rate, String name, String def) {
        Object value = rate.get(name);
        return value == null || "".equals(value) ? def : String.valueOf(value);
    }
}
