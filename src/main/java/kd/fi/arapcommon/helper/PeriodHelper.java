/*
 * Looks up accounting periods of the bd_period entity through the cached business-data service and
 * compares them by year and period number. An organization is first mapped to its period type, and
 * most lookups then filter on that type. Neighbouring periods are found by stepping the period
 * number within 1 to 12, rolling the year when needed, and then reading that year and number back
 * from the cache. The comparison methods work on already loaded objects and run no query.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.botp.helper.SystemStatusCtrolHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 期间工具类
 */
public class PeriodHelper {

    /**
     * Properties loaded by the selector-based queries below; the year, number, type and dates read
     * by the neighbour and comparison methods all come from this list.
     */
    private static final String SELETOR = "id,number,name,periodyear,periodnumber,isadjustperiod,periodtype,begindate,enddate";

    /**
     * 获取组织期间类型ID
     *
     * @param orgId 组织ID
     */
    public static long getPeriodTypeId(long orgId) {
        // Callers get 0 rather than null when the organization has no period type.
        DynamicObject periodType = SystemStatusCtrolHelper.getPeriodType(orgId);
        return periodType == null ? 0 : periodType.getLong("id");
    }

    /**
     * 根据期间类型获取期间集合
     *
     * @param periodTypeId 期间类型ID
     */
    public static DynamicObjectCollection getPeriodList(long periodTypeId) {
        // Only regular periods of the type are kept, because adjustment periods are excluded by
        // the flag filter. The map's values are then copied into a new collection of the bd_period
        // type, with no parent, and the id keys are dropped.
        QFilter[] filters = new QFilter[]{
                new QFilter("periodtype", "=", periodTypeId),
                new QFilter("isadjustperiod", "=", "0")};

        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("bd_period");
        Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache(entityType, filters);
        DynamicObjectCollection periodColl = new DynamicObjectCollection(entityType, null);
        for (DynamicObject period : periodMap.values()) {
            periodColl.add(period);
        }
        return periodColl;
    }

    /**
     * 根据期间类型获取期间集合
     *
     * @param periodTypeId 期间类型ID
     */
    public static DynamicObject[] getPeriodListOrder(long periodTypeId) {
        QFilter[] filters = new QFilter[]{
                new QFilter("periodtype", "=", periodTypeId),
                new QFilter("isadjustperiod", "=", "0")};
        // Uses the same filters as getPeriodList but loads only the selector fields and asks for
        // the latest end date first; the array follows the map's value order.
        Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache(
                "bd_period",SELETOR,
                filters,"enddate desc");


        return periodMap.values().toArray(new DynamicObject[0]);
    }


    /**
     * 根据组织、日期获取期间
     */
    public static DynamicObject getPeriodByDate(long orgId, Date date) {
        // The date must fall within the begin and end dates, both inclusive, of a period of the
        // organization's type. Unlike getPeriodList, the adjustment flag is not filtered here.
        long periodTypeId = getPeriodTypeId(orgId);
        //取日期所属期间
        QFilter[] filters = new QFilter[]{
                new QFilter("begindate", "<=", date),
                new QFilter("enddate", ">=", date),
                new QFilter("periodtype", "=", periodTypeId)
        };
        return BusinessDataServiceHelper.loadSingleFromCache("bd_period", filters);
    }

