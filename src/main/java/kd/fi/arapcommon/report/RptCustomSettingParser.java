package kd.fi.arapcommon.report;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 报表自定义设置：统计维度和由维度条件生成的过滤条件
 */
public interface RptCustomSettingParser {

    /**
     * 统计维度字段
     */
    List<String> getStatisticalDimensions();

    /**
     * 统计维度上的过滤条件
     */
    List<QFilter> getCustomFilters();
}
