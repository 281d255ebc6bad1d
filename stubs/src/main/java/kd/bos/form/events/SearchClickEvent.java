/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A search in a list's filter panel: the values by group ("customfilter": one map per field with
 * "FieldName" and "Value" lists) and the common filter the user set last.
 */
public class SearchClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Map<String, List<Map<String, List<Object>>>> filterValues;
    private final Map<String, List<Object>> currentCommonFilter;

    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues,
            Map<String, List<Object>> currentCommonFilter) {
        super(source);
        this.filterValues = filterValues == null ? new LinkedHashMap<>() : filterValues;
        this.currentCommonFilter = currentCommonFilter;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    /** The common filter set last ("FieldName", "Value"), or null. */
    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }
}
