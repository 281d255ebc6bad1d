/*
 * Describes one preset list filter. Type, field and caption come from the constructor; a single
 * defaultValue or a list of defaultValues can be set afterwards. Nothing here decides which of the
 * two is used.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;
import java.util.List;

/**
 * 列表常用过滤列的设置：打开列表时预置的过滤字段、标题和默认值
 */
public class FilterColumnSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 过滤列类型
     */
    public enum FilterType {
        /**
         * 普通过滤列（按值）
         */
        CommonFilterColumn,
        /**
         * 日期范围过滤列
         */
        DateFilterColumn
    }

    private FilterType filterType;

    private String fieldName;

    private String caption;

    private String defaultValue;

    /**
     * 多个默认值，如日期范围的开始和结束
     */
    private List<Object> defaultValues;

    /**
     * Only the type and field name are fixed here; caption also has a setter and can change later.
     */
    public FilterColumnSetting(FilterType filterType, String fieldName, String caption) {
        this.filterType = filterType;
        this.fieldName = fieldName;
        this.caption = caption;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * A single string value, unlike defaultValues, which holds several entries such as the start
     * and end of a date range.
     */
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    /**
     * The list is stored as given, not copied, and its items are plain Object values.
     */
    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }
}
