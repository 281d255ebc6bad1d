/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Base data services, on the base data in the store:
 * <ul>
 * <li>Visibility: a record is visible to an org when its createorg is that org or empty.</li>
 * <li>Exchange rates: rows of bd_exrate_tree: exctable (rate table), orgcur (from currency), cur
 * (to currency), excval (direct rate: 1 orgcur = excval cur), indirectexrate (indirect rate),
 * effectdate, expirydate (optional), convertmode ("1" direct, "2" indirect), enable. The row in
 * force on a date is the enabled one with the latest effectdate not after it (and expirydate not
 * before it).</li>
 * <li>Unit conversions: rows of bd_muconv: material (0 or empty = any material), srcunit, desunit,
 * numerator, denominator (1 srcunit = numerator / denominator desunit).</li>
 * </ul>
 */
public class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /** A filter for the records of the entity that the org may use. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        List<Long> orgs = new ArrayList<>();
        orgs.add(orgId == null ? 0L : orgId);
        return getBaseDataFilter(entityName, orgs, Boolean.TRUE);
    }

    /** A filter for the records of the entity that any of the orgs may use. */
    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, Boolean includeShared) {
        QFilter filter = new QFilter("createorg", "in", orgIds);
        if (includeShared == null || includeShared) {
            filter.or(QFilter.isNull("createorg")).or(new QFilter("createorg", "=", 0L));
        }
        return filter;
    }

    /** The records of the entity that the org may use and that the filter selects. */
    public static DynamicObjectCollection queryBaseData(String entityName, Long orgId, QFilter filter,
            String selectFields) {
        QFilter orgFilter = getBaseDataFilter(entityName, orgId);
        QFilter[] filters = filter == null ? new QFilter[] {orgFilter} : new QFilter[] {filter, orgFilter};
        return QueryServiceHelper.query(entityName, selectFields, filters);
    }

    // ---------------------------------------------------------------------------- exchange rates

    private static boolean enabled(DynamicObject row) {
        Object v = row.get("enable");
        if (v == null) {
            return true;
        }
        String s = String.valueOf(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /** The rate row from src to dest in force on the date (in the table, when given); null when none. */
    private static DynamicObject rateRow(Long tableId, long src, long dest, Date date) {
        DynamicObject best = null;
        for (DynamicObject row : BusinessDataServiceHelper.load("bd_exrate_tree", null, null)) {
            if (row.getLong("orgcur") != src || row.getLong("cur") != dest || !enabled(row)
                    || tableId != null && tableId != 0L && row.getLong("exctable") != tableId) {
                continue;
            }
            Date from = row.getDate("effectdate");
            Date to = row.get("expirydate") instanceof Date ? row.getDate("expirydate") : null;
            if (date != null && (from != null && from.after(date) || to != null && to.before(date))) {
                continue;
            }
            if (best == null || from != null && (best.getDate("effectdate") == null
                    || from.after(best.getDate("effectdate")))) {
                best = row;
            }
        }
        return best;
    }

    private static BigDecimal inverse(BigDecimal rate) {
        return rate == null || rate.signum() == 0 ? null : BigDecimal.ONE.divide(rate, 10, RoundingMode.HALF_UP);
    }

    private static BigDecimal positive(BigDecimal v) {
        return v != null && v.signum() != 0 ? v : null;
    }

    /**
     * The rate from src to dest of the quotation ("1" direct: dest per src; "2" indirect: src per
     * dest) on the date; 1 for one currency; null when no rate is set.
     */
    public static BigDecimal getExchangeRate(long tableId, long src, long dest, String quotation, Date date) {
        if (src == dest) {
            return BigDecimal.ONE;
        }
        boolean indirect = "2".equals(quotation);
        DynamicObject row = rateRow(tableId, src, dest, date);
        if (row != null) {
            BigDecimal direct = positive(row.getBigDecimal("excval"));
            BigDecimal indirectRate = positive(row.getBigDecimal("indirectexrate"));
            if (indirect) {
                return indirectRate != null ? indirectRate : inverse(direct);
            }
            return direct != null ? direct : inverse(indirectRate);
        }
        DynamicObject back = rateRow(tableId, dest, src, date);
        if (back != null) {
            // The reverse pair: its direct rate (src per dest) is this pair's indirect rate.
            BigDecimal direct = positive(back.getBigDecimal("excval"));
            BigDecimal indirectRate = positive(back.getBigDecimal("indirectexrate"));
            if (indirect) {
                return direct != null ? direct : inverse(indirectRate);
            }
            return indirectRate != null ? indirectRate : inverse(direct);
        }
        return null;
    }

    /** The direct rate from src to dest on the date; 1 for one currency; null when no rate is set. */
    public static BigDecimal getExchangeRate(Long tableId, Long src, Long dest, Date date) {
        return getExchangeRate(tableId == null ? 0L : tableId, src, dest, "1", date);
    }

    /** Whether the rate from src to dest in force on the date is quoted indirectly. */
    public static boolean getRateConversionConfig(Long src, Long dest, Date date) {
        if (src == null || dest == null || src.equals(dest)) {
            return false;
        }
        DynamicObject row = rateRow(null, src, dest, date);
        return row != null && "2".equals(String.valueOf(row.get("convertmode")).trim());
    }

    /**
     * The rate from src to dest on the date, by the quotation the pair is set to: "exchangeRate"
     * and "quotation" ("1" direct, "2" indirect); null when no rate is set.
     */
    public static Map<String, Object> getExchangeRateMap(Long src, Long dest, Long tableId, Date date) {
        String quotation = getRateConversionConfig(src, dest, date) ? "2" : "1";
        BigDecimal rate = getExchangeRate(tableId == null ? 0L : tableId, src, dest, quotation, date);
        if (rate == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>(4);
        map.put("exchangeRate", rate);
        map.put("quotation", quotation);
        return map;
    }

    // -------------------------------------------------------------------------- unit conversions

    /** The conversion from src unit to dest unit for the material (or any material); null when none. */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long destUnitId) {
        DynamicObject general = null;
        for (DynamicObject row : BusinessDataServiceHelper.load("bd_muconv", null, null)) {
            if (row.getLong("srcunit") != (srcUnitId == null ? 0L : srcUnitId)
                    || row.getLong("desunit") != (destUnitId == null ? 0L : destUnitId) || !enabled(row)) {
                continue;
            }
            long material = row.getLong("material");
            if (materialId != null && material == materialId && material != 0L) {
                return row;
            }
            if (material == 0L) {
                general = row;
            }
        }
        return general;
    }
}
