/*
 * Reads the aging report's custom settings from the query filter. Both settings are split the same
 * way into an ordered list of distinct fields. Subtotal dimensions are only returned when
 * showSumRow is true.
 */
package kd.fi.arapcommon.report.acctage;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 账龄报表的自定义设置：统计维度（statisticaldimension）和小计维度（sumsetting），均为逗号分隔的字段。
 * 按单显示（showbybill）且选了小计维度时才显示小计行。
 */
public class AcctageCustomizer {

    /**
     * 未选小计维度时的值
     */
    private static final String NO_SUM = "NULL";

    private final FilterInfo filterInfo;

    public AcctageCustomizer(ReportQueryParam queryParam) {
        this.filterInfo = queryParam.getFilter();
    }

    /**
     * 是否显示小计行
     */
    public boolean showSumRow() {
        if (filterInfo == null || !filterInfo.getBoolean("showbybill")) {
            return false;
        }
        String sumSetting = filterInfo.getString("sumsetting");
        // An empty setting, or NULL in any case with surrounding spaces, counts as no subtotal
        // dimension.
        return EmptyUtils.isNotEmpty(sumSetting) && !NO_SUM.equalsIgnoreCase(sumSetting.trim());
    }

    /**
     * 小计维度，不显示小计行时为 null
     */
    public List<String> getSumDimensions() {
        if (!showSumRow()) {
            // Returns null rather than an empty list, so callers can tell that no subtotal rows
            // are wanted.
            return null;
        }
        return split(filterInfo.getString("sumsetting"));
    }

    /**
     * 统计维度
     */
    public List<String> getStatisticalDimensions() {
        // Unlike DefaultCustomSettingParser, a missing or empty setting gives an empty list, not
        // default dimensions.
        return split(filterInfo == null ? null : filterInfo.getString("statisticaldimension"));
    }

    private static List<String> split(String setting) {
        List<String> fields = new ArrayList<>(8);
        if (EmptyUtils.isEmpty(setting)) {
            return fields;
        }
        // Spaces are stripped and empty or repeated entries dropped, so "org, currency,org" gives
        // [org, currency].
        for (String field : setting.replace(" ", "").split(",")) {
            if (!field.isEmpty() && !fields.contains(field)) {
                fields.add(field);
            }
        }
        return fields;
    }
}