    /**
     * 根据ID获取期间
     */
    public static DynamicObject getPeriodById(long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "bd_period", SELETOR);
    }

    /**
     * Passes false for the adjustment flag, so this finds only a regular period with that year
     * and number.
     */
    public static DynamicObject getPeriodByYearAndNumber(long periodtypeId, int periodyear, int periodnumber) {
        return getPeriodByYearAndNumberNoT(periodtypeId, periodyear, periodnumber, false);
    }

    public static DynamicObject getPeriodByYearAndNumberNoT(long periodtypeId, int periodyear, int periodnumber, boolean isAdjustPeriod) {
        // Matches on type, year, number and adjustment flag together, so passing true finds the
        // adjustment period that has that year and number.
        QFilter[] filters = new QFilter[]{
                new QFilter("periodyear", "=", periodyear),
                new QFilter("periodnumber", "=", periodnumber),
                new QFilter("periodtype", "=", periodtypeId),
                new QFilter("isadjustperiod", "=", isAdjustPeriod)};
        return BusinessDataServiceHelper.loadSingleFromCache("bd_period", filters);
    }

    /**
     * 获取下一期间
     */
    public static DynamicObject getNextPeriod(long id) {
        // The id must name an existing period, since the result is read without a null check.
        DynamicObject period = getPeriodById(id);

        int periodYear = period.getInt("periodyear");
        int periodNumber = period.getInt("periodnumber");
        // Numbers step within 1 to 12. For example, year Y number 12 becomes year Y+1 number 1,
        // and number 5 becomes 6. The result is then looked up as a regular period of the same
        // type.
        if (periodNumber < 12) {
            periodNumber++;
        } else {
            periodYear++;
            periodNumber = 1;
        }

        return getPeriodByYearAndNumberNoT(period.getDynamicObject("periodtype").getLong("id"), periodYear, periodNumber, false);
    }

    /**
     * 获取前一期间
     */
    public static DynamicObject getPrevPeriod(long id) {
        DynamicObject period = getPeriodById(id);

        int periodYear = period.getInt("periodyear");
        int periodNumber = period.getInt("periodnumber");
        // Mirror of getNextPeriod: number 1 of year Y becomes number 12 of year Y-1, and any other
        // number drops by one.
        if (periodNumber > 1) {
            periodNumber--;
        } else {
            periodYear--;
            periodNumber = 12;
        }
        return getPeriodByYearAndNumberNoT(period.getDynamicObject("periodtype").getLong("id"), periodYear, periodNumber, false);
    }

    /**
     * Returns one id per input period, in input order, using the same step-back rule as
     * getPrevPeriod(long). Here the adjustment flag is not filtered and only the id is loaded.
     * Each previous period must exist, because its id is read directly.
     */
    public static List<Long> getPrevPeriod(Collection<DynamicObject> periods) {
        List<Long> prePeriodPks = new ArrayList<Long>(8);
        for (DynamicObject period : periods) {
            int periodYear = period.getInt("periodyear");
            int periodNumber = period.getInt("periodnumber");
            if (periodNumber > 1) {
                periodNumber--;
            } else {
                periodYear--;
                periodNumber = 12;
            }
            QFilter[] filters = new QFilter[]{
                    new QFilter("periodyear", "=", periodYear),
                    new QFilter("periodnumber", "=", periodNumber),
                    new QFilter("periodtype", "=", period.getDynamicObject("periodtype").getLong("id"))};
            DynamicObject prePeriod = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id", filters);
            prePeriodPks.add(prePeriod.getLong("id"));
        }
        return prePeriodPks;
    }

    /**
     * Orders by year first, then by number within a year, and ignores period type. Example: year Y
     * number 12 is before year Y+1 number 1 because the years differ. A null on either side gives
     * false.
     */
    public static boolean before(DynamicObject period1, DynamicObject period2) {
        if (period1 == null || period2 == null) {
            return false;
        }
        return period1.getInt("periodyear") < period2.getInt("periodyear") ||
                (period1.getInt("periodyear") == period2.getInt("periodyear") && period1.getInt("periodnumber") < period2.getInt("periodnumber"));
    }

    /**
     * Uses the same ordering as before, but is also true when year and number are equal.
     */
    public static boolean beforeEquals(DynamicObject period1, DynamicObject period2) {
        if (period1 == null || period2 == null) {
            return false;
        }
        return period1.getInt("periodyear") < period2.getInt("periodyear") ||
                (period1.getInt("periodyear") == period2.getInt("periodyear") && period1.getInt("periodnumber") <= period2.getInt("periodnumber"));
    }

    /**
     * Reverse of before; because of the null check, before and after can both be false.
     */
    public static boolean after(DynamicObject period1, DynamicObject period2) {
        if (period1 == null || period2 == null) {
            return false;
        }
        return period1.getInt("periodyear") > period2.getInt("periodyear") ||
                (period1.getInt("periodyear") == period2.getInt("periodyear") && period1.getInt("periodnumber") > period2.getInt("periodnumber"));
    }

    public static boolean afterEquals(DynamicObject period1, DynamicObject period2) {
        if (period1 == null || period2 == null) {
            return false;
        }
        return period1.getInt("periodyear") > period2.getInt("periodyear") ||
                (period1.getInt("periodyear") == period2.getInt("periodyear") && period1.getInt("periodnumber") >= period2.getInt("periodnumber"));
    }

    /**
     * Equal year and number count as identical whatever the ids or types are; two nulls give
     * false.
     */
    public static boolean identical(DynamicObject period1, DynamicObject period2) {
        if (period1 == null || period2 == null) {
            return false;
        }
        return period1.getInt("periodyear") == period2.getInt("periodyear") &&
                period1.getInt("periodnumber") == period2.getInt("periodnumber");
    }

    /**
     * Takes every period of the organization's type, adjustment periods included, asks for the
     * latest begin date first and returns the first value, or null when the type has no periods.
     */
    public static DynamicObject getLastPeriod(long orgid) {
        QFilter[] filters = new QFilter[]{new QFilter("periodtype", "=", PeriodHelper.getPeriodTypeId(orgid))};
        Map<Object, DynamicObject> periodArrMap = BusinessDataServiceHelper.loadFromCache("bd_period",
                SELETOR, filters, "begindate desc");
        return (periodArrMap != null && periodArrMap.size() > 0) ? periodArrMap.values().toArray(new DynamicObject[0])[0] : null;
    }

    /**
     * 获取从启用期间到当前期间的期间
     */
    public static List<DynamicObject> getOriginPeriods(long orgId) {
        // The current period comes first, followed by periods of the same type whose begin date
        // runs from the start period's, inclusive, up to the current one's, exclusive, latest
        // first. Example: start P3 and current P6 give P6, P5, P4, P3. If either status period is
        // missing, the list is empty.
        List<DynamicObject> nearstPeriods = new ArrayList<>(10);
        DynamicObject startPeriod = SystemStatusCtrolHelper.getStartPeriod(orgId);
        DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod(orgId);
        if (null == startPeriod || null == currentPeriod) {
            return nearstPeriods;
        }
        nearstPeriods.add(currentPeriod);
        QFilter[] filters = new QFilter[]{
                new QFilter("periodtype", "=", PeriodHelper.getPeriodTypeId(orgId)),
                new QFilter("begindate", "<", currentPeriod.getDate("begindate")),
                new QFilter("begindate", ">=", startPeriod.getDate("begindate"))
        };
        Map<Object,DynamicObject> periods=BusinessDataServiceHelper.loadFromCache("bd_period",SELETOR,
                filters, "begindate desc");
        nearstPeriods.addAll(periods.values());
        return nearstPeriods;
    }

    /**
     * 获取启用期间及状态控制
     */
    public static DynamicObject getCasInitInfo(long orgId) {
        return SystemStatusCtrolHelper.getSystemStatusCtrol(orgId);
    }


    /**
     * If endDate is later than the current period's end, the current period is returned; otherwise
     * the period containing endDate is looked up. endDate must be non-null.
     */
    public static DynamicObject getBeginPeriod(Long orgId, DynamicObject cPeriod, Date endDate) {
        if (cPeriod == null) {
            return null;
        }
        Date cPeriodEndDate = cPeriod.getDate("enddate");
        if (endDate.after(cPeriodEndDate)) {
            return cPeriod;
        }
        return PeriodHelper.getPeriodByDate(orgId, endDate);
    }
}
