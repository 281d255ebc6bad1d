/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * The AR/AP initial settings (ar_init / ap_init, one per org: start date, standard currency,
 * exchange-rate table, finished or not) as converted finance bills need them.
 */
public class InitServiceHelper {

    /**
     * The initial settings of the orgs, by org id (for AR a "master" policy record wins over
     * others of the same org).
     */
    public static Map<Long, DynamicObject> loadInitInfos(Set<Long> orgIds, boolean isAr) {
        Map<Long, DynamicObject> result = new HashMap<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        String entity = isAr ? "ar_init" : "ap_init";
        DynamicObject[] inits = BusinessDataServiceHelper.load(entity,
                "id,org,standardcurrency,exratetable,isfinishinit,startdate" + (isAr ? ",policytype" : ""),
                new QFilter[] {new QFilter("org", "in", new ArrayList<>(orgIds))});
        for (DynamicObject init : inits) {
            Long orgId = init.getLong("org.id");
            if (isAr && "master".equals(init.getString("policytype.type"))) {
                result.put(orgId, init);
            } else {
                result.putIfAbsent(orgId, init);
            }
        }
        return result;
    }

    /** Stops when the org has no initial settings with a start date. */
    public static void checkOrgInit(DynamicObject org, Map<Long, DynamicObject> orgInitMap, boolean isAr) {
        DynamicObject init = orgInitMap == null ? null : orgInitMap.get(org.getLong("id"));
        if (init == null || init.getDate("startdate") == null) {
            String name = org.getLocaleString("name") == null ? String.valueOf(org.getPkValue())
                    : org.getLocaleString("name").getLocaleValue();
            throw new KDBizException(new ErrorCode("ConvertOrgNotInit",
                    String.format("组织“%s”没有进行%s初始设置，无法新增单据。", name, isAr ? "应收" : "应付")));
        }
    }

    /**
     * Sets the business date of a converted bill when the rule does not map one and the bill has
     * none: today, or the org's start date when today is before it.
     */
    public static void setBizDate(DynamicObject bill, DynamicObject init, ConvertRuleElement rule) {
        if (bill.getDate("bizdate") != null || maps(rule, "bizdate")) {
            return;
        }
        Date today = dayStart(new Date());
        Date start = init == null ? null : init.getDate("startdate");
        bill.set("bizdate", start != null && today.before(dayStart(start)) ? dayStart(start) : today);
    }

    /**
     * Fills the currency settings of a converted bill from the org's initial settings: base
     * currency, exchange-rate table and date when missing, and the exchange rate (1 for the base
     * currency, else from the rate table) unless the rule maps a rate that is there.
     */
    public static void setInitValue(DynamicObject bill, DynamicObject init, boolean isSettingForExchange) {
        if (init == null) {
            return;
        }
        DynamicObject baseCurrency = init.getDynamicObject("standardcurrency");
        bill.set("basecurrency", baseCurrency);
        if (bill.get("exratetable") == null) {
            bill.set("exratetable", init.getDynamicObject("exratetable"));
        }
        if (bill.get("exratedate") == null) {
            bill.set("exratedate", bill.getDate("bizdate") == null ? new Date() : bill.getDate("bizdate"));
        }
        BigDecimal rate = bill.getBigDecimal("exchangerate");
        if (isSettingForExchange && rate.compareTo(BigDecimal.ZERO) != 0) {
            return;
        }
        long currencyId = bill.getLong("currency.id");
        long baseId = baseCurrency == null ? 0L : baseCurrency.getLong("id");
        if (currencyId == 0L || baseId == 0L || currencyId == baseId) {
            bill.set("exchangerate", BigDecimal.ONE);
            bill.set("quotation", "0");
            return;
        }
        // the bill's quotation: "0" direct (multiply), "1" indirect (divide)
        boolean indirect = BaseDataServiceHelper.getRateConversionConfig(currencyId, baseId, bill.getDate("exratedate"));
        BigDecimal tableRate = BaseDataServiceHelper.getExchangeRate(bill.getLong("exratetable.id"), currencyId, baseId,
                indirect ? "2" : "1", bill.getDate("exratedate"));
        bill.set("exchangerate", tableRate == null ? BigDecimal.ZERO : tableRate);
        bill.set("quotation", indirect ? "1" : "0");
    }

    private static boolean maps(ConvertRuleElement rule, String targetField) {
        if (rule == null) {
            return false;
        }
        FieldMapItem item = rule.getFieldMapPolicy().findByTarget(targetField);
        return item != null && (item.getSourceFieldKey() != null || item.getFormula() != null);
    }

    private static Date dayStart(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
