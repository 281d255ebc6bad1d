/*
 * Reads report custom settings from the query filter. Statistical dimensions come from the
 * comma-separated statisticaldimension value, or default to org, asstact and currency when it is
 * empty or the filter is missing. getCustomFilters walks those dimensions, skips the fixed ones,
 * and adds an in filter on the ids selected in each remaining q_ field.
 */
package kd.fi.arapcommon.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 从报表过滤条件读取自定义设置：统计维度取 statisticaldimension（逗号分隔），没有时为组织、往来户、币别；
 * 固定维度之外的维度 d，过滤条件 q_d 有值时按所选资料过滤。
 */
public class DefaultCustomSettingParser implements RptCustomSettingParser {

    /**
     * Arrays.asList gives a fixed-size list, which is why getStatisticalDimensions hands out a new
     * ArrayList copy.
     */
    private static final List<String> DEFAULT_DIMENSIONS = Arrays.asList("org", "asstact", "currency");

    /**
     * 由报表的固定过滤条件处理的维度
     */
    private static final Set<String> FIXED_DIMENSIONS = new HashSet<>(
            Arrays.asList("org", "asstacttype", "asstact", "currency", "basecurrency"));

    private final FilterInfo filterInfo;

    public DefaultCustomSettingParser(ReportQueryParam queryParam) {
        this.filterInfo = queryParam.getFilter();
    }

    @Override
    public List<String> getStatisticalDimensions() {
        String dimensionSetting = filterInfo == null ? null : filterInfo.getString("statisticaldimension");
        if (EmptyUtils.isEmpty(dimensionSetting)) {
            return new ArrayList<>(DEFAULT_DIMENSIONS);
        }
        List<String> dimensions = new ArrayList<>(8);
        // Spaces are removed before splitting, and empty or repeated entries are dropped, so
        // "material, ,project,material" gives [material, project].
        for (String dimension : dimensionSetting.replace(" ", "").split(",")) {
            if (!dimension.isEmpty() && !dimensions.contains(dimension)) {
                dimensions.add(dimension);
            }
        }
        return dimensions;
    }

    @Override
    public List<QFilter> getCustomFilters() {
        List<QFilter> filters = new ArrayList<>(4);
        if (filterInfo == null) {
            return filters;
        }
        for (String dimension : getStatisticalDimensions()) {
            // The fixed dimensions are skipped because the report's fixed filter conditions
            // already filter on them.
            if (FIXED_DIMENSIONS.contains(dimension)) {
                continue;
            }
            Object value = filterInfo.getValue("q_" + dimension);
            // Only a non-empty collection adds a filter. For dimension material with two rows
            // selected in q_material, this adds material in [id1, id2]; any other value type adds
            // nothing.
            if (value instanceof DynamicObjectCollection && !((DynamicObjectCollection) value).isEmpty()) {
                filters.add(new QFilter(dimension, "in", ReportHelper.getBasedataIds((DynamicObjectCollection) value)));
            }
        }
        return filters;
    }
}
