/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A report's filter: the values of the filter fields the user set, by field name.
 */
public class FilterInfo {

    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    /** The conditions on a filter field (several when a field is filtered more than once). */
    public List<FilterItemInfo> getFilterItems(String propName) {
        List<FilterItemInfo> items = new ArrayList<>();
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName() != null && item.getPropName().equalsIgnoreCase(propName)) {
                items.add(item);
            }
        }
        return items;
    }

    /** Sets the value of a filter field (replacing the value it had). */
    public void addFilterItem(String propName, Object value) {
        FilterItemInfo item = getFilterItem(propName);
        if (item == null) {
            filterItems.add(new FilterItemInfo(propName, value));
        } else {
            item.setValue(value);
        }
    }

    /** The condition of a filter field, or null when the filter has none. */
    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName() != null && item.getPropName().equalsIgnoreCase(propName)) {
                return item;
            }
        }
        return null;
    }

    /** The value of a filter field, or null. */
    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public String getString(String propName) {
        Object v = getValue(propName);
        return v == null ? null : v.toString();
    }

    /** A flag: true for Boolean true, "true" or "1"; false when the filter has no value. */
    public boolean getBoolean(String propName) {
        Object v = getValue(propName);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString().trim()) || "1".equals(v.toString().trim()));
    }

    public Date getDate(String propName) {
        return (Date) getValue(propName);
    }

    /** The rows of a multi-value filter field (an empty collection when it has none). */
    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        Object v = getValue(propName);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : new DynamicObjectCollection();
    }
}
