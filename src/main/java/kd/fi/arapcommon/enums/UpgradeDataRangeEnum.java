/*
 * Offers preset ranges of recent data, each with display text and a day count from getValue. ALL
 * has no fixed count and works its count out from the current date on each call.
 */
package kd.fi.arapcommon.enums;

import java.util.Calendar;
import java.util.Date;

import kd.fi.arapcommon.util.DateUtils;

/**
 * description: 待执行数据范围 <br/>
 */
public enum UpgradeDataRangeEnum {

    MONTH(new MultiLangEnumBridge("最近一个月数据", "UpgradeDataRangeEnum_0", "fi-arapcommon"), 30),
    QUARTER(new MultiLangEnumBridge("最近三个月数据", "UpgradeDataRangeEnum_1", "fi-arapcommon"), 90),
    HALFYEAR(new MultiLangEnumBridge("最近半年数据", "UpgradeDataRangeEnum_2", "fi-arapcommon"), 180),
    YEAR(new MultiLangEnumBridge("最近一年数据", "UpgradeDataRangeEnum_3", "fi-arapcommon"), 365),
    /**
     * The -1 stored here is never returned, because getValue computes the count for ALL instead.
     */
    ALL(new MultiLangEnumBridge("上年1月1日至今的所有数据", "UpgradeDataRangeEnum_4", "fi-arapcommon"), -1);

    private MultiLangEnumBridge bridge;
    private int value;

    UpgradeDataRangeEnum(MultiLangEnumBridge bridge, int value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    public int getValue() {
        // 全部数据：上年1月1日至今的天数
        if (ALL == this) {
            // Recomputed on every call, so the result grows day by day. If the current year is Y,
            // the range starts on the first day of Y-1.
            int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
            Date farthestDate = DateUtils.getDate(lastYear, 1, 1);
            return DateUtils.getDiffDays(farthestDate, new Date());
        }
        return value;
    }
}
